/*
 * Runs the messenger screen: a two-tab pager holding the message view and the conversation list,
 * plus a realtime Ably connection that feeds both. onCreate builds the helpers and the pager, then
 * loads the saved channels into the conversation fragment. onStart connects and subscribes once to
 * each distinct Ably channel derived from that list, and onStop unsubscribes and closes the
 * connection. Incoming messages are parsed as JSON and routed by their action; the message view
 * only acts when the message's channel is the one open. Presence updates drive the typing
 * indicator.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.FileHelper;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.realtime.ConnectionStateListener;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;
import io.ably.lib.types.ProxyOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InstantMessengerMain extends AppCompatActivity {


    //vars
    public ViewPager viewPager;
    public TabLayout tabLayout;
    List<Exception> exceptions = new ArrayList<>();

    //my classes
    ImChannels imChannels;
    ImMessenger imMessenger;

    //realtime ably
    AblyRealtime realtime;
    /**
     * observeAblyMessages appends every channel whose message listener it attaches, so
     * detachAllAblyChannels can later walk this list, unsubscribe each one and empty it.
     */
    ArrayList<Channel> ablyChannelsSubscribedTo = new ArrayList<>();

    //classes
    Context mContext;
    CustomColors colors;
    ImHelper imHelper;
    PTDUser user;
    FileHelper fileHelper;
    ViewGroup progressRotator;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try block, so any failure is logged and the activity keeps
        // only the parts built before it.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            fileHelper = new FileHelper(mContext);
            imHelper = new ImHelper(mContext);

            setContentView(R.layout.messenger_main);
            setTitle("Messenger");

            progressRotator = findViewById(R.id.rotator_holder);
            tabLayout = findViewById(R.id.messenger_tabs);
            viewPager = findViewById(R.id.messenger_viewpager);
            setupViewPager();
            // The tabs take their titles from the adapter's getPageTitle, so the adapter has to be
            // set on the pager first.
            tabLayout.setupWithViewPager(viewPager);
            setColors();

            // The loaded list drives both the tab visibility below and the set of Ably channels
            // that onStart subscribes to.
            imChannels.channels = imHelper.loadImChannels();
            hideTabsIfOnlyOneChannel();

        } catch (Exception ex) {
            Log.e("Exception", "Messenger Main setup failed: " + ex.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart always follows onCreate, so the channel list is loaded by the time the
        // subscriptions are built from it.
        connectAndObserveAblyIfNotConnected();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are unsubscribed while the client still exists. disconnectFromAbly then nulls
        // realtime, so the next onStart builds a fresh connection.
        detachAllAblyChannels();
        disconnectFromAbly();
    }

    public void connectAndObserveAblyIfNotConnected() {
        // Any state other than connected, including a connection still being set up, leads to a
        // new connect and a full resubscribe.
        if (realtime == null || realtime.connection.state != ConnectionState.connected) {
            connectToAbly();
            // observeAblyMessages does nothing when connectToAbly failed and left realtime null.
            observeAblyMessages();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.just_logout, menu);

        // The home item is added in code next to the inflated logout menu, at order Menu.FIRST,
        // and then tinted through colors.
        menu.add(0, R.id.action_home, Menu.FIRST, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                goHome();
                return true;
            case R.id.action_logout:
                // The intent returned by resetAndReauth is started and this activity finished, so
                // Back does not return to the messenger.
                startActivity(user.resetAndReauth());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void goHome() {

        Intent home = new Intent(this, MainActivity.class);
        startActivity(home);
    }

    public void hideTabsIfOnlyOneChannel() {
        // A list with fewer than two channels, including an empty one, hides the tab strip.
        if (imChannels.channels.size() < 2) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }


    private void setupViewPager() {
        // The order of addFragment calls fixes the tab positions: MESSENGER is 0 and CONVERSATIONS
        // is 1. setCurrentChannel relies on position 0.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        imMessenger = new ImMessenger();
        adapter.addFragment(imMessenger, "MESSENGER");

        imChannels = new ImChannels();
        adapter.addFragment(imChannels, "CONVERSATIONS");


        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change, in either direction, is passed to the message view.
                imMessenger.viewPagerPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * addFragment keeps two parallel lists in step, so one position gives both the fragment and
     * its tab title.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    private void connectToAbly() {
        try {

            ClientOptions clientOptions = new ClientOptions(Constants.AblyAPIKey);

            // The client id is the user id as a decimal string. The presence handler compares
            // members against this same string to leave out the user's own typing state.
            clientOptions.clientId = Integer.toString(user.userId);
            // When Constants name a realtime host and port, the client connects there over plain ws
            // and sends its HTTP requests (such as its connectivity check) through the same address.
            if (Constants.AblyRealtimeHost != null) {
                clientOptions.realtimeHost = Constants.AblyRealtimeHost;
                clientOptions.port = Integer.parseInt(Constants.AblyRealtimePort);
                clientOptions.tls = false;
                clientOptions.proxy = new ProxyOptions();
                clientOptions.proxy.host = Constants.AblyRealtimeHost;
                clientOptions.proxy.port = clientOptions.port;
            }
            realtime = new AblyRealtime(clientOptions);
                 // This listener only prints each new connection state and does not change
                 // anything here.
                 realtime.connection.on(new ConnectionStateListener() {
                @Override
                public void onConnectionStateChanged(ConnectionStateListener.ConnectionStateChange state) {
                    System.out.println("New state is " + state.current.name());
                }
            });

        } catch (Exception ex) {
            // On failure realtime is set to null, so observeAblyMessages skips its work and the
            // next onStart tries again.
            realtime = null;
            ex.printStackTrace();
        }
    }


    private void detachAllAblyChannels() {
        if (realtime != null) {
            for (Channel ablyChannel : ablyChannelsSubscribedTo) {
                ablyChannel.unsubscribe();
            }
            ablyChannelsSubscribedTo.clear();
        }
    }

    private void disconnectFromAbly() {
        if (realtime != null) {
            // realtime is nulled even when it was already null, so
            // connectAndObserveAblyIfNotConnected always reconnects after a stop.
            realtime.close();
        }
        realtime = null;
    }

    private void observeAblyMessages() {
        if (realtime != null) {
            // Existing message listeners are removed first, so a resubscribe does not leave a
            // second listener on a channel.
            detachAllAblyChannels();

            // The ids come back without duplicates, so each Ably channel gets one subscription.
            ArrayList<String> ablyChannelIds = getAllAblyChannelIdsToSubscribeTo();
            for (String ablyId : ablyChannelIds) {
                try {
                    Channel ablyChannel = realtime.channels.get(ablyId);
                    ablyChannelsSubscribedTo.add(ablyChannel);
                    ablyChannel.subscribe(new Channel.MessageListener() {

                        @Override
                        public void onMessage(Message message) {
                            // Handle message
                            System.out.println("New messages arrived. " + message.data.toString());
                            try {

                                JSONObject data = new JSONObject(message.data.toString());
                                String action = data.optString("action");
                                String channelId = data.optString("channel");

                                if (action.equals("") || channelId.equals("")) {
                                    return;
                                }
                                // With no channel open the current id is "", and an empty channel
                                // id has already returned above, so nothing reaches the message
                                // view then. For example, an "insert" on the open channel goes to
                                // both the message view and the conversation list, while an
                                // "insert" on any other channel reaches only the list.
                                if (channelId.equals(getCurrentChannelId())) {
                                    switch (action) {
                                        case "insert":
                                            imMessenger.insertNewMessageCurrentChannelAbly(data);
                                            break;
                                        case "update":
                                            imMessenger.updateAblyMessage(data);
                                            break;
                                        case "delete":
                                            break;
                                        case "add_seen":
                                            imMessenger.addSeenToAblyMessage(data);
                                            break;
                                    }
                                }


                                // This switch runs for every channel, so the conversation list
                                // stays current for channels that are not open. An "update"
                                // reaches only the message view.
                                switch (action) {
                                    case "insert":
                                        imChannels.insertMessageAbly(data);
                                        break;

                                    case "delete":
                                        break;
                                    case "add_seen":
                                        imChannels.addSeenMessageAbly(data);
                                        break;
                                }


                            } catch (Exception ex) {
                                Log.e("Exception", ex.toString());
                            }
                        }
                    });
                    //CHANNEL PRESENCE ABLY


                    ablyChannel.presence.subscribe(new Presence.PresenceListener() {


                        @Override
                        public void onPresenceMessage(PresenceMessage message) {
                            try {
                                // The sender's own data only tells which channel changed. The
                                // typing state is worked out again from the full presence set
                                // fetched below.
                                JSONObject data = new JSONObject(message.data.toString());
                                String thisChannel = data.optString("currentChannelId");

                                // With no channel open the indicator is left untouched.
                                if (getCurrentChannelId().equals("")) {
                                    return;
                                }
                                Boolean setTyping = false;
                                ImChannel currentChannel = imMessenger.currentChannel;
                                if (currentChannel.getId().equals(thisChannel)) {
                                    Channel ablyChannel;
                                    if (currentChannel.isGroupChannel()) {
                                        // Group ids carry one leading character that is dropped
                                        // before the group channel name is built. Direct chats
                                        // query the user's own channel instead.
                                        String idStr = currentChannel.getId().substring(1);
                                        ablyChannel = realtime.channels.get(ImHelper.getGroupChannel(idStr));
                                    } else {
                                        ablyChannel = realtime.channels.get(ImHelper.getUserChannel(Integer.toString(user.userId)));
                                    }
                                    try {
                                        // Each member's data is parsed in its own try, so one
                                        // unreadable entry is logged and the rest are still
                                        // checked.
                                        PresenceMessage[] messages = ablyChannel.presence.get();
                                        for (PresenceMessage msg : messages) {

                                            try {
                                                JSONObject msData = new JSONObject(msg.data.toString());
                                                String messageChannel = msData.optString("currentChannelId");
                                                String clientId = msg.clientId;
                                                Boolean typing = msData.optBoolean("typing");
                                                boolean match = messageChannel.equals(currentChannel.getId()) && typing;

                                                // The user's own presence is ignored. For example,
                                                // with the user as client "7": if members "5" and
                                                // "7" are both typing in the open channel, the
                                                // result is true because of "5"; if only "7" is
                                                // typing, it stays false.
                                                if (!clientId.equals(Integer.toString(user.userId)) && match) {
                                                    setTyping = true;
                                                }
                                            } catch (Exception ex) {
                                                Log.e("PTD", "Exception Ably presence get data from message" + ex.toString());
                                            }

                                        }
                                    } catch (Exception ex) {
                                        Log.e("PTD", "Exception Ably presence get" + ex.toString());
                                    }
                                    imMessenger.setTypingIndicator(setTyping);
                                }
                            } catch (Exception ex) {
                                Log.e("PTD", "On Ably presence message" + ex.toString());
                            }
                        }
                    });


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Disabled group channels are skipped and every other channel is included. Several channels
     * that map to the same Ably id produce one entry, in first-seen order.
     */
    public ArrayList<String> getAllAblyChannelIdsToSubscribeTo() {
        ArrayList<String> ablyChannelIds = new ArrayList<>();
        for (ImChannel channel : imChannels.channels) {
            if (channel.isGroupChannel() && !channel.enabled) {
                continue;
            }
            String ablyId = channel.getAblyChannelToSubscribeTo(user.userId);
            if (!ablyChannelIds.contains(ablyId)) {
                ablyChannelIds.add(ablyId);
            }
        }
        return ablyChannelIds;
    }

    public void setCurrentChannel(String channelId) {
        // The pager switches to position 0, the message view, before the channel is handed to it.
        viewPager.setCurrentItem(0);
        imMessenger.setCurrentChannel(channelId);

    }

    public String getCurrentChannelId() {
        String channelId = "";
        // Returns "" when no channel is open. The message and presence handlers both treat "" as
        // the no-channel case.
        if (imMessenger.currentChannel != null) {
            channelId = imMessenger.currentChannel.id;
        }
        return channelId;
    }

    /**
     * This needs tabLayout and progressRotator already found, which is why onCreate calls it after
     * the findViewById calls.
     */
    public void setColors() {

        ActionBar actionBar = getSupportActionBar();
        colors.updateActionBar(actionBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundLayout = findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundLayout);
        colors.updateTabs(tabLayout);
        colors.updateProgressRotator(progressRotator);
    }

    @Override
    protected void onDestroy() {

        // The shared database instance is released before the activity is torn down.
        PTDDatabase.destroyInstance();
        super.onDestroy();
    }
}
