/*
 * Renders pending join requests for a club, one row per requesting user with an accept and a
 * decline action. Accepting first checks that the club's player list is below its maximum. Both
 * actions show progress, call BetpoolDataModel with a FirebaseDatabaseListener, and on success ask
 * a ClubMembersActivity host to reload, or otherwise just hide progress. Progress goes to the
 * host's indicator when it is a ClubMembersActivity, else to a ProgressDialog stored in a field.
 */
package com.tormevan.betpool.ui.listView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.details.ClubMembersActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ClubMemberRequestAdapter extends ArrayAdapter<User>
        implements View.OnClickListener {

    /**
     * Read by getCount, getItem and getView; changeData replaces it, while the superclass keeps
     * the constructor's list.
     */
    private ArrayList<User> data;
    private Context mContext;
    private int resourceId;
    private Activity activity;
    private Club myClub;

    /**
     * Only used when the host is not a ClubMembersActivity; holds the most recently shown dialog.
     */
    private ProgressDialog progressDialog;

    public ClubMemberRequestAdapter(Activity context, Club myClub, int layoutId, ArrayList<User> listItems) {
        super(context, layoutId, listItems);
        data = listItems;
        mContext = context;
        resourceId = layoutId;
        activity = context;
        this.myClub = myClub;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public User getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Inflated only when no recycled row is given; name, listeners and image are set on
            // every call so a reused row shows the current user.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.member_request_list_item, null);
        }

        String uid = BetpoolDataModel.getInstance().user.uid;

        TextView nameText = (TextView) convertView.findViewById(R.id.player_name);
        LinearLayout acceptButton = (LinearLayout) convertView.findViewById(R.id.accept_button);
        LinearLayout declineButton = (LinearLayout) convertView.findViewById(R.id.decline_button);
        RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.player_icon);

        final User item = data.get(position);

        nameText.setText(item.username);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capacity is checked before any model call. With maxPlayers 8 and 8 entries in
                // playerIds the request is refused with a message naming the club; at 7 entries it
                // proceeds.
                if(myClub.playerIds.size() < myClub.maxPlayers) {
                    showProgressDialog();
                    BetpoolDataModel.getInstance().acceptClubUser(ClubMemberRequestAdapter.this.activity, myClub, item.uid, new FirebaseDatabaseListener() {
                        @Override
                        public void onSuccess() {
                            // On success a ClubMembersActivity host reloads and progress is not
                            // hidden here; other hosts only get the dialog hidden.
                            if(ClubMemberRequestAdapter.this.activity instanceof ClubMembersActivity)
                                ((ClubMembersActivity) ClubMemberRequestAdapter.this.activity).loadContents(false);
                            else
                                hideProgressDialog();
                        }

                        @Override
                        public void onFailure(DatabaseError error) {
                            // Failure clears progress only; the request row stays as it was and no
                            // message is shown.
                            hideProgressDialog();
                        }
                    });
                } else {
                    Utils.showDialog(mContext, String.format(mContext.getString(R.string.notification_club_max_reached), myClub.title));
                }
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining has neither a capacity check nor a confirmation dialog; it goes
                // straight to the model call.
                showProgressDialog();
                BetpoolDataModel.getInstance().declineClubUser(ClubMemberRequestAdapter.this.activity, myClub, item.uid, new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        if(ClubMemberRequestAdapter.this.activity instanceof ClubMembersActivity)
                            ((ClubMembersActivity) ClubMemberRequestAdapter.this.activity).loadContents(false);
                        else
                            hideProgressDialog();
                    }

                    @Override
                    public void onFailure(DatabaseError error) {
                        hideProgressDialog();
                    }
                });
            }
        });

        // The default image is set explicitly, and a pending load cancelled, so a recycled row does
        // not keep or later receive another user's photo.
        Picasso.with(mContext).cancelRequest(imageView);
        if(item.photoUri != null)
            Picasso.with(mContext)
                    .load(item.photoUri)
                    .placeholder(R.drawable.player_photo_default)
                    .into(imageView);
        else
            imageView.setImageResource(R.drawable.player_photo_default);

        return convertView;
    }

    /**
     * Swaps the list used by the overridden getters and redraws; the caller's reference is kept as
     * given.
     */
    public void changeData(ArrayList<User> list) {
        data = list;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * On a ClubMembersActivity this delegates to its showProgress; otherwise it creates a
     * ProgressDialog on the UI thread and keeps it in progressDialog.
     */
    private void showProgressDialog() {
        if(activity instanceof ClubMembersActivity)
            ((ClubMembersActivity) activity).showProgress();
        else
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(mContext, R.style.ProgressStyle);
                    Utils.showProgressDialog(progressDialog);
                }
            });
    }

    /**
     * Pairs with showProgressDialog: either the host hides its own indicator, or the stored dialog
     * is closed on the UI thread.
     */
    private void hideProgressDialog() {
        if(activity instanceof ClubMembersActivity)
            ((ClubMembersActivity) activity).hideProgress();
        else
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.hideProgressDialog(progressDialog);
                }
            });
    }
}
