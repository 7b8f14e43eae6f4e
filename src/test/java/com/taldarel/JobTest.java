package com.taldarel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.squareup.picasso.Picasso;
import com.taldarel.stubs.BackendStandIn;
import com.taldarel.stubs.StandIns;
import com.taldarel.support.FileHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

/** Jobs run against the server stand-ins, started before the app's Constants load. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    static {
        StandIns.start();
    }

    protected Application app;

    @Before
    public void pointPushyAtStandIn() {
        app = RuntimeEnvironment.getApplication();
        StandIns.pointPushyAt(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The manifest's install-time permissions, which a device grants at install (Pushy checks them).
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.VIBRATE);
        setWifi(true);
    }

    /** Robolectric creates no content provider at start, so Picasso gets its context here. */
    @Before
    public void givePicassoAContext() {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    /** JobIntentService keeps each service's enqueuer, with the JobScheduler of the first test's application, in a static map. */
    @Before
    public void forgetJobEnqueuers() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /** Wifi connected or not, with mobile data off, named as a device names its networks. */
    protected void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Logs in through the launcher's views as a user does and gives the intent of the screen it opens. */
    protected Intent logIn(String email, String password) throws Exception {
        Authenticate login = Robolectric.buildActivity(Authenticate.class).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return waitForStartedActivity();
    }

    /** Logs cara in, picks her program from the home screen's program spinner and gives the phase once its cards show. */
    protected ShowProgram openProgram() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, logIn("cara@harbor.test", "cara-pass")).setup().get();
        ShowProgram phase = Robolectric.buildActivity(ShowProgram.class, pickProgram(home)).setup().get();
        ViewGroup cards = phase.findViewById(R.id.prog_holder);
        waitFor(() -> cards.getChildCount() > 0);
        return phase;
    }

    /** Picks the first row of the home screen's program spinner and gives the intent of the phase it opens. */
    protected Intent pickProgram(MainActivity home) throws Exception {
        Spinner programs = home.findViewById(R.id.prog_spinner);
        waitFor(() -> programs.getAdapter() != null && programs.getAdapter().getCount() > 0);
        programs.setSelection(0);
        Intent phase = waitForStartedActivity();
        // Robolectric's spinner calls the listener for a pick of the selected row itself and the framework then
        // calls it again, so the same phase is started twice; a device starts it once.
        shadowOf(app).clearNextStartedActivities();
        return phase;
    }

    /** Runs the main looper while background work (AsyncTasks, threads) goes on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity the app starts and gives its intent. */
    protected Intent waitForStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    /** Waits for the backend stand-in to take a request of this rtype and gives the latest one's fields. */
    protected static Map<String, String> lastTaken(String rtype) throws Exception {
        final Map<String, String>[] last = new Map[1];
        waitFor(() -> {
            synchronized (BackendStandIn.TAKEN) {
                for (Map<String, String> p : BackendStandIn.TAKEN) if (rtype.equals(p.get("rtype"))) last[0] = p;
            }
            return last[0] != null;
        });
        return last[0];
    }

    /** Sends every connection to a proxy port nothing listens on, as when the server can't be reached. */
    protected static ProxySelector unreachable() throws IOException {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        return ProxySelector.of(new InetSocketAddress("127.0.0.1", closed));
    }

    /** A FileHelper whose every post comes back as a failed connection. */
    protected static FileHelper failingPosts(Context context) {
        return new FileHelper(context) {
            @Override
            public String postToServer(Map<String, String> params) {
                return "noInternet";
            }
        };
    }

    /** The colour CustomColors gave the action bar's background layer. */
    protected static int actionBarColor(AppCompatActivity screen) {
        LayerDrawable bar = ReflectionHelpers.getField(screen.findViewById(android.support.v7.appcompat.R.id.action_bar_container), "mBackground");
        return ((GradientDrawable) bar.findDrawableByLayerId(R.id.actionbar_background)).getColor().getDefaultColor();
    }
}
