/*
 * Chat message model for chatkit's image content type, converting to and from Firebase maps. The
 * constructor stamps createdAt with server-corrected local time. The written map replaces that
 * time with ServerValue.TIMESTAMP, and fromMap restores the stored value when one is present.
 */
package com.tormevan.betpool.data.chat;

import com.google.firebase.database.ServerValue;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.tormevan.betpool.Utils;

import java.util.Date;
import java.util.HashMap;

/**
 * A chat message (chat/{dialogId}/messages/{id} and chat/{dialogId}/lastMessage). A message with an
 * imageUrl shows as a picture.
 */
public class Message implements MessageContentType.Image {

    private String id;
    private String text;
    private ChatUser user;
    private Date createdAt;
    private String imageUrl;

    public Message(String id, ChatUser user, String text) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = new Date(Utils.getCurTime());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public ChatUser getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * imageUrl is not written, and the sender is embedded as a full ChatUser map whose own
     * timestamp is also set by the server.
     */
    public HashMap<String, Object> getNewDataMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("text", text);
        result.put("user", user.getNewDataMap());
        result.put("createdAt", ServerValue.TIMESTAMP);
        return result;
    }

    public static Message fromMap(HashMap<String, Object> map) {
        // A null map gives null instead of a message.
        if (map == null)
            return null;
        Message message = new Message((String) map.get("id"), ChatUser.fromMap((HashMap<String, Object>) map.get("user")), (String) map.get("text"));
        // The stored server time replaces the constructor's current time; a stored 1000 gives a
        // Date one second after the epoch.
        if (map.containsKey("createdAt"))
            message.createdAt = new Date(Long.parseLong(map.get("createdAt").toString()));
        // An absent key leaves imageUrl null.
        message.imageUrl = (String) map.get("imageUrl");
        return message;
    }
}
