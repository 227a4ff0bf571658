// A small replacement for the ChatKit library, written for this project: a conversation.
package com.stfalcon.chatkit.commons.models;

import java.util.List;

public interface IDialog<MESSAGE extends IMessage> {
    String getId();
    String getDialogPhoto();
    String getDialogName();
    List<? extends IUser> getUsers();
    MESSAGE getLastMessage();
    void setLastMessage(MESSAGE message);
    int getUnreadCount();
}
