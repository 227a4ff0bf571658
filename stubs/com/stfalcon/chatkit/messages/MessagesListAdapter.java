// A small replacement for the ChatKit library, written for this project: rows of messages, newest first.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps messages in a list whose index 0 is the newest, which MessagesList's reversed layout shows
 * at the bottom; rows are built in code, with outgoing messages (user id equal to senderId)
 * aligned right in blue and all others aligned left in grey.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String senderId;
    private final ImageLoader imageLoader;
    private final MessageHolders holders;
    private final List<MESSAGE> items = new ArrayList<>();
    private RecyclerView list;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    private boolean outgoing(MESSAGE message) {
        return message.getUser() != null && senderId != null && senderId.equals(message.getUser().getId());
    }

    // 1: an incoming picture shown by the configured custom holder; 0: the plain row.
    @Override
    public int getItemViewType(int position) {
        MESSAGE message = items.get(position);
        boolean image = message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null;
        return holders.incomingImageHolder != null && image && !outgoing(message) ? 1 : 0;
    }

    /**
     * Inserts at index 0 only; unlike ChatKit, no date header row is added when the day changes.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && list != null) list.scrollToPosition(0);
    }

    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> added = new ArrayList<>(messages);
        if (reverse) Collections.reverse(added);
        int start = items.size();
        items.addAll(added);
        notifyItemRangeInserted(start, added.size());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        list = recyclerView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0)
            return new Row(parent.getContext());
        View view = LayoutInflater.from(parent.getContext()).inflate(holders.incomingImageLayout, parent, false);
        try {
            // Only a (View, Object) constructor is looked up, and it is given a null payload; a
            // holder class without one fails with IllegalStateException.
            MessageHolders.IncomingImageMessageViewHolder holder = holders.incomingImageHolder.getConstructor(View.class, Object.class).newInstance(view, null);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MESSAGE message = items.get(position);
        if (holder instanceof MessageHolders.IncomingImageMessageViewHolder) {
            ((MessageHolders.IncomingImageMessageViewHolder) holder).onBind((MessageContentType.Image) message);
            return;
        }
        Row row = (Row) holder;
        boolean outgoing = outgoing(message);
        row.bubble.setBackgroundColor(outgoing ? 0xFFCCE5FF : 0xFFEEEEEE);
        ((LinearLayout) row.itemView).setGravity(outgoing ? Gravity.END : Gravity.START);
        row.name.setText(message.getUser() == null ? null : message.getUser().getName());
        row.text.setText(message.getText());
        String url = message instanceof MessageContentType.Image ? ((MessageContentType.Image) message).getImageUrl() : null;
        row.image.setVisibility(url != null && imageLoader != null ? View.VISIBLE : View.GONE);
        if (url != null && imageLoader != null) imageLoader.loadImage(row.image, url, null);
    }

    static class Row extends RecyclerView.ViewHolder {
        final LinearLayout bubble;
        final TextView name, text;
        final ImageView image;

        Row(Context context) {
            super(new LinearLayout(context));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            itemView.setPadding(pad, pad / 2, pad, pad / 2);
            bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(pad, pad / 2, pad, pad / 2);
            name = new TextView(context);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setTextColor(Color.DKGRAY);
            text = new TextView(context);
            text.setTextColor(Color.BLACK);
            image = new ImageView(context);
            bubble.addView(name);
            bubble.addView(text);
            bubble.addView(image, new LinearLayout.LayoutParams(pad * 20, pad * 20));
            ((LinearLayout) itemView).addView(bubble);
        }
    }
}
