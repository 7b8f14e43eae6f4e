/*
 * A stopwatch panel: opened() starts it counting from zero, closed() stops it. It starts hidden; the
 * screen holding it shows it before opened() and hides it before closed().
 */
package com.taldarel.views;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Chronometer;
import android.widget.LinearLayout;

public class TimerView extends LinearLayout {
    Chronometer chronometer;

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER);
        this.setBackgroundColor(Color.argb(220, 33, 33, 33));
        this.setVisibility(GONE);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        this.setPadding(padding, padding, padding, padding);

        chronometer = new Chronometer(context);
        chronometer.setTextColor(Color.WHITE);
        chronometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        addView(chronometer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void opened() {
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    public void closed() {
        chronometer.stop();
    }
}
