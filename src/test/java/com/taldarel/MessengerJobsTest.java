/*
 * Tests the instant messenger screen two ways: over a live Ably connection, and by calling its
 * list and chat objects directly. Helpers create extra Ably clients that act as other users. They
 * also store the logged-in user id and the saved channel file before the activity is built. List
 * rows and chat bubbles are read by binding adapter views by hand. One test runs a whole chat
 * between users 21 and 11, from the home badge to the connection closing; the others check which
 * Ably channels carry messages, how unread counts add up across channels, and how an outgoing
 * video bubble changes after upload and a seen receipt.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldarel.support.FileHelper;
import com.taldarel.support.instantMessenger.ImChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelState;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.Message;
import io.ably.lib.types.ProxyOptions;

public class MessengerJobsTest extends JobTest {

    /** A second user on the stand-in, set up as InstantMessengerMain.connectToAbly sets up the app's client. */
    private static AblyRealtime otherClient(String clientId) throws Exception {
        // The client id makes this client's messages and presence come from that user. The port
        // string is parsed once and used for both the realtime port and the proxy port.
        ClientOptions options = new ClientOptions(Constants.AblyAPIKey);
        options.clientId = clientId;
        options.realtimeHost = Constants.AblyRealtimeHost;
        options.port = Integer.parseInt(Constants.AblyRealtimePort);
        // With TLS off, the plain port applies, and the proxy points at the same host and port as
        // the realtime connection.
        options.tls = false;
        options.proxy = new ProxyOptions();
        options.proxy.host = Constants.AblyRealtimeHost;
        options.proxy.port = options.port;
        return new AblyRealtime(options);
    }

    /**
     * Binds each adapter row afresh, with no convertView, and matches the channel_name text
     * exactly. It returns that row's unread label: empty when the channel has none, and capped as
     * "20+" for large counts. Throws AssertionError instead of returning null when no row matches.
     */
    private static String rowText(ListView list, String name) {
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            View row = list.getAdapter().getView(j, null, list);
            if (((TextView) row.findViewById(R.id.channel_name)).getText().toString().equals(name)) {
                return ((TextView) row.findViewById(R.id.channel_unread_messages_num)).getText().toString();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Matches on the ImChannel model's name rather than the rendered row, and returns the adapter
     * position that performItemClick expects.
     */
    private static int rowOf(ListView list, String name) {
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            if (((ImChannel) list.getAdapter().getItem(j)).getName().equals(name)) return j;
        }
        throw new AssertionError("no row " + name);
    }

    /** Cara (user 21) opens the messenger on the given saved channels. */
    private ActivityController<InstantMessengerMain> openMessenger(String channels) {
        // commit() writes synchronously, so user id 21 is stored before the activity is built on
        // the next line.
        app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit().putInt("userId", 21).commit();
        // The channel array text must be on disk before setup() runs the activity's creation,
        // because the messenger starts from these saved channels.
        new FileHelper(app).writeToFile(channels, "PTD_channels_data.txt");
        return Robolectric.buildActivity(InstantMessengerMain.class).setup();
    }

    /**
     * Builds one saved channel as JSON text. last_message_time is in seconds, computed as now/1000
     * minus daysAgo*86400; for example, daysAgo 2 puts it 172800 seconds back. enabled stays the
     * string "1" or "0". unread_message_keys gets one made-up key per unread message; for example,
     * ("g1", ..., 2) gives ["g1-0","g1-1"], and unread 0 gives [].
     */
    private static String channel(String id, String name, long daysAgo, String enabled, int unread) {
        StringBuilder keys = new StringBuilder();
        // Only the first key has no leading comma, which keeps the array valid JSON.
        for (int j = 0; j < unread; j++) keys.append(j == 0 ? "" : ",").append("\"").append(id).append("-").append(j).append("\"");
        return "{\"channel_id\":\"" + id + "\",\"name\":\"" + name + "\",\"last_message_time\":\""
                + (System.currentTimeMillis() / 1000 - daysAgo * 86400) + "\",\"enabled\":\"" + enabled
                + "\",\"unread_message_keys\":[" + keys + "]}";
    }

    /**
     * Pairs alternating key and value arguments into a JSONObject, so every value, "date"
     * included, is stored as a string. It expects an even number of arguments.
     */
    private static JSONObject data(String... pairs) throws Exception {
        JSONObject data = new JSONObject();
        for (int j = 0; j < pairs.length; j += 2) data.put(pairs[j], pairs[j + 1]);
        return data;
    }

    /**
     * Creates and binds a holder straight through the adapter, without RecyclerView layout. The
     * returned view therefore shows the adapter's data at call time, even if the list has never
     * been laid out.
     */
    private static View bubble(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String bubbleText(RecyclerView list, int position) {
        return ((TextView) bubble(list, position).findViewById(R.id.messageText)).getText().toString();
    }

    /**
     * Returns the first collected payload with this action and, when key is non-null, this key; a
     * null key matches any payload with the action. The list is locked while iterating because the
     * Ably subscription adds to it from its own callbacks. Returns null when nothing matches, so
     * callers poll until the result is non-null.
     */
    private static JSONObject received(List<JSONObject> got, String action, String key) {
        synchronized (got) {
            for (JSONObject data : got) {
                if (data.optString("action").equals(action) && (key == null || data.optString("key").equals(key))) return data;
            }
        }
        return null;
    }

    @Test
    public void clientChatsWithHerTrainerOverAbly() throws Exception {
        // The wait on the badge makes sure the unread total of 3 has loaded before the messenger
        // is opened.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, logIn("cara@harbor.test", "cara-pass")).setup().get();
        TextView badge = home.findViewById(R.id.messenger_button_badge);
        waitFor(() -> badge.getText().toString().equals("3"));

        // In Robolectric the click only records the started intent, so the test checks its target
        // and builds the messenger itself from that intent.
        home.findViewById(R.id.messenger_button_holder).performClick();
        Intent open = waitForStartedActivity();
        assertEquals(InstantMessengerMain.class.getName(), open.getComponent().getClassName());
        ActivityController<InstantMessengerMain> controller = Robolectric.buildActivity(InstantMessengerMain.class, open).setup();
        InstantMessengerMain messenger = controller.get();

        // User 11 listens on its own user_11 channel, where both chat messages and seen receipts
        // addressed to it arrive. Each payload is parsed from the message's data string.
        AblyRealtime tara = otherClient("11");
        final List<JSONObject> taraGot = Collections.synchronizedList(new ArrayList<JSONObject>());
        tara.channels.get("user_11").subscribe((Message m) -> {
            try { taraGot.add(new JSONObject(m.data.toString())); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // User 22 only publishes, so it needs no subscription. All three connections must be up
        // before anything is published, or early messages could be lost.
        AblyRealtime dan = otherClient("22");
        waitFor(() -> messenger.realtime.connection.state == ConnectionState.connected
                && tara.connection.state == ConnectionState.connected && dan.connection.state == ConnectionState.connected);

        // The conversation list holds the saved channels; the chat the messenger opened first is seen.
        messenger.viewPager.setCurrentItem(1);
        // Page 1 of the pager is the conversation list; page 0 is the open chat, as the check
        // after the row click shows.
        ListView channels = messenger.findViewById(R.id.im_channel_list);
        // The messenger opened chat t11c21 first, so that row shows no count and the badge drops
        // from 3 to 2, while the group keeps its 2 unread.
        waitFor(() -> rowText(channels, "Tara Quinn").equals("") && badge.getText().toString().equals("2"));
        assertEquals("2", rowText(channels, "Harbor Strength Group"));

        // Tara writes while Cara looks at the list: the row and the home badge count it.
        JsonObject in = new JsonObject();
        // An insert payload carries the app's channel id, a key that later updates and seen
        // receipts refer to, the sender id, and the date in epoch milliseconds.
        in.addProperty("action", "insert");
        in.addProperty("channel", "t11c21");
        in.addProperty("key", "k-tara-1");
        in.addProperty("senderId", "11");
        in.addProperty("date", System.currentTimeMillis());
        in.addProperty("type", "text");
        in.addProperty("text", "How did the squats feel?");
        // A one to one message to user 21 goes on the user_21 channel, the recipient's user
        // channel.
        tara.channels.get("user_21").publish("chat", in);
        // With the list page showing, the new message counts on its row (1) and lifts the badge
        // back from 2 to 3.
        waitFor(() -> rowText(channels, "Tara Quinn").equals("1") && badge.getText().toString().equals("3"));

        // Opening the chat shows the message and marks it seen, for Tara too.
        channels.performItemClick(null, rowOf(channels, "Tara Quinn"), 0);
        // Clicking the row switches the pager to the chat (page 0); the row's count clears and the
        // badge returns to 2.
        waitFor(() -> rowText(channels, "Tara Quinn").equals("") && badge.getText().toString().equals("2"));
        assertEquals(0, messenger.viewPager.getCurrentItem());
        RecyclerView bubbles = messenger.findViewById(R.id.im_messages_list);
        // Position 0 holds the newest message; it holds the reply again after sending.
        assertEquals("How did the squats feel?", bubbleText(bubbles, 0));
        // Seeing the message sends an add_seen with the same key back to user 11 on user_11.
        waitFor(() -> received(taraGot, "add_seen", "k-tara-1") != null);

        // Tara's typing shows under the chat.
        JsonObject typing = new JsonObject();
        // Typing goes through Ably presence data rather than messages. currentChannelId names the
        // chat being typed in, here the open chat t11c21.
        typing.addProperty("currentChannelId", "t11c21");
        typing.addProperty("typing", true);
        tara.channels.get("user_21").presence.update(typing, null);
        View indicator = messenger.findViewById(R.id.im_typing_indicator);
        waitFor(() -> indicator.getVisibility() == View.VISIBLE);

        // Dan writes in the group meanwhile: its row and the badge count it, and Tara still types.
        typing.addProperty("currentChannelId", "g1");
        // The same JsonObject is reused, so user 22's presence now names g1. The insert below
        // keeps its action, type, text and date, and changes only channel, key and sender.
        dan.channels.get("group_1").presence.update(typing, null);
        in.addProperty("channel", "g1");
        in.addProperty("key", "k-dan-1");
        in.addProperty("senderId", "22");
        dan.channels.get("group_1").publish("chat", in);
        // With chat t11c21 open, the group row goes from 2 to 3 and the badge from 2 to 3. User
        // 22's presence on another channel must not hide user 11's typing indicator.
        waitFor(() -> rowText(channels, "Harbor Strength Group").equals("3") && badge.getText().toString().equals("3"));
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // Cara answers: the bubble shows and Tara gets the message.
        ((EditText) messenger.findViewById(R.id.im_message_input)).setText("Legs are sore");
        // Sending adds the bubble at once, so the next check needs no wait.
        messenger.findViewById(R.id.im_send_button).performClick();
        assertEquals("Legs are sore", bubbleText(bubbles, 0));
        // The reply's key is not known here, so any insert received by user 11 matches.
        waitFor(() -> received(taraGot, "insert", null) != null);
        JSONObject sent = received(taraGot, "insert", null);
        assertEquals("Legs are sore", sent.getString("text"));
        assertEquals("21", sent.getString("senderId"));

        // Leaving the screen closes the connection.
        AblyRealtime client = messenger.realtime;
        // The client reference is kept before pausing, because stopping the activity should close
        // this connection. destroy() runs only after the closed state is seen.
        controller.pause().stop();
        waitFor(() -> client.connection.state == ConnectionState.closed);
        // The two extra clients belong to the test, so the test closes them itself.
        tara.close();
        dan.close();
        controller.destroy();
    }

    @Test
    public void userAndGroupChannelNames() throws Exception {
        // Two one to one chats, an enabled group g1, and a group g2 whose enabled is "0".
        ActivityController<InstantMessengerMain> controller = openMessenger("[" + channel("t11c21", "Tara Quinn", 1, "1", 0) + ","
                + channel("t12c21", "Owen Park", 2, "1", 0) + "," + channel("g1", "Harbor Strength Group", 3, "1", 0) + ","
                + channel("g2", "Closed Group", 4, "0", 0) + "]");
        InstantMessengerMain messenger = controller.get();
        // One user channel carries every one to one chat; a disabled group is not listened to.
        assertEquals(Arrays.asList("user_21", "group_1"), messenger.getAllAblyChannelIdsToSubscribeTo());

        // A one to one message goes to both users' channels, a group message to the group's.
        AblyRealtime listener = otherClient("11");
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        for (String name : Arrays.asList("user_11", "user_12", "user_21", "group_1", "group_2")) {
            Channel ably = listener.channels.get(name);
            // Records each message as the Ably channel name plus the app channel id taken from the
            // data by regex. For example, data holding "channel":"g1" on group_1 gives "group_1
            // g1". If the regex finds no match, the whole data string is kept.
            ably.subscribe((Message m) -> got.add(name + " " + m.data.toString().replaceAll(".*\"channel\":\"(\\w+)\".*", "$1")));
            // Each channel must be attached before anything is published; otherwise earlier
            // messages would not reach this subscriber.
            waitFor(() -> ably.state == ChannelState.attached);
        }
        waitFor(() -> messenger.realtime.connection.state == ConnectionState.connected);
        // Only t11c21 and g1 publish, each with a minimal update payload. publishAblyData chooses
        // the Ably channels from the ImChannel it is called on.
        for (ImChannel channel : messenger.imChannels.channels) {
            if (channel.getId().equals("t11c21") || channel.getId().equals("g1")) {
                JsonObject message = new JsonObject();
                message.addProperty("action", "update");
                message.addProperty("key", "k1");
                channel.publishAblyData(messenger.realtime, message);
            }
        }
        // Three deliveries are expected: the one to one update on both users' channels and the
        // group update once. Comparing sets ignores arrival order.
        waitFor(() -> got.size() >= 3);
        assertEquals(new HashSet<String>(Arrays.asList("user_11 t11c21", "user_21 t11c21", "group_1 g1")), new HashSet<String>(got));
        listener.close();
        controller.pause().stop().destroy();
    }

    @Test
    public void unreadCountAcrossChannels() throws Exception {
        // The one-element array lets the anonymous receiver store the last broadcast count. -1
        // means no broadcast arrived or it had no count extra.
        final int[] badge = {-1};
        // Registered before the messenger starts, so no unread_message_count broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badge[0] = intent.getIntExtra("count", -1);
            }
        }, new IntentFilter("unread_message_count"));
        // The channels start with 0, 2 and 21 unread keys. The row shows 21 as "20+", but the
        // total behind the badge counts all 21.
        ActivityController<InstantMessengerMain> controller = openMessenger("[" + channel("t11c21", "Tara Quinn", 1, "1", 0) + ","
                + channel("g1", "Harbor Strength Group", 2, "1", 2) + "," + channel("t12c21", "Owen Park", 3, "1", 21) + "]");
        InstantMessengerMain messenger = controller.get();
        ListView channels = messenger.findViewById(R.id.im_channel_list);
        ImChannels list = messenger.imChannels;
        assertEquals("", rowText(channels, "Tara Quinn"));
        assertEquals("2", rowText(channels, "Harbor Strength Group"));
        assertEquals("20+", rowText(channels, "Owen Park"));

        // The open chat showing takes no count; on the list, others' messages count once each, the user's own none.
        list.insertMessageAbly(data("action", "insert", "channel", "t11c21", "key", "a", "senderId", "11", "date", "1"));
        // The t11c21 insert came while page 0, its open chat, was showing, so it counted nothing.
        // From here on, the list page shows.
        messenger.viewPager.setCurrentItem(1);
        // Key b arrives twice and the second copy adds nothing, so inserts count once per key.
        list.insertMessageAbly(data("action", "insert", "channel", "g1", "key", "b", "senderId", "22", "date", "2"));
        list.insertMessageAbly(data("action", "insert", "channel", "g1", "key", "b", "senderId", "22", "date", "2"));
        // Key c is sent by user 21, the messenger's own user, so it adds nothing either.
        list.insertMessageAbly(data("action", "insert", "channel", "g1", "key", "c", "senderId", "21", "date", "3"));
        // Draining the main looper runs the view updates and local broadcasts that the inserts
        // posted, before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", rowText(channels, "Tara Quinn"));
        // Group: 2 saved plus 1 for b gives 3. Badge total: 0 + 3 + 21 = 24.
        assertEquals("3", rowText(channels, "Harbor Strength Group"));
        assertEquals(24, badge[0]);

        // Only the user's own seeing takes a message off the count.
        list.addSeenMessageAbly(data("action", "add_seen", "channel", "g1", "key", "b", "userId", "22"));
        shadowOf(Looper.getMainLooper()).idle();
        // A seen receipt from user 22, another member, leaves the count at 3.
        assertEquals("3", rowText(channels, "Harbor Strength Group"));
        // User 21's own receipt for b takes the group down to 2 and the total to 23.
        list.addSeenMessageAbly(data("action", "add_seen", "channel", "g1", "key", "b", "userId", "21"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", rowText(channels, "Harbor Strength Group"));
        assertEquals(23, badge[0]);
        controller.pause().stop().destroy();
    }

    @Test
    public void outgoingVideoBubbleBeforeAndAfterUpload() throws Exception {
        ActivityController<InstantMessengerMain> controller = openMessenger("[" + channel("t11c21", "Tara Quinn", 1, "1", 0) + "]");
        // The chat object's handlers are called directly with the payloads an Ably message would
        // carry, with no connection involved.
        ImMessenger chat = controller.get().imMessenger;
        // An outgoing video from user 21 whose videoURL is "NOTSET" is drawn as still uploading.
        chat.insertNewMessageCurrentChannelAbly(data("action", "insert", "channel", "t11c21", "key", "v1", "senderId", "21",
                "date", "1700000000000", "type", "video", "videoURL", "NOTSET"));
        shadowOf(Looper.getMainLooper()).idle();
        View uploading = bubble(chat.messagesList, 0);
        assertEquals(View.VISIBLE, uploading.findViewById(R.id.videoLoadingOverlay).getVisibility());
        assertEquals(View.GONE, uploading.findViewById(R.id.videoIconOverlay).getVisibility());
        // getPixel returns ARGB, so the thumbnail's centre is black with a low alpha while
        // uploading, and opaque black (0xFF000000) once uploaded.
        assertEquals(0x26000000, thumbPixel(uploading));

        // Uploaded: the thumbnail on black with the play icon; seen by Tara: a check before the time.
        chat.updateAblyMessage(data("action", "update", "channel", "t11c21", "key", "v1", "videoURL", app.getFilesDir() + "/v1.mp4"));
        // The update gives videoURL a local file path. The add_seen from user 11, the other user,
        // marks the message as seen.
        chat.addSeenToAblyMessage(data("action", "add_seen", "channel", "t11c21", "key", "v1", "userId", "11"));
        shadowOf(Looper.getMainLooper()).idle();
        View uploaded = bubble(chat.messagesList, 0);
        assertEquals(View.GONE, uploaded.findViewById(R.id.videoLoadingOverlay).getVisibility());
        assertEquals(View.VISIBLE, uploaded.findViewById(R.id.videoIconOverlay).getVisibility());
        assertEquals(0xFF000000, thumbPixel(uploaded));
        // The seen state appears as a check mark (U+2713) inside the time text.
        assertTrue(((TextView) uploaded.findViewById(R.id.messageTime)).getText().toString().contains("\u2713"));
        controller.pause().stop().destroy();
    }

    /**
     * Samples the centre pixel of videoThumb's bitmap. Throws ClassCastException if the drawable
     * is not a BitmapDrawable.
     */
    private static int thumbPixel(View bubble) {
        Bitmap thumb = ((BitmapDrawable) ((ImageView) bubble.findViewById(R.id.videoThumb)).getDrawable()).getBitmap();
        return thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
    }
}
