/*
 * Holds one photo chat message as public fields: date, sender id and name, photo URL, and a map
 * from user id to a seen flag. The no-argument constructor leaves every string empty and the map
 * empty. The three-argument constructor sets photoURL to the placeholder "NOTSET" and marks the
 * sender as having seen the message.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

public class FirebasePhotoMessage {

    public String date;
    public String senderId;
    public String senderName;
    public String photoURL;

    public Map<String, Boolean> seenBy;

    public FirebasePhotoMessage(){

        this.date = "";
        this.senderId = "";
        this.senderName = "";
        this.photoURL = "";

        seenBy = new HashMap<String, Boolean>();
    }

    public FirebasePhotoMessage(String msgDate, String msgSenderId, String msgSenderName) {
        this.date = msgDate;
        this.senderId = msgSenderId;
        this.senderName = msgSenderName;
        this.photoURL = "NOTSET";

        seenBy = new HashMap<String, Boolean>();
        this.seenBy.put(this.senderId, true);
    }
}
