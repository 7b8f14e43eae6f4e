/*
 * Picks hours, minutes and seconds with three NumberPickers side by side (hours 0-23, minutes and
 * seconds 0-59), telling its OnTimeChangedListener of every change. The 24-hour flag is kept for the
 * dialog that saves and restores it; hours are always counted 0-23.
 */
package com.taldarel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class SecondsTimePicker extends FrameLayout {

    /**
     * The callback interface used to indicate the time has been adjusted.
     */
    public interface OnTimeChangedListener {

        /**
         * @param view The view associated with this listener.
         * @param hourOfDay The current hour.
         * @param minute The current minute.
         * @param seconds The current second.
         */
        void onTimeChanged(SecondsTimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    private final NumberPicker mSecondPicker;
    private boolean mIs24HourView = true;
    private OnTimeChangedListener mOnTimeChangedListener;

    public SecondsTimePicker(Context context) {
        this(context, null);
    }

    public SecondsTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecondsTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onTimeChanged();
            }
        };
        mHourPicker = addPicker(row, 23, changed);
        mMinutePicker = addPicker(row, 59, changed);
        mSecondPicker = addPicker(row, 59, changed);
    }

    private NumberPicker addPicker(LinearLayout row, int max, NumberPicker.OnValueChangeListener changed) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        picker.setOnValueChangedListener(changed);
        row.addView(picker);
        return picker;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }

    public Integer getCurrentHour() {
        return mHourPicker.getValue();
    }

    public void setCurrentHour(Integer currentHour) {
        mHourPicker.setValue(currentHour);
        onTimeChanged();
    }

    public Integer getCurrentMinute() {
        return mMinutePicker.getValue();
    }

    public void setCurrentMinute(Integer currentMinute) {
        mMinutePicker.setValue(currentMinute);
        onTimeChanged();
    }

    public Integer getCurrentSeconds() {
        return mSecondPicker.getValue();
    }

    public void setCurrentSecond(Integer currentSecond) {
        mSecondPicker.setValue(currentSecond);
        onTimeChanged();
    }

    public void setIs24HourView(Boolean is24HourView) {
        mIs24HourView = is24HourView;
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    private void onTimeChanged() {
        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
        }
    }
}
