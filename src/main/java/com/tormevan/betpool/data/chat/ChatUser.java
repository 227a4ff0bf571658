/*
 * Chat participant model for chatkit's IUser, built directly, from an app User, or from a stored
 * map. getNewDataMap writes it with a server-set timestamp, and fromMap reads the resolved number
 * back into timestamp.
 */
package com.tormevan.betpool.data.chat;

import com.google.firebase.database.ServerValue;
import com.stfalcon.chatkit.commons.models.IUser;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.model.TormevanNotificationModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A member of a chat dialog (chat/{dialogId}/users/{uid}); timestamp is when the user last read it.
 */
public class ChatUser implements IUser {

    private String id;
    private String name;
    private String avatar;
    private long timestamp;

    /**
     * timestamp stays 0 here; only fromMap sets it.
     */
    public ChatUser(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    public static ChatUser fromUser(User user) {
        return new ChatUser(user.uid, user.username, user.photoUri);
    }

    /**
     * Linear scan comparing ids; an empty list gives false.
     */
    public static boolean hasUser(ArrayList<ChatUser> users, String uid) {
        for (ChatUser user : users) {
            if (user.id.equals(uid))
                return true;
        }
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    // Online state comes from the deviceToken node loaded by TormevanNotificationModel.
    public boolean isOnline() {
        return TormevanNotificationModel.getInstance().getUserOnline(id);
    }

    public HashMap<String, Object> getNewDataMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("name", name);
        result.put("avatar", avatar);
        // ServerValue.TIMESTAMP is a placeholder that the server replaces with its own time, so
        // each write of this map sets the stored timestamp to the time of that write.
        result.put("timestamp", ServerValue.TIMESTAMP);
        return result;
    }

    public static ChatUser fromMap(HashMap<String, Object> map) {
        ChatUser user = new ChatUser((String) map.get("id"), (String) map.get("name"), (String) map.get("avatar"));
        // Parsed through toString, so a stored Long or a numeric String both work; for example, 42
        // becomes 42.
        if (map.containsKey("timestamp"))
            user.timestamp = Long.parseLong(map.get("timestamp").toString());
        return user;
    }
}
