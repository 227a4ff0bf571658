/*
 * Shows pools as list rows, filling each recycled pool_list_item view by hand in getView. Getting
 * a row's league, season and club, and the user's own club and uid, goes through the shared
 * BetpoolDataModel. Each row also carries a leaderboard link that opens PoolLeaderboardActivity
 * and a join button. A join checks the user's coins in the pool's club, calls dataModel.joinPool
 * and on success posts entry transactions, then updates the row on the main thread.
 */
package com.tormevan.betpool.ui.listView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.details.PoolLeaderboardActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PoolListAdapter extends ArrayAdapter<Pool> implements View.OnClickListener {

    /**
     * The list that rows show; changeData replaces it.
     */
    private ArrayList<Pool> data;
    private Activity activity;
    private int resourceId;

    public PoolListAdapter(Activity context, int rId, ArrayList<Pool> data) {
        super(context, rId, data);
        this.data = data;
        this.resourceId = rId;
        this.activity = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Pool getItem(int i) {
        return data.get(i);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = (LayoutInflater.from(activity)).inflate(R.layout.pool_list_item, null);
        }
        final BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
        // Reads the signed-in user from the data model, so a user must be loaded before any row is
        // drawn.
        final String myUid = dataModel.user.uid;
        TextView leagueTitle = convertView.findViewById(R.id.league_title);
        TextView leagueSeasonTitle = convertView.findViewById(R.id.league_season_title);
        TextView entryCoins = convertView.findViewById(R.id.entry_coins);
        TextView status = convertView.findViewById(R.id.status);
        final TextView joinNowButton = convertView.findViewById(R.id.join_now);
        TextView poolTitle = convertView.findViewById(R.id.pool_title);
        TextView numOfMatches = convertView.findViewById(R.id.matches);
        TextView numOfBets = convertView.findViewById(R.id.bets);
        TextView prizeTotal = convertView.findViewById(R.id.total_prize);
        TextView numOfPlayers = convertView.findViewById(R.id.players);
        final TextView clubCoinView = convertView.findViewById(R.id.club_coin);
        TextView clubCoinsLabel = convertView.findViewById(R.id.club_coins_label);
        RoundedImageView leagueIcon = convertView.findViewById(R.id.league_icon);

        final Pool item = data.get(position);
        // The club, league and season are looked up by id and each may be null; the code below
        // gives a fallback for every null.
        final Club poolClub = dataModel.getClub(item.clubId);
        League league = dataModel.getLeague(item.leagueId);
        Season season = dataModel.getSeason(item.seasonId);

        // Cancels a league icon load still pending from the pool this recycled row showed before.
        Picasso.with(activity).cancelRequest(leagueIcon);
        if(league != null && league.iconUri != null)
            Picasso.with(activity).load(league.iconUri).placeholder(R.drawable.challenger_league).into(leagueIcon);
        else
            leagueIcon.setImageResource(R.drawable.challenger_league);

        // The listener captures this row's pool, so each bind replaces it and the leaderboard
        // opens for the pool now shown, passing its id under the "extra" key.
        convertView.findViewById(R.id.open_leaderboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PoolLeaderboardActivity.class);
                intent.putExtra("extra", item.id);
                activity.startActivity(intent);
            }
        });

        // A league or season that is not found shows the unknown string, so a recycled row does
        // not keep another pool's title.
        if(league != null) {
            leagueTitle.setText(league.title);
        } else {
            leagueTitle.setText(R.string.unknown);
        }
        if(season != null) {
            leagueSeasonTitle.setText(season.title);
        } else {
            leagueSeasonTitle.setText(R.string.unknown);
        }
        poolTitle.setText(item.title);
        entryCoins.setText(String.valueOf(item.entryCoin));
        // 0: empty, 1: ongoing, 2: joined, 3: finished
        int poolStatus = item.getStatus();
        // A status outside the four cases leaves the text left from the recycled row.
        switch (poolStatus){
            case Pool.STATUS_EMPTY:
                status.setText(R.string.status_empty);
                break;
            case Pool.STATUS_FINISHED:
                status.setText(R.string.status_finished);
                break;
            case Pool.STATUS_JOINED:
                status.setText(R.string.status_joined);
                break;
            case Pool.STATUS_ONGOING:
                status.setText(R.string.status_ongoing);
                break;
        }

        // These counts assume the pool's matches, bets and users collections are all non-null.
        numOfMatches.setText(String.valueOf(item.matches.size()));
        numOfBets.setText(String.valueOf(item.bets.size()));
        prizeTotal.setText(String.valueOf(item.initCoin));
        numOfPlayers.setText(String.valueOf(item.users.size()));
        // In the user's own club the figure is the club's clubCoins; in any other club it is the
        // user's coins there from getClubCoins(myUid); with no club it is the invalid string.
        clubCoinView.setText(String.valueOf(poolClub == null ? activity.getString(R.string.invalid) : poolClub.id.equals(dataModel.user.clubId) ? poolClub.clubCoins : poolClub.getClubCoins(myUid)));
        // The label follows the same three cases: club_wallet, club_coins or invalid.
        clubCoinsLabel.setText(poolClub == null ? R.string.invalid : poolClub.id.equals(dataModel.user.clubId) ? R.string.club_wallet : R.string.club_coins);

        // These are the live layout params of the coin block; changing their rules moves it in the
        // row.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) convertView.findViewById(R.id.club_coin_layout).getLayoutParams();

        // The join button is hidden for finished or joined pools, and also below when the club is
        // missing or the user is not one of its players.
        joinNowButton.setVisibility(poolStatus == Pool.STATUS_FINISHED || poolStatus == Pool.STATUS_JOINED ? View.GONE : View.VISIBLE);
        if(poolClub == null || !poolClub.playerIds.contains(dataModel.user.uid)){
            joinNowButton.setVisibility(View.GONE);
        }
        // With the button gone the coin block is pinned to the row's end; the rule is removed
        // otherwise, since a recycled row may still carry it from another pool.
        if(joinNowButton.getVisibility() == View.GONE) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
        }else{
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
        }
        // Final copy so the anonymous listener below can capture the row.
        final View content = convertView;

        // This listener is also replaced on each bind, so it acts on the pool the row shows now.
        joinNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // For example, 50 coins and an entry of 20 pass the check, and joinPool is given
                // 30 as the remaining balance; 15 coins would show not_enough_coin instead.
                final int coins = dataModel.getMyClubCoins(item.clubId);
                if(coins < item.entryCoin){
                    Utils.showDialog(activity, R.string.not_enough_coin);
                }else {
                    final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.ProgressStyle);
                    Utils.showProgressDialog(progressDialog);
                    // The progress dialog stays up until joinPool reports success or failure.
                    dataModel.joinPool(item, poolClub, coins - item.entryCoin, new FirebaseDatabaseListener() {
                        @Override
                        public void onSuccess() {
                            // Two entry transactions are posted for the same pool, user and
                            // amount; the second also passes the owner of the pool's club.
                            BetpoolDataModel.getInstance().postTransaction(null, Transaction.getPoolEntryTransaction(item.id,  dataModel.user.uid, item.entryCoin), null);
                            BetpoolDataModel.getInstance().postTransaction(null, Transaction.getPoolEntryTransaction(item.id, dataModel.user.uid, item.entryCoin), dataModel.getClub(item.clubId).owner, null);
                            // The row update is posted to the button, so it runs on the main
                            // thread whatever thread calls onSuccess.
                            joinNowButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.hideProgressDialog(progressDialog);
                                    // The status is read again after the join, so the button and
                                    // the coin block follow the pool's new state; unlike the bind
                                    // above, club membership is not checked again here.
                                    int itemStatus = item.getStatus();
                                    // Same three-way coin figure as at bind time, redrawn so the
                                    // balance after the join is shown.
                                    clubCoinView.setText(String.valueOf(poolClub != null ? (poolClub.id.equals(dataModel.user.clubId) ? poolClub.clubCoins : poolClub.getClubCoins(myUid)) : activity.getString(R.string.invalid)));
                                    joinNowButton.setVisibility(itemStatus == Pool.STATUS_FINISHED || itemStatus == Pool.STATUS_JOINED ? View.GONE : View.VISIBLE);

                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.findViewById(R.id.club_coin_layout).getLayoutParams();
                                    if(itemStatus == Pool.STATUS_FINISHED || itemStatus == Pool.STATUS_JOINED){
                                        params.addRule(RelativeLayout.ALIGN_PARENT_END);
                                    }else{
                                        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(DatabaseError databaseError) {
                            // On failure only the dialog is hidden; no message is shown and the
                            // row is left as it was.
                            joinNowButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.hideProgressDialog(progressDialog);
                                }
                            });
                        }
                    });
                }
            }
        });

        return convertView;
    }

    /**
     * Swaps the list that getCount, getItem and getView read, and redraws.
     */
    public void changeData(ArrayList<Pool> data){
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }
}
