/*
 * Exercises FileHelper against the Robolectric application context in four areas. String arrays
 * are saved to the "com.taldarel" SharedPreferences and read back by MainActivity.loadArray, and
 * offline queue arrays take each item once. Maps are written to ".ser" files and replayed in the
 * order their entries were put, and text files go to internal storage. A post to a server that
 * refuses the connection is also checked. The static block runs when the class loads, before any
 * test.
 */
package com.taldarel.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldarel.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    static {
        // Constants reads serverUrl once, when it is first loaded: point it at a port nothing
        // listens on, so every post is refused.
        try {
            // Port 0 lets the system pick a free port; closing the socket at once leaves that port
            // with no listener, so a connection to it is refused rather than left hanging.
            ServerSocket socket = new ServerSocket(0);
            int closedPort = socket.getLocalPort();
            socket.close();
            System.setProperty("serverUrl", "http://127.0.0.1:" + closedPort + "/app_server_android.php");
        } catch (IOException e) {
            // An IOException here fails class loading, so no test runs with an unset serverUrl.
            throw new RuntimeException(e);
        }
    }

    private Context context;
    private FileHelper fileHelper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        fileHelper = new FileHelper(context);
    }

    /** MainActivity's own reader of the arrays ShowProgram and SaveService keep through FileHelper. */
    private String[] loadArrayAsMainActivity(String arrayName) {
        // A bare MainActivity instance is enough here because loadArray is handed the context it
        // reads from.
        return new MainActivity().loadArray(arrayName, context);
    }

    @Test
    public void arraysAreKeptInTheSchemeMainActivityReads() {
        fileHelper.saveArray(new String[] {"7", "9", "12"}, "downloadedClients");
        assertArrayEquals(new String[] {"7", "9", "12"}, loadArrayAsMainActivity("downloadedClients"));

        // A shorter array leaves no stale items behind.
        fileHelper.saveArray(new String[] {"9"}, "downloadedClients");
        assertArrayEquals(new String[] {"9"}, loadArrayAsMainActivity("downloadedClients"));
        SharedPreferences prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // After shrinking from three items to one, the entry under index 1 must be gone; this is
        // what keeps a later read from seeing a stale "12" or "9".
        assertFalse(prefs.contains("downloadedClients_1"));

        // The offline queues: an item is added once, and removed by (array name, item).
        fileHelper.addToSavedArrayNoDuplicate("recmapsA", "recordsToServer");
        fileHelper.addToSavedArrayNoDuplicate("recmapsB", "recordsToServer");
        // A repeat of "recmapsA": the expected result lists it once and still first, so a
        // duplicate neither appends nor moves.
        fileHelper.addToSavedArrayNoDuplicate("recmapsA", "recordsToServer");
        assertArrayEquals(new String[] {"recmapsA", "recmapsB"}, loadArrayAsMainActivity("recordsToServer"));
        fileHelper.removeFromArray("recordsToServer", "recmapsA");
        // Read back through FileHelper's own loadArray, so FileHelper and MainActivity must agree
        // on how arrays are stored.
        assertArrayEquals(new String[] {"recmapsB"}, fileHelper.loadArray("recordsToServer"));

        // An array name never saved reads as an empty array, not null.
        assertEquals(0, fileHelper.loadArray("neverSaved").length);
    }

    @Test
    public void queuedMapComesBackInTheOrderItWasWritten() {
        // A LinkedHashMap keeps insertion order; the key-list comparison below checks that order
        // survives the file round trip, which Map.equals alone would not check.
        Map<String, String> toSave = new LinkedHashMap<String, String>();
        toSave.put("save_time", "1709633700");
        toSave.put("record", "80");
        toSave.put("rtype", "saveTrackingRecord");
        toSave.put("uid", "7");
        toSave.put("token", "abc");
        fileHelper.writeMapToFile(toSave, "recmaps3e12exercise0d20240305");

        Map<String, String> replayed = fileHelper.readMapFromFile("recmaps3e12exercise0d20240305");
        assertEquals(new ArrayList<String>(toSave.keySet()), new ArrayList<String>(replayed.keySet()));
        assertEquals(toSave, replayed);

        // SaveService deletes "<name>.ser" once the map is sent; after that, and for a name never
        // written, the map is empty.
        assertTrue(fileHelper.deleteFile("recmaps3e12exercise0d20240305.ser"));
        assertEquals(0, fileHelper.readMapFromFile("recmaps3e12exercise0d20240305").size());
        assertEquals(0, fileHelper.readMapFromFile("neverWritten").size());
    }

    @Test
    public void refusedPostGivesNoInternet() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("rtype", "checkIn");
        // A refused connection comes back as the string "noInternet", not as an exception.
        assertEquals("noInternet", fileHelper.postToServer(params));
    }

    @Test
    public void missingFileReadsAsProbAndWrittenFileIsInternal() throws IOException {
        // A missing file reads as the string "prob", not null or an exception.
        assertEquals("prob", fileHelper.readFromFile("PTD_Schedule_7.txt"));

        fileHelper.writeToFile("[{\"event_id\":\"3\"}]", "PTD_Schedule_7.txt");
        assertEquals("[{\"event_id\":\"3\"}]", fileHelper.readFromFile("PTD_Schedule_7.txt"));
        // MainActivity reads PTD_client_home<cid>.txt back with openFileInput.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("PTD_Schedule_7.txt")));
        assertEquals("[{\"event_id\":\"3\"}]", reader.readLine());
        reader.close();
    }
}
