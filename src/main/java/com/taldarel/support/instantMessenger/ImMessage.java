/*
 * One chat message, built from the JSON data of an Ably "insert" message:
 * {"key", "senderId", "date" (ms since 1970), "type" ("text" or "video"), "text", "videoURL"
 * ("NOTSET" while the video uploads), "seenBy" {userId: true}}.
 * "update" data changes its text or videoURL, and "add_seen" data adds a user to seenBy.
 */
package com.taldarel.support.instantMessenger;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ImMessage implements IMessage {

    public String key = "";
    public String senderId = "";
    public Date date;
    public String type = "text";
    public String text = "";
    public String videoURL = "NOTSET";

    public Map<String, Boolean> seenBy = new HashMap<String, Boolean>();

    public ImMessage(JSONObject data) {
        this.key = data.optString("key");
        this.senderId = data.optString("senderId");
        this.date = new Date(data.optLong("date"));
        this.type = data.optString("type", "text");
        this.text = data.optString("text");
        this.videoURL = data.optString("videoURL", "NOTSET");

        JSONObject seenByData = data.optJSONObject("seenBy");
        if (seenByData != null) {
            Iterator<String> userIds = seenByData.keys();
            while (userIds.hasNext()) {
                String userId = userIds.next();
                this.seenBy.put(userId, seenByData.optBoolean(userId));
            }
        }
    }

    public void update(JSONObject data) {
        this.text = data.optString("text", this.text);
        this.videoURL = data.optString("videoURL", this.videoURL);
    }

    public void addSeen(String userId) {
        this.seenBy.put(userId, true);
    }

    public Boolean isVideoMessage() {
        return this.type.equals("video");
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public IUser getUser() {
        return new IUser() {
            @Override
            public String getId() {
                return senderId;
            }
        };
    }

    @Override
    public Date getCreatedAt() {
        return date;
    }

    public String getVideoMediaUrl() {
        return videoURL;
    }

    /**
     * True once anyone other than the sender has seen the message.
     */
    public Boolean getSeenByCounterparty() {
        for (Map.Entry<String, Boolean> seen : seenBy.entrySet()) {
            if (!seen.getKey().equals(senderId) && seen.getValue()) {
                return true;
            }
        }
        return false;
    }
}
