// A small replacement for the ChatKit library, written for this project: base holders for custom message rows.
package com.stfalcon.chatkit.messages;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.MessageContentType;

public class MessageHolders {

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends RecyclerView.ViewHolder {

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView);
        }

        public void onBind(MESSAGE message) {
        }
    }
}
