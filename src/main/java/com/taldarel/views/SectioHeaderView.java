/*
 * The header of one program section: its letter and title on one line, then its rounds and its note,
 * each shown only when the section has one.
 */
package com.taldarel.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.Section;

/**
 * Builds the whole header in the constructor. The three TextViews are added in creation order
 * (title, rounds, note), so they stack top to bottom in this vertical layout.
 */
public class SectioHeaderView extends LinearLayout {
    TextView titleText;
    TextView roundsText;
    TextView noteText;

    public SectioHeaderView(Context context, Section section) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.START);
        this.setBackgroundColor(Color.argb(200, 33, 33, 33));
        // Converts 8 dp to pixels for the screen's density, e.g. 16 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        this.setPadding(padding, padding, padding, padding);

        titleText = addText(context, 20);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        roundsText = addText(context, 16);
        noteText = addText(context, 14);

        String title = section.getTitle();
        // An empty title shows only the letter, e.g. "B"; otherwise the result is "B. Squats".
        titleText.setText(title.equals("") ? section.getLetter() : section.getLetter() + ". " + title);
        // Empty rounds pass "" rather than a bare "Rounds: ", so setOrHide hides the line.
        setOrHide(roundsText, section.getRounds().equals("") ? "" : "Rounds: " + section.getRounds());
        setOrHide(noteText, section.getNote());
    }

    private TextView addText(Context context, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        addView(textView);
        return textView;
    }

    /**
     * Empty text sets GONE, so the line takes no space; any other text makes it VISIBLE.
     */
    private void setOrHide(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
    }
}
