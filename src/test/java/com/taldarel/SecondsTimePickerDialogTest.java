/*
 * Shows a SecondsTimePickerDialog over a bare activity and sets the picker to 1:02:03. It then
 * presses the positive button and checks that the listener receives hour, minute and second in
 * that order.
 */
package com.taldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecondsTimePickerDialogTest {

    @Test
    public void setHandsThePickedTimeToTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array lets the anonymous listener record values the test reads after the click.
        final int[] picked = new int[3];
        SecondsTimePickerDialog dialog = new SecondsTimePickerDialog(activity,
                new SecondsTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(SecondsTimePicker view, int hourOfDay, int minute, int seconds) {
                        picked[0] = hourOfDay;
                        picked[1] = minute;
                        picked[2] = seconds;
                    }
                }, 0, 0, 0, true);
        dialog.show();

        SecondsTimePicker picker = (SecondsTimePicker) dialog.findViewById(R.id.timePicker);
        picker.setCurrentHour(1);
        picker.setCurrentMinute(2);
        picker.setCurrentSecond(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new int[]{1, 2, 3}, picked);
    }
}
