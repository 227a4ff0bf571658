/*
 * Chat dialog model that converts between Firebase maps and objects. getNewDataMap writes the
 * header fields and a users map keyed by user id, leaving out messages and lastMessage. fromMap
 * rebuilds the users, last message, poolChat flag and message list, then sorts the messages
 * because map values carry no order.
 */
package com.tormevan.betpool.data.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A chat dialog (chat/{dialogId}); a pool's chat has poolChat set and the pool's id as its id.
 */
public class Dialog {

    private String id;
    public String dialogName;
    public String dialogPhoto;
    public boolean poolChat = false;
    private ArrayList<ChatUser> users;
    /**
     * Starts empty so that fromMap can append to it; setMessages replaces the list object instead
     * of copying into it.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private Message lastMessage;
    /**
     * Set only through the constructor, and fromMap always passes 0.
     */
    private int unreadCount;

    public Dialog(String id, String name, String photo, ArrayList<ChatUser> users, Message lastMessage, int unreadCount) {
        this.id = id;
        this.dialogName = name;
        this.dialogPhoto = photo;
        this.users = users;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    public String getId() {
        return id;
    }

    public ArrayList<ChatUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<ChatUser> users) {
        this.users = users;
    }

    /**
     * Linear scan by id; gives null when no member matches, including when the list is empty.
     */
    public ChatUser getUser(String uid) {
        for (ChatUser user : users) {
            if (user.getId().equals(uid))
                return user;
        }
        return null;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message message) {
        this.lastMessage = message;
    }

    public HashMap<String, Object> getNewDataMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("dialogName", dialogName);
        result.put("dialogPhoto", dialogPhoto);
        result.put("poolChat", poolChat);
        // Users are keyed by id, so two ChatUsers with the same id leave only the later one in the
        // map.
        HashMap<String, HashMap<String, Object>> uMap = new HashMap<>();
        for (ChatUser user : users) {
            uMap.put(user.getId(), user.getNewDataMap());
        }
        result.put("users", uMap);
        return result;
    }

    /**
     * Messages come back ordered by creation time, oldest first.
     */
    public static Dialog fromMap(HashMap<String, Object> map) {
        ArrayList<ChatUser> users = new ArrayList<>();
        // A missing users node leaves the user list empty.
        HashMap<String, HashMap<String, Object>> uMap = (HashMap<String, HashMap<String, Object>>) map.get("users");
        if (uMap != null) {
            for (HashMap<String, Object> uData : uMap.values())
                users.add(ChatUser.fromMap(uData));
        }
        HashMap<String, Object> lastMap = (HashMap<String, Object>) map.get("lastMessage");
        // A missing lastMessage gives null, and unreadCount is always 0 when built from a map.
        Dialog dialog = new Dialog((String) map.get("id"), (String) map.get("dialogName"), (String) map.get("dialogPhoto"),
                users, lastMap != null ? Message.fromMap(lastMap) : null, 0);
        // Read through toString, so a stored Boolean true or the string "true" sets the flag;
        // anything else leaves it false.
        if (map.containsKey("poolChat"))
            dialog.poolChat = Boolean.parseBoolean(map.get("poolChat").toString());
        HashMap<String, HashMap<String, Object>> mMap = (HashMap<String, HashMap<String, Object>>) map.get("messages");
        if (mMap != null) {
            for (HashMap<String, Object> mData : mMap.values())
                dialog.messages.add(Message.fromMap(mData));
        }
        // Sorting by createdAt orders the messages oldest first. A message stored without
        // createdAt keeps the time set by the Message constructor during this parse, so it sorts
        // after every stored message.
        Collections.sort(dialog.messages, new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                return m1.getCreatedAt().compareTo(m2.getCreatedAt());
            }
        });
        return dialog;
    }
}
