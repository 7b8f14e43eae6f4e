/*
 * Holds one video chat message as public fields: date, sender id and name, a video URL, a
 * thumbnail URL, and a map from user id to a seen flag. The no-argument constructor leaves every
 * string empty. The three-argument constructor sets both URLs to the placeholder "NOTSET" and
 * marks the sender as having seen the message.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

public class FirebaseVideoMessage {

    public String date;
    public String senderId;
    public String senderName;
    public String videoURL;
    public String videoThumbURL;

    public Map<String, Boolean> seenBy;

    public FirebaseVideoMessage(){

        this.date = "";
        this.senderId = "";
        this.senderName = "";
        this.videoURL = "";
        this.videoThumbURL = "";

        seenBy = new HashMap<String, Boolean>();
    }

    public FirebaseVideoMessage(String msgDate, String msgSenderId, String msgSenderName) {
        this.date = msgDate;
        this.senderId = msgSenderId;
        this.senderName = msgSenderName;
        this.videoURL = "NOTSET";
        this.videoThumbURL = "NOTSET";

        seenBy = new HashMap<String, Boolean>();
        this.seenBy.put(this.senderId, true);
    }
}
