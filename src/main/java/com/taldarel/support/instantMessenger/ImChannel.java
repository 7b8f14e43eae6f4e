/*
 * Represents one chat channel, kept in step with a Room table through saveToFile and loadFromFile,
 * and routes messages and presence to Ably realtime channels. A channel built from an id loads its
 * saved row. A channel built from server JSON merges that JSON with any saved row and writes the
 * result back. The id decides routing: an id containing 'g' is a group whose Ably channel comes
 * from ImHelper.getGroupChannel, while an id of the form t<id>c<id> maps to the user channel of
 * each participant. Unseen message keys are stored as one comma-joined string.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.taldarel.roomSql.ImChannelsDb;
import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.Helper;
import com.taldarel.support.TimeHelper;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.types.ErrorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImChannel {

//a one to one channel id has the form t<userId>c<userId>, e.g. t2c1 for users 1 and 2
//a channel id containing 'g' is a group channel


    public Context mContext;

     private static final long serialVersionUID = 1L;

     public ImChannel(Context mContext, String id) {
         this.mContext = mContext;
         // database must be set before loadFromFile runs, because that method reads through it.
         database = PTDDatabase.getDatabase(this.mContext);
         this.id = id;
         // The return value is ignored. When no row exists the fields keep their initial values,
         // so name is empty and lastMessageTime is null.
         loadFromFile();
     }

     public ImChannel(Context mContext, JSONObject jsonChannel) {
         this.mContext = mContext;
         database = PTDDatabase.getDatabase(this.mContext);
         processJSONObject(jsonChannel);
     }

    /**
     * Field initializers run before any constructor body, so timeHelper and unseenMessageKeys are
     * ready here even though they are declared further down.
     */
    private void processJSONObject(JSONObject jsonChannel) {
        this.id = jsonChannel.optString("channel_id");

        // A channel with no saved row takes every field from the JSON: last_message_time is epoch
        // seconds as a string, and unread_message_keys is a JSON array as a string. A channel with
        // a saved row keeps its stored time and unseen keys and refreshes only name and enabled.
        if(!loadFromFile()) {
            this.name = jsonChannel.optString("name");
            lastMessageTime = timeHelper.timeSince1970ToDate(Long.parseLong(jsonChannel.optString("last_message_time")));
            this.enabled = Helper.stringToBoolean(jsonChannel.optString("enabled"));

            // If the key list cannot be read, the error is printed and the list stays empty, and
            // the channel is still saved.
            try {
                JSONArray msgKeys = new JSONArray(jsonChannel.optString("unread_message_keys"));
                for (int j = 0; j < msgKeys.length(); j++) {

                    this.unseenMessageKeys.add(msgKeys.optString(j));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both branches save, so the stored row always reflects the merged values.
            this.saveToFile();
        }
        else {

            this.name = jsonChannel.optString("name");
            this.enabled = Helper.stringToBoolean(jsonChannel.optString("enabled"));

            this.saveToFile();
        }
    }

    PTDDatabase database;

    public TimeHelper timeHelper = new TimeHelper();

    public String id = "";
    public String name = "";
    public Date lastMessageTime;

    /**
     * Keys are joined with commas for storage, so a key containing a comma would come back from
     * loadFromFile split in two.
     */
    public ArrayList<String> unseenMessageKeys = new ArrayList<String>();

    public Boolean enabled = true;

     public Boolean initialDataLoaded = false;

    public java.util.Map<String,ImMessage> messagesMap = new HashMap<>();


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Date getLastMessageTime() {
        return this.lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }


    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }


    public Integer getUnseenMessageCount() {

        Integer size = this.unseenMessageKeys.size();

        return size;
    }


    public void saveToFile() {

        String unreadMessageSeperated = TextUtils.join(",", unseenMessageKeys);

        ImChannelsDb model = new ImChannelsDb(this.id, this.name, this.lastMessageTime, unreadMessageSeperated, this.enabled);

        database.ImChannelsDbModel().addImChannel(model);
    }



    public Boolean loadFromFile() {

        try {
            List<ImChannelsDb> dbChannels = database.ImChannelsDbModel().getChannel(this.id);

            // With no stored row, false tells processJSONObject to treat the channel as new.
            if(dbChannels.size() < 1) {
                return false;
            }

            ImChannelsDb channelDetails = dbChannels.get(0);

            this.name = channelDetails.name;

            // A null stored time keeps the current value instead of clearing it.
            if(channelDetails.lastMessageTime != null) {
                this.lastMessageTime = channelDetails.lastMessageTime;
            }

            this.id = channelDetails.id;

            this.enabled = channelDetails.enabled;

            // A null or empty stored key string leaves the in-memory list as it is rather than
            // clearing it.
            if(channelDetails.unseenMessageKeysImploded != null && !channelDetails.unseenMessageKeysImploded.equals("")) {
                this.unseenMessageKeys =  new ArrayList<String>(Arrays.asList( TextUtils.split(channelDetails.unseenMessageKeysImploded, ",") ));
            }

        } catch(Exception e){

            Log.e("Exception", "Load channel exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
            e.toString();
            // Any failure, including a failed database read, is reported as false, the same result
            // as a missing row.
            return false;
        }

        return true;
    }


    public String getFilename() {
        return this.mContext.getFilesDir() + "/imchannel" + id + ".ser";
    }

    public Boolean isGroupChannel() {

        Boolean returnVar = false;

        // The match is case-insensitive and can fall anywhere in the id, so 'G' also marks a
        // group.
        if(this.id.toLowerCase().contains("g")) {
            returnVar = true;
        }

        return returnVar;
    }

    public static String buildChannelId(Integer aUserId, Integer bUserId) {

        // The second argument comes first, so buildChannelId(1, 2) gives "t2c1".
        String workingString = "t" + Integer.toString(bUserId) + "c" + Integer.toString(aUserId);

        return workingString;
    }

    public String getAblyChannelToSubscribeTo(Integer userId) {
        //group channels subscribe to the group's channel, others to the user's own channel

        if(this.isGroupChannel()) {
            // The group id is the channel id without its first character.
            return ImHelper.getGroupChannel(this.getId().substring(1));
        }
        else {
            // A one-to-one channel is received on the subscribing user's own channel, so one
            // subscription covers all of that user's one-to-one chats.
            return ImHelper.getUserChannel(userId.toString());
        }
    }

    public void publishAblyData(AblyRealtime ablyInstance, JsonObject messageData) {

        if(ablyInstance != null) {

            //one to one channels publish to each participant's user channel
            ArrayList<String> channelsToPublishTo = this.getAblyChannelIdsToPublishTo();
            for (int j=0;j<channelsToPublishTo.size();j++) {

                try {

                    String ablyChannelName = channelsToPublishTo.get(j);
                    Channel channel = ablyInstance.channels.get(ablyChannelName);

                    // The channel id is written into the caller's messageData, so a message
                    // arriving on a shared user channel names its conversation. The caller's
                    // object is changed too.
                    messageData.addProperty("channel", this.getId());
                    channel.publish("chat", messageData);

                } catch (Exception e) {
                    // A failure on one channel is printed and the loop continues with the
                    // remaining channels.
                    e.printStackTrace();
                }
            }
        }
    }

    public void setPresenceOnAblyChannels(AblyRealtime ablyInstance, JsonObject data) {

        if(ablyInstance != null) {

            //one to one channels update presence on each participant's user channel
            ArrayList<String> channelsToPublishTo = this.getAblyChannelIdsToPublishTo();

            for (int j=0;j<channelsToPublishTo.size();j++) {

                try {

                    String ablyChannelName = channelsToPublishTo.get(j);
                    Channel channel = ablyInstance.channels.get(ablyChannelName);

                    // Both callbacks are empty, so a failed presence update is not reported.
                    channel.presence.update(data, new CompletionListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(ErrorInfo reason) {
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private ArrayList<String> getAblyChannelIdsToPublishTo() {
        ArrayList<String> channelsToPublishTo = new ArrayList<String>();

        //group channel: the group's channel from the id without its first character
        if(this.isGroupChannel()) {
            channelsToPublishTo.add(ImHelper.getGroupChannel(this.getId().substring(1)));
        }
        else {
            //one to one 'tXcY': a user channel for each of the two ids
            String tempChannelId = this.getId().substring(1);
            // Example: "t2c1" becomes "2c1", which splits on "c" into "2" and "1", giving the user
            // channels for users 2 and 1.
            String[] ids = tempChannelId.split("c");
            for (int j=0;j<ids.length;j++) {
                channelsToPublishTo.add(ImHelper.getUserChannel(ids[j]));
            }
        }

        return channelsToPublishTo;
    }
}
