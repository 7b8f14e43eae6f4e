/*
 * Holds one text chat message as public fields: text, date, sender id and name, and a map from
 * user id to a seen flag. The no-argument constructor leaves every string empty and the map empty.
 * The four-argument constructor fills every field from its arguments and enters the sender in
 * seenBy as having seen the message.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

public class FirebaseTextMessage {

    public String date;
    public String senderId;
    public String senderName;
    public String text;

    public Map<String, Boolean> seenBy;

    public FirebaseTextMessage(){

        this.date = "";
        this.senderId = "";
        this.senderName = "";
        this.text = "";

        seenBy = new HashMap<String, Boolean>();
    }

    public FirebaseTextMessage(String msgTxt, String msgDate, String msgSenderId, String msgSenderName) {
        this.text = msgTxt;
        this.date = msgDate;
        this.senderId = msgSenderId;
        this.senderName = msgSenderName;

        seenBy = new HashMap<String, Boolean>();
        this.seenBy.put(this.senderId, true);
    }
}
