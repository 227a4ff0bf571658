// A small replacement for the ChatKit library, written for this project: custom holders for message rows.
package com.stfalcon.chatkit.messages;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.MessageContentType;

public class MessageHolders {
    Class<? extends IncomingImageMessageViewHolder> incomingImageHolder;
    int incomingImageLayout;

    public MessageHolders setIncomingImageConfig(Class<? extends IncomingImageMessageViewHolder> holder, int layout) {
        incomingImageHolder = holder;
        incomingImageLayout = layout;
        return this;
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image>
            extends RecyclerView.ViewHolder {
        ImageLoader imageLoader;

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView);
        }

        // Loads the picture into the row's view with id "image", when the layout has one.
        public void onBind(MESSAGE message) {
            int id = itemView.getResources().getIdentifier("image", "id", itemView.getContext().getPackageName());
            ImageView image = id == 0 ? null : itemView.findViewById(id);
            if (image != null && imageLoader != null) imageLoader.loadImage(image, message.getImageUrl(), null);
        }
    }
}
