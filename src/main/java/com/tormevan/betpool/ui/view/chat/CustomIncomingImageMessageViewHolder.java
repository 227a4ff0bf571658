/*
 * Chat list holder for incoming image messages that, besides the standard image binding, colours a
 * small indicator view by whether the sender is online.
 */
package com.tormevan.betpool.ui.view.chat;

import android.view.View;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.chat.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingImageMessageViewHolder
        extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    private View onlineIndicator;

    @Override
    public void onBind(Message message) {
        super.onBind(message);

        // The view is reused across messages, so both branches set a background to replace the
        // previous binding's state.
        if(message.getUser().isOnline()) {
            onlineIndicator.setBackgroundResource(R.drawable.shape_bubble_online);
        } else {
            onlineIndicator.setBackgroundResource(R.drawable.shape_bubble_offline);
        }
    }

    public CustomIncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
    }
}
