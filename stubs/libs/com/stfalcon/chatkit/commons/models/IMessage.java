/*
 * Stands in for ChatKit's (com.github.stfalcon:chatkit) IMessage model interface, which no
 * registry here serves. The message list reads the id (to update a message in place), the text,
 * the sender (outgoing or incoming) and the creation date (the time under each bubble).
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
