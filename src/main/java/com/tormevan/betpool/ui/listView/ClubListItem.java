/*
 * Shows one club in a list row: title, points, owner, players against the limit, live pool count
 * and coins, plus a join button for the signed-in user. bindView keeps the club, looks up the
 * child views, fills them through updateDetails and wires the join button. After a join request
 * completes, hideProgressDialog reruns updateDetails on the UI thread so the row shows the new
 * state.
 */
package com.tormevan.betpool.ui.listView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.squareup.picasso.Picasso;

public class ClubListItem extends RelativeLayout {

    private Context mContext;
    private TextView teamTitle;
    private TextView teamPlayers;
    private TextView teamOwner;
    private TextView teamPoints;
    private TextView match_count;
    private TextView club_coins;
    private TextView join_label;
    private LinearLayout currentTeamBadge;
    private RelativeLayout joinBtn;
    private ProgressDialog progressDialog;

    /**
     * The last bound club, read by the join handler and by the redraw after a join request.
     */
    private Club data = null;
    private RoundedImageView squadIcon;

    public ClubListItem(Context context) {
        super(context);
        this.mContext = context;
    }

    public ClubListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public ClubListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    /**
     * Runs on every bindView, before updateDetails touches these views.
     */
    private void initView() {

        teamTitle = findViewById(R.id.team_title);
        currentTeamBadge = findViewById(R.id.current_squad_badge);
        teamPoints = findViewById(R.id.team_points);
        teamPlayers = findViewById(R.id.team_players);
        teamOwner = findViewById(R.id.team_owner);
        match_count = findViewById(R.id.match_count);
        club_coins = findViewById(R.id.club_coins);
        joinBtn = findViewById(R.id.join_team);
        join_label = findViewById(R.id.join_label);
        squadIcon = findViewById(R.id.squad_icon);

    }

    public void bindView(final Club item, final Activity activity) {

        this.data = item;

        final BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
        initView();

        // The uid is captured at bind time and used by the handler when it runs later.
        final String my_uid=dataModel.user.uid;
        updateDetails(item);
        joinBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap does nothing while the user has a pending request. A full club, for
                // example 10 of 10 players, shows a notice with the club's title instead of
                // sending a request.
                if(!item.pendingIds.contains(my_uid)) {
                    if (data.playerIds.size() < data.maxPlayers) {
                        showProgressDialog();
                        // The spinner is hidden on success and on failure, and either way that
                        // triggers the row redraw.
                        dataModel.joinClub(activity, item, new FirebaseDatabaseListener() {
                            @Override
                            public void onSuccess() {
                                hideProgressDialog();
                            }

                            @Override
                            public void onFailure(DatabaseError error) {
                                hideProgressDialog();
                            }
                        });
                    } else {
                        Utils.showDialog(mContext, String.format(mContext.getString(R.string.notification_club_max_reached), data.title));
                    }
                }

            }
        });
    }

    private void updateDetails(Club item) {

        final BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
        String my_uid=dataModel.user.uid;
        teamTitle.setText(item.title);
        teamPoints.setText(String.valueOf(item.points));
        teamOwner.setText(item.getOwnerName(getContext()));
        match_count.setText(String.valueOf(dataModel.getClubLivePoolCount(item)));
        club_coins.setText(String.valueOf(item.clubCoins));
        // Membership sets three things here and below: the badge, the selected background, and
        // hiding the join button.
        currentTeamBadge.setVisibility(item.playerIds.contains(my_uid) ? VISIBLE: GONE);
        // Players over the limit, for example 7/10.
        teamPlayers.setText(item.playerIds.size() + "/" + item.maxPlayers);
        View rootLayout=findViewById(R.id.layout);
        rootLayout.setBackgroundResource(item.playerIds.contains(my_uid) ? R.drawable.team_item_bg_selected:R.drawable.team_item_bg);
        this.joinBtn.setVisibility(item.playerIds.contains(my_uid)? GONE:VISIBLE);
        // Label priority: a pending request first, then join while below the limit, otherwise
        // full. For 10 of 10 players with no request, the label reads club full.
        this.join_label.setText(item.pendingIds.contains(my_uid)? R.string.join_requested:(data.playerIds.size() < data.maxPlayers?R.string.join_club: R.string.club_full));
        // Clearing a pending Picasso load before setting the default keeps a recycled row from
        // showing another club's icon.
        if (item.iconUri != null) {
            Picasso.with(mContext)
                    .load(item.iconUri)
                    .placeholder(R.drawable.club_icon_default)
                    .into(squadIcon);
        } else {
            Picasso.with(mContext).cancelRequest(squadIcon);
            squadIcon.setImageResource(R.drawable.club_icon_default);
        }
    }
    private void showProgressDialog() {
        post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(mContext, R.style.ProgressStyle);
                Utils.showProgressDialog(progressDialog);
            }
        });
    }
    /**
     * Runs on the UI thread after the join call returns; it redraws from the stored club before
     * closing the dialog.
     */
    private void hideProgressDialog() {
        post(new Runnable() {
            @Override
            public void run() {
                updateDetails(data);
                Utils.hideProgressDialog(progressDialog);
            }
        });
    }
}
