package com.taldarel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldarel.support.instantMessenger.ImChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.Message;
import io.ably.lib.types.ProxyOptions;

public class MessengerJobsTest extends JobTest {

    /** A second user on the stand-in, set up as InstantMessengerMain.connectToAbly sets up the app's client. */
    private static AblyRealtime otherClient(String clientId) throws Exception {
        ClientOptions options = new ClientOptions(Constants.AblyAPIKey);
        options.clientId = clientId;
        options.realtimeHost = Constants.AblyRealtimeHost;
        options.port = Integer.parseInt(Constants.AblyRealtimePort);
        options.tls = false;
        options.proxy = new ProxyOptions();
        options.proxy.host = Constants.AblyRealtimeHost;
        options.proxy.port = options.port;
        return new AblyRealtime(options);
    }

    private static String rowText(ListView list, String name) {
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            View row = list.getAdapter().getView(j, null, list);
            if (((TextView) row.findViewById(R.id.channel_name)).getText().toString().equals(name)) {
                return ((TextView) row.findViewById(R.id.channel_unread_messages_num)).getText().toString();
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static int rowOf(ListView list, String name) {
        for (int j = 0; j < list.getAdapter().getCount(); j++) {
            if (((ImChannel) list.getAdapter().getItem(j)).getName().equals(name)) return j;
        }
        throw new AssertionError("no row " + name);
    }

    private static String bubbleText(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.messageText)).getText().toString();
    }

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
        MainActivity home = Robolectric.buildActivity(MainActivity.class, logIn("cara@harbor.test", "cara-pass")).setup().get();
        TextView badge = home.findViewById(R.id.messenger_button_badge);
        waitFor(() -> badge.getText().toString().equals("3"));

        home.findViewById(R.id.messenger_button_holder).performClick();
        Intent open = waitForStartedActivity();
        assertEquals(InstantMessengerMain.class.getName(), open.getComponent().getClassName());
        ActivityController<InstantMessengerMain> controller = Robolectric.buildActivity(InstantMessengerMain.class, open).setup();
        InstantMessengerMain messenger = controller.get();

        AblyRealtime tara = otherClient("11");
        final List<JSONObject> taraGot = Collections.synchronizedList(new ArrayList<JSONObject>());
        tara.channels.get("user_11").subscribe((Message m) -> {
            try { taraGot.add(new JSONObject(m.data.toString())); } catch (Exception e) { throw new RuntimeException(e); }
        });
        AblyRealtime dan = otherClient("22");
        waitFor(() -> messenger.realtime.connection.state == ConnectionState.connected
                && tara.connection.state == ConnectionState.connected && dan.connection.state == ConnectionState.connected);

        // The conversation list holds the saved channels; the chat the messenger opened first is seen.
        messenger.viewPager.setCurrentItem(1);
        ListView channels = messenger.findViewById(R.id.im_channel_list);
        waitFor(() -> rowText(channels, "Tara Quinn").equals("") && badge.getText().toString().equals("2"));
        assertEquals("2", rowText(channels, "Harbor Strength Group"));

        // Tara writes while Cara looks at the list: the row and the home badge count it.
        JsonObject in = new JsonObject();
        in.addProperty("action", "insert");
        in.addProperty("channel", "t11c21");
        in.addProperty("key", "k-tara-1");
        in.addProperty("senderId", "11");
        in.addProperty("date", System.currentTimeMillis());
        in.addProperty("type", "text");
        in.addProperty("text", "How did the squats feel?");
        tara.channels.get("user_21").publish("chat", in);
        waitFor(() -> rowText(channels, "Tara Quinn").equals("1") && badge.getText().toString().equals("3"));

        // Opening the chat shows the message and marks it seen, for Tara too.
        channels.performItemClick(null, rowOf(channels, "Tara Quinn"), 0);
        waitFor(() -> rowText(channels, "Tara Quinn").equals("") && badge.getText().toString().equals("2"));
        assertEquals(0, messenger.viewPager.getCurrentItem());
        RecyclerView bubbles = messenger.findViewById(R.id.im_messages_list);
        assertEquals("How did the squats feel?", bubbleText(bubbles, 0));
        waitFor(() -> received(taraGot, "add_seen", "k-tara-1") != null);

        // Tara's typing shows under the chat.
        JsonObject typing = new JsonObject();
        typing.addProperty("currentChannelId", "t11c21");
        typing.addProperty("typing", true);
        tara.channels.get("user_21").presence.update(typing, null);
        View indicator = messenger.findViewById(R.id.im_typing_indicator);
        waitFor(() -> indicator.getVisibility() == View.VISIBLE);

        // Dan writes in the group meanwhile: its row and the badge count it, and Tara still types.
        typing.addProperty("currentChannelId", "g1");
        dan.channels.get("group_1").presence.update(typing, null);
        in.addProperty("channel", "g1");
        in.addProperty("key", "k-dan-1");
        in.addProperty("senderId", "22");
        dan.channels.get("group_1").publish("chat", in);
        waitFor(() -> rowText(channels, "Harbor Strength Group").equals("3") && badge.getText().toString().equals("3"));
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // Cara answers: the bubble shows and Tara gets the message.
        ((EditText) messenger.findViewById(R.id.im_message_input)).setText("Legs are sore");
        messenger.findViewById(R.id.im_send_button).performClick();
        assertEquals("Legs are sore", bubbleText(bubbles, 0));
        waitFor(() -> received(taraGot, "insert", null) != null);
        JSONObject sent = received(taraGot, "insert", null);
        assertEquals("Legs are sore", sent.getString("text"));
        assertEquals("21", sent.getString("senderId"));

        // Leaving the screen closes the connection.
        AblyRealtime client = messenger.realtime;
        controller.pause().stop();
        waitFor(() -> client.connection.state == ConnectionState.closed);
        tara.close();
        dan.close();
        controller.destroy();
    }
}
