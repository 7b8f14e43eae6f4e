/*
 * Shows one CalendarEntry as a schedule card with a title, 24-hour time, an optional note, a view
 * button and a check-in toggle button. Clicking check-in flips the entry between checked in and
 * not, then relabels the button. It also dims or undims the card by fading the dim layer and
 * changing the colour of the check-in toolbar's title. The state is read from the entry's check-in
 * time each time, so the label follows the entry rather than any field here. The entry must be
 * assigned before setUpToolbar and setUp run in the constructor.
 */
package com.taldarel.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;
import com.taldarel.support.CalendarEntry;
import com.taldarel.support.TimeHelper;

import java.util.Arrays;

public class ScheduleEntryView extends LinearLayout {
    CalendarEntry theCalendarEntry;
    TextView titleText;
    TextView timeText;
    Button schedView;
    Button schedCheckIn;
    TextView noteText;
    Space bottomSpace;
    TimeHelper timeHelper;
    Context mContext;
    Toolbar dateToolbar;
    Toolbar checkInToolbar;
    ViewGroup dimLayer;
    /**
     * Duration in milliseconds shared by the fades and the title colour animations.
     */
    int transitionTime = 1000;

    public ScheduleEntryView(Context context, CalendarEntry calendarEntry) {
        this(context, null, calendarEntry);
    }

    public ScheduleEntryView(Context context, AttributeSet attrs, CalendarEntry calendarEntry) {
        super(context, attrs);
        this.mContext = context;

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.START);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.schedule_entry_view_layout, this, true);

        timeHelper = new TimeHelper();
        this.theCalendarEntry = calendarEntry;

        //Reference views
        dateToolbar = (Toolbar) findViewById(R.id.dateToolbar);
        checkInToolbar = (Toolbar) findViewById(R.id.checkInToolbar);
        titleText = (TextView) findViewById(R.id.titleText);
        timeText = (TextView) findViewById(R.id.timeText);
        schedView = (Button) findViewById(R.id.schedView);
        schedCheckIn = (Button) findViewById(R.id.schedCheckIn);
        noteText = (TextView) findViewById(R.id.noteText);
        bottomSpace = (Space) findViewById(R.id.bottomSpace);
        dimLayer = findViewById(R.id.dimLayer);
        // Runs before setUp and already animates the dim state that matches the entry.
        setUpToolbar();
        setUp();
    }

    public void setUp() {
        setTitleText();
        setNoteText();
        setTimeText();
    }

    public void setUpToolbar() {
        try {
            // Entries of type "Other" or "Habit" hide the view button; any other type, including
            // null, shows it.
            if (Arrays.asList("Other", "Habit").contains(theCalendarEntry.getType())) {
                schedView.setVisibility(View.GONE);
            } else {
                schedView.setVisibility(View.VISIBLE);
            }

            schedView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    theCalendarEntry.viewCompanion();
                }
            });

            schedCheckIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    checkIn();
                    // The label and dim state are recomputed from the entry after the toggle, so
                    // they show whatever the entry now reports.
                    setCheckInButtonTextAndDim(true);
                }
            });

            // At construction an entry that is already checked in fades to dim over
            // transitionTime; one that is not calls unDim, which does nothing while the layer is
            // not visible.
            setCheckInButtonTextAndDim(true);
        }
        catch (Exception e) {
            // Any failure while wiring the buttons is logged with the line number of the top stack
            // frame and otherwise ignored, which can leave the card without click handlers.
            Log.e("Exception", "e1: "  + e.toString()  + " " + e.getStackTrace()[0].getLineNumber());
        }

    }


    private void checkIn() {
        // A check-in time above zero counts as checked in; zero or less counts as not, so each
        // click toggles.
        if (theCalendarEntry.getCheckInTime() > 0) {
            theCalendarEntry.checkInUndo();
        } else {
            theCalendarEntry.checkIn();
        }
    }

    /**
     * Both callers pass true; a null Boolean would throw on unboxing.
     */
    private void setCheckInButtonTextAndDim(Boolean runAnimation) {
        if (theCalendarEntry.getCheckInTime() > 0) {
            schedCheckIn.setText(mContext.getString(R.string.undo_check_in));
            if (runAnimation)
                dim();
        }
        else {
            schedCheckIn.setText(mContext.getString(R.string.check_in));
            if (runAnimation)
                unDim();
        }
    }

    public void showDate() {
        dateToolbar.setVisibility(View.VISIBLE);
        dateToolbar.setTitle(theCalendarEntry.getDateText());
    }

    public void setTimeText() {
        timeText.setText(theCalendarEntry.getTimeText24NoAMPM());
    }

    public void setTitleText() {
        titleText.setText(theCalendarEntry.getTitle());
    }

    public void setNoteText() {
        // An empty note hides the note view instead of leaving a blank line.
        if (theCalendarEntry.getNotes().equals("")) {
            noteText.setVisibility(View.GONE);
        } else {
            noteText.setText(theCalendarEntry.getNotes());
        }
    }

    public void removeBottomSpace() {
        bottomSpace.setVisibility(View.GONE);
    }

    public void dim() {
        // The layer is made visible first so the fade from alpha 0 to 1 shows; fill-after keeps it
        // at full alpha once the fade ends.
        dimLayer.setVisibility(View.VISIBLE);
        Animation a = new AlphaAnimation(0.00f, 1f);
        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(transitionTime);
        a.setFillEnabled(true); //enable fill
        a.setFillAfter(true); //keep the final state
        dimLayer.startAnimation(a);
        // ObjectAnimator drives the toolbar's setTitleTextColor through the "titleTextColor"
        // property; ArgbEvaluator blends each channel, so the steps between white and gray are
        // real colours instead of interpolated packed ints.
        ObjectAnimator animator = ObjectAnimator.ofInt(checkInToolbar, "titleTextColor",
        Color.WHITE, Color.GRAY);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(transitionTime);
        animator.start();
    }

    public void unDim() {
        // Only a visible layer is faded out, so unDim on a card that is not dimmed changes
        // nothing, not even the toolbar colour.
        if (dimLayer.getVisibility() == View.VISIBLE) {
            Animation animation = new AlphaAnimation(1f, 0.00f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation anim) {}
                public void onAnimationRepeat(Animation anim) {}
                public void onAnimationEnd(Animation anim) {
                    // The layer is hidden only when the fade ends, so it stays on screen during
                    // the fade out.
                    dimLayer.setVisibility(View.GONE);
                }
            });
            animation.setDuration(transitionTime);
            dimLayer.startAnimation(animation);

            ObjectAnimator animator = ObjectAnimator.ofInt(checkInToolbar, "titleTextColor",
                    Color.GRAY, Color.WHITE);
            animator.setEvaluator(new ArgbEvaluator());
            animator.setDuration(transitionTime);
            animator.start();
        }
    }
}
