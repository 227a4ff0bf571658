/*
 * Shows a pool's chat inside the pool details screen and switches to the other tabs. The pool id
 * comes from the hosting activity's intent. The adapter is keyed by the current uid, so the user's
 * own messages show as outgoing. If the dialog does not exist yet, it is created with a progress
 * dialog showing. Opening the dialog reloads it, shows its history, then listens for new last
 * messages and marks the chat read each time. That listener is removed when the view is destroyed,
 * and a tab switch replaces this fragment with a new instance.
 */
package com.tormevan.betpool.ui.fragment.details;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.chat.Dialog;
import com.tormevan.betpool.data.chat.Message;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolChatModel;
import com.tormevan.betpool.model.BetpoolChatModelListener;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.view.chat.CustomIncomingImageMessageViewHolder;

/**
 * Second tab of the pool details screen: the pool's chat, whose dialog id is the pool id. The
 * dialog is created with the pool's members the first time the chat is opened.
 */
public class PoolChatFragment extends Fragment {
    private BetpoolDataModel dataModel;
    private BetpoolChatModel chatModel;
    private Pool myPool;
    /**
     * Stays null until openDialog runs, and onSubmit refuses to send while it is null.
     */
    private Dialog dialog;
    private MessagesListAdapter<Message> adapter;
    /**
     * Id of the newest message already in the adapter, used to drop repeated listener events.
     */
    private String lastShownId;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroyView can detach exactly this listener from the dialog.
     */
    private ValueEventListener messagesListener;

    TabLayout topLayout;
    /**
     * Maps tab positions 0, 1 and 2 to details, chat and matches. Each selection builds a new
     * fragment, and the host activity must be PoolDetailsActivity for the cast to hold.
     */
    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Fragment fragment = null;
            switch (tab.getPosition()) {
                case 0:
                    fragment = new PoolDetailsFragment();
                    break;
                case 1:
                    fragment = new PoolChatFragment();
                    break;
                case 2:
                    fragment = new PoolMatchesFragment();
                    break;
            }
            ((PoolDetailsActivity) getActivity()).replaceFragment(fragment);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pool_chat, null);

        dataModel = BetpoolDataModel.getInstance();
        chatModel = BetpoolChatModel.getInstance();
        // The pool is looked up by the id the hosting activity received under "extra".
        myPool = dataModel.getPool(getActivity().getIntent().getStringExtra("extra"));

        topLayout = rootView.findViewById(R.id.tab_navigation);
        // Selected before the listener is attached, so this fragment does not replace itself.
        topLayout.getTabAt(1).select();
        topLayout.addOnTabSelectedListener(topListener);

        MessageHolders holders = new MessageHolders()
                .setIncomingImageConfig(CustomIncomingImageMessageViewHolder.class, R.layout.item_custom_incoming_image_message);
        // The current uid is the sender id chatkit compares against, so the user's own messages
        // render as outgoing.
        adapter = new MessagesListAdapter<>(dataModel.user.uid, holders, new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                Picasso.with(imageView.getContext()).load(url).into(imageView);
            }
        });
        ((MessagesList) rootView.findViewById(R.id.messagesList)).setAdapter(adapter);

        ((MessageInput) rootView.findViewById(R.id.input)).setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                // Returning false tells chatkit the input was not accepted, so the typed text
                // stays in the box.
                if (dialog == null)
                    return false;
                chatModel.sendMessage(getActivity(), dialog, input.toString());
                return true;
            }
        });

        // The pool id doubles as the dialog id.
        if (chatModel.dialogExists(myPool.id)) {
            openDialog();
        } else {
            progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
            Utils.showProgressDialog(progressDialog);
            // The pool's user list becomes the dialog's members. Only the no-argument onSuccess is
            // used by this call; the other overloads do nothing here.
            chatModel.startPoolDialog(myPool.id, myPool.users, new BetpoolChatModelListener() {
                @Override
                public void onSuccess() {
                    Utils.hideProgressDialog(progressDialog);
                    openDialog();
                }

                @Override
                public void onSuccess(String key) {
                }

                @Override
                public void onSuccess(long timestamp) {
                }

                @Override
                public void onFailure(DatabaseError error) {
                    Utils.hideProgressDialog(progressDialog);
                    // On failure, dialog stays null, so the input keeps refusing messages until
                    // the screen is opened again.
                    Utils.showDialog(getActivity(), R.string.network_error);
                }
            });
        }
        return rootView;
    }

    /**
     * Reloads the dialog, shows its messages, newest at the bottom, then adds each new last
     * message. The first event repeats the newest stored message, so a message shown is skipped.
     */
    private void openDialog() {
        dialog = chatModel.getDialog(myPool.id);
        // The dialog is reloaded before display so the history and the member list used by
        // markRead are current.
        chatModel.reloadDialog(dialog, new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                markRead();
                // The whole stored history is added at once with reverse set to true.
                adapter.addToEnd(dialog.getMessages(), true);
                if (!dialog.getMessages().isEmpty())
                    lastShownId = dialog.getMessages().get(dialog.getMessages().size() - 1).getId();
                // Listening starts only after lastShownId is set, so the skip in listenMessages
                // works from the first event.
                listenMessages();
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
            }
        });
    }

    private void listenMessages() {
        messagesListener = chatModel.listenDialogMessages(dialog, new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                Message message = dialog.getLastMessage();
                // Nothing is added when the dialog has no messages yet, or when the reported
                // message is the one already shown.
                if (message == null || message.getId().equals(lastShownId))
                    return;
                lastShownId = message.getId();
                // addToStart puts the message at chatkit's newest position and scrolls to it.
                adapter.addToStart(message, true);
                markRead();
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is set only after a successful reload; if the chat never opened, there is
        // nothing to detach.
        if (messagesListener != null)
            chatModel.clearDialogListener(dialog, messagesListener);
    }

    // Only a member of the dialog has an entry whose read time can be set.
    private void markRead() {
        // Uses the signed-in user's uid from the data model.
        if (dialog.getUser(dataModel.user.uid) != null)
            chatModel.updateTimestamp(dialog.getId(), dataModel.user.uid);
    }
}
