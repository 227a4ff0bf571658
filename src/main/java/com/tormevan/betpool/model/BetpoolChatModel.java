/*
 * Keeps an in-memory copy of the Firebase "chat" tree and performs chat writes for the signed-in
 * user. loadDialogs reads every dialog once, keeps those that contain the user as their own list,
 * and recomputes the unread count. The lookup methods search those cached lists, so a load must
 * finish before they are used. Starting a dialog writes it and then reloads everything before
 * calling back, while sending a message writes both the message and the dialog's lastMessage.
 * listenDialogMessages watches lastMessage and appends new messages to a Dialog until
 * clearDialogListener detaches it.
 */
package com.tormevan.betpool.model;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.tormevan.betpool.data.chat.ChatUser;
import com.tormevan.betpool.data.chat.Dialog;
import com.tormevan.betpool.data.chat.Message;
import com.tormevan.betpool.data.main.User;

import java.util.ArrayList;
import java.util.HashMap;

public class BetpoolChatModel {

    private BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
    private TormevanNotificationModel notificationModel = TormevanNotificationModel.getInstance();
    /**
     * This is captured once when the instance is built, so a change of signed-in user needs
     * clearInstance before the next getInstance. dataModel.user must already be set at that point.
     */
    private String my_id = dataModel.user.uid;
    /**
     * Both lists stay null until the first loadDialogs, so dialogExists, getDialog and
     * getDialogWithUser throw if they are called earlier.
     */
    private ArrayList<Dialog> allDialogs;
    private ArrayList<Dialog> myDialogs;
    /**
     * Counts messages sent by someone else after the user's stored read timestamp, summed over
     * myDialogs. Each loadDialogs recomputes it.
     */
    public int totalUnread;

    public ArrayList<Dialog> getMyDialogs() {
        return myDialogs;
    }

    public ArrayList<Dialog> getAllDialogs() {
        return allDialogs;
    }

    private static BetpoolChatModel sInstance;
    public static BetpoolChatModel getInstance(){
        if(sInstance == null){
            sInstance = new BetpoolChatModel();
        }
        return sInstance;
    }
    public static void clearInstance(){ sInstance = null; }

    public boolean dialogExists(String dialogId){
        for(Dialog dialog: allDialogs){
            if(dialogId.equals(dialog.getId()))
                return true;
        }
        return false;
    }

    public Dialog getDialog(String dialogId){
        for(Dialog dialog: allDialogs){
            if(dialogId.equals(dialog.getId()))
                return dialog;
        }
        return null;
    }

    /**
     * Only two-member dialogs count, so this finds the one-to-one chat with userId. Group chats
     * that include the user are skipped, and the first match in myDialogs wins.
     */
    public Dialog getDialogWithUser(String userId){
        for(Dialog dialog: myDialogs){
            if(dialog.getUsers().size() == 2)
            if(dialog.getUser(userId) != null)
                return dialog;
        }
        return null;
    }

    /**
     * If the dialog is in the cache, only the user's timestamp is set to server time. Otherwise
     * the whole user entry is written from the data model, and nothing happens when that user is
     * not known locally.
     */
    public void updateTimestamp(String dialogId, String uid){
        if(this.getDialog(dialogId) != null) {
            FirebaseDatabase.getInstance().getReference("chat").child(dialogId).child("users").child(uid).child("timestamp").setValue(ServerValue.TIMESTAMP);
        }
        else{
            if(BetpoolDataModel.getInstance().getUser(uid) != null) {
                ChatUser user = ChatUser.fromUser(BetpoolDataModel.getInstance().getUser(uid));
                FirebaseDatabase.getInstance().getReference("chat").child(dialogId).child("users").child(uid).setValue(user.getNewDataMap());
            }
        }
    }

    private void loadTotalUnread(){
        totalUnread = 0;
        if(myDialogs != null){
            for(Dialog dialog: myDialogs){
                ChatUser curUser = dialog.getUser(dataModel.user.uid);
                ArrayList<Message> messages = dialog.getMessages();
                for(Message message: messages){
                    if(curUser != null){
                        // For example, take a stored timestamp of 1000 and messages at 900 and
                        // 1200 from another user and at 1500 from this user. The count is 1,
                        // because 900 is older and the 1500 message is the user's own.
                        if(curUser.getTimestamp() < message.getCreatedAt().getTime() && !dataModel.user.uid.equals(message.getUser().getId()))
                            totalUnread++;
                    }
                }
            }
        }
    }

    // functions for chat
    public void loadDialogs(final FirebaseDatabaseListener listener){
        // The lists are replaced before the read returns, so callers see empty lists until
        // onDataChange fills them.
        allDialogs = new ArrayList<>();
        myDialogs = new ArrayList<>();
        DatabaseReference chatRef = FirebaseDatabase.getInstance().getReference("chat");
        chatRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty "chat" node gives null here, which leaves both lists empty and the
                // count at zero.
                HashMap<String, HashMap> fetchedDialogMap = (HashMap<String, HashMap>) dataSnapshot.getValue();
                if(fetchedDialogMap != null) {
                    for (HashMap i : fetchedDialogMap.values()) {
                        Dialog dialog = Dialog.fromMap(i);
                        allDialogs.add(dialog);
                        if(ChatUser.hasUser(dialog.getUsers(), my_id))
                            myDialogs.add(dialog);
                    }
                }
                // This runs after the lists are filled because the count is read from myDialogs.
                loadTotalUnread();
                listener.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onFailure(databaseError);
            }
        });
    }
    /**
     * Puts the current user first, then each id known to the data model except the current user.
     * Unknown ids are dropped and repeated ids are not merged. The dialog is returned before the
     * write finishes. The listener hears back only after the write and a full loadDialogs, and
     * gets onFailure(null) when the write itself fails.
     */
    public Dialog startDialog(ArrayList<String> ids, final BetpoolChatModelListener listener){
        ChatUser me = ChatUser.fromUser(dataModel.user);
        ArrayList<ChatUser> users = new ArrayList<>();
        users.add(me);

        for (String id : ids) {
            User user = dataModel.getUser(id);
            if(user != null)
                if(!user.uid.equals(dataModel.user.uid))
                    users.add(ChatUser.fromUser(user));
        }
        
        // push() creates the new key on the client, so the key is available before anything is
        // written.
        String key = FirebaseDatabase.getInstance().getReference("chat").push().getKey();
        final Dialog dialog = new Dialog(key, null, null, users,null,0);
        FirebaseDatabase.getInstance().getReference("chat").child(key).setValue(dialog.getNewDataMap()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()){
                    BetpoolChatModel.this.loadDialogs(new FirebaseDatabaseListener() {
                        @Override
                        public void onSuccess() {
                            listener.onSuccess();
                        }

                        @Override
                        public void onFailure(DatabaseError databaseError) {
                            listener.onFailure(databaseError);
                        }
                    });
                } else{
                    listener.onFailure(null);
                }
            }
        });
        return dialog;
    }

    /**
     * Works like startDialog, but the dialog is stored under the caller's key and flagged as a
     * pool chat. setValue replaces whatever was already stored at that key.
     */
    public Dialog startPoolDialog(String key , ArrayList<String> ids, final BetpoolChatModelListener listener){
        ChatUser me = ChatUser.fromUser(dataModel.user);
        ArrayList<ChatUser> users = new ArrayList<>();
        users.add(me);

        for (String id : ids) {
            User user = dataModel.getUser(id);
            if(user != null)
                if(!user.uid.equals(dataModel.user.uid))
                    users.add(ChatUser.fromUser(user));
        }

        final Dialog dialog = new Dialog(key, null, null, users,null,0);
        dialog.poolChat = true;
        FirebaseDatabase.getInstance().getReference("chat").child(key).setValue(dialog.getNewDataMap()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()){
                    BetpoolChatModel.this.loadDialogs(new FirebaseDatabaseListener() {
                        @Override
                        public void onSuccess() {
                            listener.onSuccess();
                        }

                        @Override
                        public void onFailure(DatabaseError databaseError) {
                            listener.onFailure(databaseError);
                        }
                    });
                } else{
                    listener.onFailure(null);
                }
            }
        });
        return dialog;
    }

    /**
     * The message and lastMessage are written as two separate writes, and neither is awaited. The
     * message is not added to the dialog's messages here; a listener from listenDialogMessages
     * appends it when lastMessage changes. Every other member is passed to the notification model.
     */
    public void sendMessage(Context context, Dialog dialog, String text){
        ChatUser me = ChatUser.fromUser(dataModel.user);
        String key = FirebaseDatabase.getInstance().getReference("chat").child(dialog.getId()).child("messages").push().getKey();
        Message message = new Message(key, me,text);
        // Sending Message
        FirebaseDatabase.getInstance().getReference("chat").child(dialog.getId()).child("messages").child(key).setValue(message.getNewDataMap());
        FirebaseDatabase.getInstance().getReference("chat").child(dialog.getId()).child("lastMessage").setValue(message.getNewDataMap());
        dialog.setLastMessage(message);
        for(ChatUser user: dialog.getUsers()){
            if(!user.getId().equals(me.getId())){
                notificationModel.sendChatNotification(context, user.getId(), dialog.getId(), text);
            }
        }
    }

    /**
     * Copies the fresh data into the given Dialog object instead of replacing it, so references
     * held elsewhere see the update. The cached lists and totalUnread are not recomputed.
     */
    public void reloadDialog(final Dialog dialog, final FirebaseDatabaseListener listener){
        FirebaseDatabase.getInstance().getReference("chat").child(dialog.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap fetchedDialogMap = (HashMap)dataSnapshot.getValue();
                Dialog newDialog = Dialog.fromMap(fetchedDialogMap);
                dialog.dialogName = newDialog.dialogName;
                dialog.dialogPhoto = newDialog.dialogPhoto;
                dialog.setUsers(newDialog.getUsers());
                dialog.setLastMessage(newDialog.getLastMessage());
                dialog.setMessages(newDialog.getMessages());
                listener.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onFailure(databaseError);
            }
        });
    }

    /**
     * This listener stays attached until clearDialogListener and also fires once straight away with
     * the current lastMessage. Each event appends that message to the dialog's messages unless it
     * is already their last one.
     */
    public ValueEventListener listenDialogMessages(final Dialog dialog, final FirebaseDatabaseListener listener){
        // The returned listener is the handle that clearDialogListener needs to detach it.
        return FirebaseDatabase.getInstance().getReference("chat").child(dialog.getId()).child("lastMessage").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap messageMap = (HashMap)dataSnapshot.getValue();
                Message message = Message.fromMap(messageMap);
                dialog.setLastMessage(message);
                ArrayList<Message> messages = dialog.getMessages();
                // Duplicates are checked only against the last stored message. With messages [a,
                // b], an event carrying b adds nothing, and one carrying c adds c.
                if (message != null && (messages.isEmpty() || !messages.get(messages.size() - 1).getId().equals(message.getId())))
                    messages.add(message);
                listener.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onFailure(databaseError);
            }
        });
    }

    /**
     * Needs the same dialog and the listener object returned by listenDialogMessages, since
     * removal matches that listener on that dialog's lastMessage path.
     */
    public void clearDialogListener(Dialog dialog, ValueEventListener listener){
        FirebaseDatabase.getInstance().getReference("chat").child(dialog.getId()).child("lastMessage").removeEventListener(listener);
    }
}
