/*
 * An AlertDialog that wraps a SecondsTimePicker inflated from time_picker_dialog to choose hours,
 * minutes and seconds. Its title shows the chosen time as "HHh MMm SSs": the constructor sets it
 * at creation, and onTimeChanged updates it whenever the picker reports a change. The positive
 * button routes through onClick to the OnTimeSetListener with the picker's current values, while
 * the cancel button only dismisses. onSaveInstanceState and onRestoreInstanceState store and
 * restore the three values and the 24-hour flag under fixed keys.
 */
package com.taldarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.text.DateFormat;
import java.util.Calendar;

public class SecondsTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        SecondsTimePicker.OnTimeChangedListener {

    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECONDS = "seconds";
    private static final String IS_24_HOUR = "is24hour";

    private final SecondsTimePicker mTimePicker;
    private final OnTimeSetListener mCallback;
    private final DateFormat mDateFormat;
    private final Calendar mCalendar;

    int mInitialHourOfDay;
    int mInitialMinute;
    int mInitialSeconds;
    boolean mIs24HourView;

    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the 'Set' button).
     */
    public interface OnTimeSetListener {

        /**
         * @param view The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute The minute that was set.
         * @param seconds The seconds that was set.
         */
        void onTimeSet(SecondsTimePicker view, int hourOfDay, int minute, int seconds);
    }

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     * @param seconds The initial seconds.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    public SecondsTimePickerDialog(Context context,
                                   SecondsTimePickerDialog.OnTimeSetListener callBack,
                                   int hourOfDay, int minute, int seconds,
                                   boolean is24HourView) {
        // Theme 0 tells AlertDialog to use the default dialog theme taken from the context.
        this(context, 0, callBack, hourOfDay, minute, seconds, is24HourView);
    }

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     * @param seconds The initial seconds.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    public SecondsTimePickerDialog(Context context, int theme,
                                   SecondsTimePickerDialog.OnTimeSetListener callBack,
                                   int hourOfDay, int minute, int seconds, boolean is24HourView) {
        super(context, theme);

        // Window features must be requested before the dialog's content is created, so this runs
        // before setView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mCallback = callBack;
        mInitialHourOfDay = hourOfDay;
        mInitialMinute = minute;
        mInitialSeconds = seconds;
        mIs24HourView = is24HourView;
        mDateFormat = android.text.format.DateFormat.getTimeFormat(context);
        mCalendar = Calendar.getInstance();
        // Called before mTimePicker is assigned. This works because updateTitle only formats its
        // arguments and touches no picker state.
        updateTitle(mInitialHourOfDay, mInitialMinute, mInitialSeconds);

        // Registering this as the positive button's listener is what makes onClick fire. The
        // cancel button has a null listener, so it only dismisses.
        setButton(context.getText(R.string.time_set), this);
        setButton2(context.getText(R.string.cancel), (OnClickListener) null);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);
        // The view with id timePicker in the layout must be a SecondsTimePicker, or this cast
        // throws.
        mTimePicker = (SecondsTimePicker) view.findViewById(R.id.timePicker);

        // initialize state
        mTimePicker.setCurrentHour(mInitialHourOfDay);
        mTimePicker.setCurrentMinute(mInitialMinute);
        mTimePicker.setCurrentSecond(mInitialSeconds);
        mTimePicker.setIs24HourView(mIs24HourView);
        // The listener is registered only after the initial values have been set.
        mTimePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button uses this listener, so which is not checked. With no callback,
        // a click just dismisses.
        if (mCallback != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                    mTimePicker.getCurrentMinute(), mTimePicker.getCurrentSeconds());
        }
    }

    @Override
    public void onTimeChanged(SecondsTimePicker view, int hourOfDay, int minute, int seconds) {
        updateTitle(hourOfDay, minute, seconds);
    }

    public void updateTime(int hourOfDay, int minuteOfHour, int secondOfMinute) {
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minuteOfHour);
        mTimePicker.setCurrentSecond(secondOfMinute);
    }

    private void updateTitle(int hour, int minute, int seconds) {
        // Each part is padded to two digits; for example, 1, 5 and 9 become "01h 05m 09s".
        String paddedHours = String.format("%02d", hour);
        String paddedMinutes = String.format("%02d", minute);
        String paddedSeconds = String.format("%02d", seconds);
        String hoursMinutesSeconds = paddedHours + "h " + paddedMinutes + "m " + paddedSeconds + "s";
        setTitle(hoursMinutesSeconds);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The keys written here are the ones onRestoreInstanceState reads back.
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putInt(SECONDS, mTimePicker.getCurrentSeconds());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 for a missing key, so a bundle without these entries restores 00h 00m
        // 00s.
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        int seconds = savedInstanceState.getInt(SECONDS);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setCurrentSecond(seconds);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        // The listener is registered again so that title updates continue after the restore.
        mTimePicker.setOnTimeChangedListener(this);
        updateTitle(hour, minute, seconds);
    }
}
