/*
 * Tests login through the Authenticate screen, either with JobTest.logIn or by filling its fields
 * directly. Each test then checks which screen the login starts, what lands in the "com.taldarel"
 * preferences and which requests the backend recorded. A client's login leads to MainActivity, and
 * a trainer's leads to TrainerSelector with a push registration sent. A wrong password gives a
 * toast and starts nothing. Accounts with two trainers choose one from an AlertDialog list, tapped
 * by text through the private pick helper.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class LoginTest extends JobTest {

    @Test
    public void clientLogsInAndHomeShowsHerPrograms() throws Exception {
        Intent next = logIn("cara@harbor.test", "cara-pass");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Spinner programs = home.findViewById(R.id.prog_spinner);
        // The wait needs the first row to carry the phase name, not just for rows to exist, so the
        // assertion reads the loaded program list.
        waitFor(() -> programs.getAdapter() != null && programs.getAdapter().getCount() > 0
                && programs.getAdapter().getItem(0).toString().contains("Phase 1 - Foundations"));
        assertTrue(programs.getAdapter().getItem(0).toString().contains("Phase 1 - Foundations"));
    }

    @Test
    public void trainerLogsInRegistersForPushAndOpensClientPicker() throws Exception {
        Intent next = logIn("tara@harbor.test", "tara-pass");
        assertEquals(TrainerSelector.class.getName(), next.getComponent().getClassName());

        SharedPreferences prefs = app.getSharedPreferences("com.taldarel", 0);
        assertEquals(11, prefs.getInt("trainerId", 0));
        // regGCMId sends the trainer's id as uid and the registration id saved in preferences as
        // regid; the length check keeps an empty id on both sides from passing.
        Map<String, String> reg = lastTaken("regGCMId");
        assertEquals("11", reg.get("uid"));
        assertEquals(prefs.getString("registration_id", ""), reg.get("regid"));
        assertTrue(reg.get("regid").length() > 0);
    }

    @Test
    public void wrongPasswordShowsNoUserToast() throws Exception {
        Authenticate login = Robolectric.buildActivity(Authenticate.class).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText("cara@harbor.test");
        ((EditText) login.findViewById(R.id.passwordField)).setText("wrong-pass");
        login.findViewById(R.id.loginButton).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, there is no user for that email and password. Please check your details and try again.",
                ShadowToast.getTextOfLatestToast());
        // A refused login must start nothing and leave userId at 0.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(0, app.getSharedPreferences("com.taldarel", 0).getInt("userId", -1));
    }

    /**
     * A trainer with two trainers picks one for "my training"; after an app update a client with two trainers
     * logs in on the same device and picks one of them at login.
     */
    @Test
    public void twoTrainersChooseOne() throws Exception {
        TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class, logIn("owen@harbor.test", "owen-pass")).setup().get();
        waitFor(() -> selector.findViewById(R.id.my_training_button).isShown());
        selector.findViewById(R.id.my_training_button).performClick();
        // The my-training button lists the account's trainers in a dialog; picking the second one
        // saves trainer id 13 together with the account's own client id 12.
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Ivy Hart");
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = app.getSharedPreferences("com.taldarel", 0);
        assertEquals(13, prefs.getInt("trainerId", 0));
        assertEquals(12, prefs.getInt("clientId", 0));

        // The first chooser is kept so the next dialog can be told apart from it; setting
        // versionCode one below the build's value makes the next login count as the first after an
        // update.
        Dialog chooser = ShadowDialog.getLatestDialog();
        prefs.edit().putInt("versionCode", BuildConfig.VERSION_CODE - 1).commit();
        Authenticate login = Robolectric.buildActivity(Authenticate.class).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText("dan@harbor.test");
        ((EditText) login.findViewById(R.id.passwordField)).setText("dan-pass");
        login.findViewById(R.id.loginButton).performClick();
        // The wait ends on a different dialog that is showing, the trainer chooser this login
        // opens.
        waitFor(() -> ShadowDialog.getLatestDialog() != chooser && ShadowDialog.getLatestDialog().isShowing());
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "Owen Park");
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertEquals(12, prefs.getInt("trainerId", 0));
        assertEquals(22, prefs.getInt("clientId", 0));
    }

    /** Taps the dialog's row with this text, failing when no row shows it. */
    private static void pick(AlertDialog dialog, String name) throws Exception {
        ListView rows = dialog.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i).toString().equals(name)) {
                // performItemClick needs the row's view, so the adapter builds one with no
                // recycled view; the position also serves as the id, and the looper pass after it
                // runs the dialog's click handling.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }
}
