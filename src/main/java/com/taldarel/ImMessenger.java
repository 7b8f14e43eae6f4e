/*
 * The messenger tab: the open chat. It lists the open channel's messages (kept in the channel's
 * messagesMap), sends text messages as Ably "insert" data through ImChannel.publishAblyData, tells
 * the channel members through presence ({"currentChannelId", "typing"}) which chat is open and
 * whether the user is typing, and sends "add_seen" for each message the user gets to see.
 * InstantMessengerMain hands it the Ably messages of the open channel and the typing state; those
 * calls come on Ably's thread and are posted to the UI thread.
 */
package com.taldarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImMessage;
import com.taldarel.support.instantMessenger.ImOutgoingVideoMessageViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Its view fields are bound in onCreateView, so setCurrentChannel, viewPagerPageChanged and the
 * Ably handlers need the view to exist first; currentChannel is a field of the fragment and so
 * outlives a rebuilt view.
 */
public class ImMessenger extends Fragment {

    /**
     * The content-type id registered with MessageHolders; hasContentFor compares against the same
     * byte, so both places must use this constant.
     */
    static final byte CONTENT_TYPE_VIDEO = 1;

    /**
     * Null until a chat is opened; sendMessage, setTyping, viewPagerPageChanged and the Ably
     * handlers check for null, while showCurrentChannel, publishPresence and
     * markCurrentChannelSeen expect it to be set.
     */
    public ImChannel currentChannel;

    Context mContext;
    MessageHolders holders;
    /**
     * Rebuilt on every chat switch and given the user's id, which the library compares with each
     * message's sender to pick the outgoing or incoming bubble.
     */
    MessagesListAdapter<ImMessage> messagesAdapter;

    TextView channelName;
    MessagesList messagesList;
    TextView typingIndicator;
    EditText messageInput;
    Button sendButton;

    /**
     * The last typing state sent; setTyping publishes only on a change, so typing "h" then "he"
     * sends presence once (false to true) and not once per keystroke.
     */
    Boolean typing = false;

    public ImMessenger() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_im_messenger, container, false);
        mContext = getActivity();

        channelName = view.findViewById(R.id.im_channel_name);
        messagesList = view.findViewById(R.id.im_messages_list);
        typingIndicator = view.findViewById(R.id.im_typing_indicator);
        messageInput = view.findViewById(R.id.im_message_input);
        sendButton = view.findViewById(R.id.im_send_button);

        // Video messages use the video bubble in both directions; everything else is a text bubble.
        holders = new MessageHolders().registerContentType(CONTENT_TYPE_VIDEO,
                ImOutgoingVideoMessageViewHolder.class, R.layout.im_incoming_video_message,
                ImOutgoingVideoMessageViewHolder.class, R.layout.im_outgoing_video_message,
                new MessageHolders.ContentChecker<ImMessage>() {
                    @Override
                    public boolean hasContentFor(ImMessage message, byte type) {
                        // The checker is asked once for each registered type; only the video type
                        // can match, and only for messages that report themselves as video.
                        return type == CONTENT_TYPE_VIDEO && message.isVideoMessage();
                    }
                });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty input counts as typing; emptying the box, after a send or a chat
                // switch, turns typing off.
                setTyping(s.length() > 0);
            }
        });

        // With fewer than two channels the tabs are hidden, so the first channel opens here
        // rather than waiting for a pick from the list.
        ArrayList<ImChannel> channels = getMessengerMain().imChannels.channels;
        // A chat already held from before the view was rebuilt is shown again instead of being
        // replaced by the first channel.
        if (currentChannel != null) {
            showCurrentChannel();
        } else if (channels.size() > 0) {
            setCurrentChannel(channels.get(0).getId());
        }

        return view;
    }

    InstantMessengerMain getMessengerMain() {
        return (InstantMessengerMain) getActivity();
    }

    String getUserId() {
        return Integer.toString(getMessengerMain().user.userId);
    }

    /**
     * Runs on each tab change: the keyboard is hidden, arriving on tab 0 (the messenger tab) marks
     * the open chat seen, and leaving it publishes typing false so the others stop seeing the
     * indicator.
     */
    public void viewPagerPageChanged() {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

        if (currentChannel != null) {
            if (getMessengerMain().viewPager.getCurrentItem() == 0) {
                markCurrentChannelSeen();
            } else {
                setTyping(false);
            }
        }
    }

    public void setCurrentChannel(String channelId) {
        // Clearing the input ends any typing state on the chat being left.
        messageInput.setText("");

        // If several channels match, the last one wins; an id with no match leaves currentChannel
        // as it was, and that channel is shown again.
        for (ImChannel channel : getMessengerMain().imChannels.channels) {
            if (channel.getId().equals(channelId)) {
                currentChannel = channel;
            }
        }
        showCurrentChannel();
    }

    /**
     * A new adapter is made each time, so the previous chat's bubbles are dropped. The typing
     * indicator is hidden because it belonged to the previous chat.
     */
    private void showCurrentChannel() {
        channelName.setText(currentChannel.getName());
        typingIndicator.setVisibility(View.GONE);

        // The adapter takes the newest message first, so the held messages go in oldest first.
        ArrayList<ImMessage> messages = new ArrayList<ImMessage>(currentChannel.messagesMap.values());
        Collections.sort(messages, new Comparator<ImMessage>() {
            @Override
            public int compare(ImMessage a, ImMessage b) {
                return a.getCreatedAt().compareTo(b.getCreatedAt());
            }
        });
        messagesAdapter = new MessagesListAdapter<ImMessage>(getUserId(), holders);
        for (ImMessage message : messages) {
            // Passing false stops scrolling while the list fills. Example: messages created at
            // times 1, 2 and 3 are added in that order, and each goes to the start, so 3 ends up
            // in the newest slot.
            messagesAdapter.addToStart(message, false);
        }
        messagesList.setAdapter(messagesAdapter);

        // Presence announces the newly opened chat first; markCurrentChannelSeen then does nothing
        // unless the messenger tab is the one showing.
        publishPresence();
        markCurrentChannelSeen();
    }

    private void sendMessage() {
        // Trimming means input of only spaces sends nothing and stays in the box.
        String text = messageInput.getText().toString().trim();
        if (currentChannel == null || text.equals("")) {
            return;
        }

        JsonObject data = new JsonObject();
        data.addProperty("action", "insert");
        data.addProperty("channel", currentChannel.getId());
        // The random key is shared by the local copy and Ably's echo, and the containsKey checks
        // here and in ImChannels use it to drop the echo.
        data.addProperty("key", UUID.randomUUID().toString());
        data.addProperty("senderId", getUserId());
        data.addProperty("date", System.currentTimeMillis());
        data.addProperty("type", "text");
        data.addProperty("text", text);
        JsonObject seenBy = new JsonObject();
        // The sender counts as having seen their own message.
        seenBy.addProperty(getUserId(), true);
        data.add("seenBy", seenBy);

        // The message shows at once; its echo from Ably finds it already held.
        try {
            // The Gson object goes to org.json through its string form because ImMessage is built
            // from a JSONObject; if that fails, the message is still published below but not shown
            // here.
            ImMessage message = new ImMessage(new JSONObject(data.toString()));
            currentChannel.messagesMap.put(message.getId(), message);
            messagesAdapter.addToStart(message, true);
        } catch (Exception ex) {
            Log.e("Exception", "Send message: " + ex.toString());
        }

        currentChannel.publishAblyData(getMessengerMain().realtime, data);
        messageInput.setText("");
    }

    private void setTyping(Boolean nowTyping) {
        if (currentChannel != null && !nowTyping.equals(typing)) {
            typing = nowTyping;
            publishPresence();
        }
    }

    /**
     * Each call sends both the open chat and the current typing flag, so the presence published on
     * a chat switch carries the typing state as last set.
     */
    private void publishPresence() {
        JsonObject data = new JsonObject();
        data.addProperty("currentChannelId", currentChannel.getId());
        data.addProperty("typing", typing);
        currentChannel.setPresenceOnAblyChannels(getMessengerMain().realtime, data);
    }

    /**
     * Only while the messenger tab is showing: every unseen message of the open chat is sent as
     * seen and taken off the conversation list's count.
     */
    private void markCurrentChannelSeen() {
        if (getMessengerMain().viewPager.getCurrentItem() != 0) {
            return;
        }
        // sendSeen can remove keys from unseenMessageKeys (runOnUiThread runs the work at once
        // when already on the UI thread), so the loop walks a copy.
        for (String key : new ArrayList<String>(currentChannel.unseenMessageKeys)) {
            sendSeen(key);
        }
    }

    /**
     * The add_seen is published and also applied locally through ImChannels, so the unseen count
     * drops without waiting for Ably; when the echo arrives, the key has already been removed.
     */
    private void sendSeen(String key) {
        JsonObject data = new JsonObject();
        data.addProperty("action", "add_seen");
        data.addProperty("channel", currentChannel.getId());
        data.addProperty("key", key);
        data.addProperty("userId", getUserId());

        currentChannel.publishAblyData(getMessengerMain().realtime, data);
        try {
            getMessengerMain().imChannels.addSeenMessageAbly(new JSONObject(data.toString()));
        } catch (Exception ex) {
            Log.e("Exception", "Mark message seen: " + ex.toString());
        }
    }

    public void insertNewMessageCurrentChannelAbly(final JSONObject data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The chat may have changed since the message was routed here.
                if (currentChannel == null || !currentChannel.getId().equals(data.optString("channel"))) {
                    return;
                }
                ImMessage message = new ImMessage(data);
                // A held id is the user's own sent message coming back from Ably, and it is
                // dropped so it shows only once.
                if (currentChannel.messagesMap.containsKey(message.getId())) {
                    return;
                }
                currentChannel.messagesMap.put(message.getId(), message);
                messagesAdapter.addToStart(message, true);

                // Only other people's messages are marked seen here, and only while the messenger
                // tab shows; otherwise they stay in ImChannels' unseen keys.
                if (!message.senderId.equals(getUserId()) && getMessengerMain().viewPager.getCurrentItem() == 0) {
                    sendSeen(message.getId());
                }
            }
        });
    }

    public void updateAblyMessage(final JSONObject data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentChannel == null || !currentChannel.getId().equals(data.optString("channel"))) {
                    return;
                }
                // Messages this chat does not hold are ignored; only held ones are updated and
                // redrawn.
                ImMessage message = currentChannel.messagesMap.get(data.optString("key"));
                if (message != null) {
                    message.update(data);
                    messagesAdapter.update(message);
                }
            }
        });
    }

    public void addSeenToAblyMessage(final JSONObject data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentChannel == null || !currentChannel.getId().equals(data.optString("channel"))) {
                    return;
                }
                ImMessage message = currentChannel.messagesMap.get(data.optString("key"));
                if (message != null) {
                    message.addSeen(data.optString("userId"));
                    // The bubble is redrawn so its seen state shows; the unseen count in
                    // ImChannels is kept apart by addSeenMessageAbly.
                    messagesAdapter.update(message);
                }
            }
        });
    }

    public void setTypingIndicator(final Boolean someoneTyping) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the call comes on Ably's thread; whether someone
                // is typing is decided by the caller.
                typingIndicator.setVisibility(someoneTyping ? View.VISIBLE : View.GONE);
            }
        });
    }
}
