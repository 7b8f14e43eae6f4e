/*
 * The conversations tab: the user's channels, most recent first, each with its unseen count. A
 * row opens its chat in the messenger tab. InstantMessengerMain hands it every Ably "insert" and
 * "add_seen" (on Ably's thread; the work is posted to the UI thread): an incoming message the user
 * is not looking at adds to its channel's unseen keys, a message the user has seen comes off them,
 * and each change is saved, shown and put on the badge.
 */
package com.taldarel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImChannelListAdapter;
import com.taldarel.support.instantMessenger.ImMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class ImChannels extends Fragment {

    public ArrayList<ImChannel> channels = new ArrayList<ImChannel>();

    ImChannelListAdapter channelListAdapter;

    public ImChannels() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_im_channels, container, false);

        ListView channelList = view.findViewById(R.id.im_channel_list);
        sortChannels();
        channelListAdapter = new ImChannelListAdapter(getActivity(), R.layout.channel_list_adapter_view, channels);
        channelList.setAdapter(channelListAdapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getMessengerMain().setCurrentChannel(channels.get(position).getId());
            }
        });

        return view;
    }

    InstantMessengerMain getMessengerMain() {
        return (InstantMessengerMain) getActivity();
    }

    public void insertMessageAbly(final JSONObject data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImChannel channel = getChannel(data.optString("channel"));
                if (channel == null) {
                    return;
                }
                ImMessage message = new ImMessage(data);
                if (!channel.messagesMap.containsKey(message.getId())) {
                    channel.messagesMap.put(message.getId(), message);
                }

                String userId = Integer.toString(getMessengerMain().user.userId);
                if (!message.senderId.equals(userId) && !isShowing(channel)
                        && !channel.unseenMessageKeys.contains(message.getId())) {
                    channel.unseenMessageKeys.add(message.getId());
                }
                channel.setLastMessageTime(message.getCreatedAt());
                channel.saveToFile();
                refreshChannels();
            }
        });
    }

    public void addSeenMessageAbly(final JSONObject data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImChannel channel = getChannel(data.optString("channel"));
                if (channel == null) {
                    return;
                }
                String key = data.optString("key");
                String seenById = data.optString("userId");

                ImMessage message = channel.messagesMap.get(key);
                if (message != null) {
                    message.addSeen(seenById);
                }

                // Only the user's own seeing changes the user's unseen count.
                if (seenById.equals(Integer.toString(getMessengerMain().user.userId))) {
                    channel.unseenMessageKeys.remove(key);
                    channel.saveToFile();
                    refreshChannels();
                }
            }
        });
    }

    private ImChannel getChannel(String channelId) {
        for (ImChannel channel : channels) {
            if (channel.getId().equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The channel is open in the messenger tab and that tab is the one showing.
     */
    private boolean isShowing(ImChannel channel) {
        return channel.getId().equals(getMessengerMain().getCurrentChannelId())
                && getMessengerMain().viewPager.getCurrentItem() == 0;
    }

    private void sortChannels() {
        Collections.sort(channels, new Comparator<ImChannel>() {
            @Override
            public int compare(ImChannel a, ImChannel b) {
                return b.getLastMessageTime().compareTo(a.getLastMessageTime());
            }
        });
    }

    private void refreshChannels() {
        sortChannels();
        // The list view may not be built yet when the first messages arrive.
        if (channelListAdapter != null) {
            channelListAdapter.notifyDataSetChanged();
        }
        getMessengerMain().imHelper.setBadgeToUnreadMessagesNumber();
    }
}
