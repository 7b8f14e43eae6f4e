/*
 * Stands in for ChatKit's (com.github.stfalcon:chatkit) IUser model interface, which no registry
 * here serves. Holds only what the messenger's adapter calls: the id that tells the user's own
 * messages from incoming ones.
 */
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();
}
