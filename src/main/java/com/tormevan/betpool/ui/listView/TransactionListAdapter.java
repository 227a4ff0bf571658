/*
 * Renders a history of coin and ticket movements as list rows. getView picks a branch from the
 * transaction's source and destination types (store, user, club, bet, pool) and resolves the ids
 * it carries through the BetpoolDataModel singleton into usernames and club, pool, season and team
 * titles. It fills a localized format string with them, and any lookup that returns null shows the
 * unknown string instead. Each branch then sets a signed, colored amount, the timestamp and an
 * icon; changeData swaps the list and triggers a redraw.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Bet;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.main.Team;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.ArrayList;

public class TransactionListAdapter extends ArrayAdapter<Transaction> {
    private Context mContext;
    /**
     * Backing list for getCount, getItem and getView, replaced wholesale by changeData.
     */
    private ArrayList<Transaction> transactions;

    public TransactionListAdapter(Context context, int resource, ArrayList<Transaction> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.transactions = objects;
    }

    public void changeData(ArrayList<Transaction> objects) {
        this.transactions = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Transaction getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the ListView offers no recycled row. Every branch below sets all five
        // views, so no text, color or icon from a previous transaction stays on a reused row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.transaction_list_item, null);
        }
        TextView titleText = convertView.findViewById(R.id.title);

        TextView subtitleText = convertView.findViewById(R.id.subtitle);

        TextView pointsText = convertView.findViewById(R.id.points);

        TextView dateText = convertView.findViewById(R.id.date);

        RoundedImageView coinIcon = convertView.findViewById(R.id.coin_icon);

        // Source of cached users, clubs, bets, teams, seasons and pools for the lookups, and of
        // dataModel.user, whose clubId decides the sign of club exchanges.
        BetpoolDataModel dataModel = BetpoolDataModel.getInstance();

        Transaction trans = getItem(position);

        // Store purchase credited to a user: the subtitle gets the buyer's name, the amount and
        // trans.priceInCAD, and the amount shows as incoming with a plus sign in white.
        if (trans != null && trans.from.equals(Transaction.TYPE_STORE) && trans.to.equals(Transaction.TYPE_USER)) {
            User user = dataModel.getUser(trans.toId);
            titleText.setText(R.string.transaction_store_title);
            // Format arguments go in the order username, amount, price, so the string resource
            // must expect that same order and those types.
            subtitleText.setText(String.format(mContext.getString(R.string.transaction_store_subtitle), (user != null) ? user.username : mContext.getString(R.string.unknown), trans.amount, trans.priceInCAD));
            pointsText.setText("+ " + trans.amount);
            pointsText.setTextColor(mContext.getResources().getColor(R.color.white));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.coin_single_icon);
        } else if (trans != null && trans.from.equals(Transaction.TYPE_STORE) && trans.to.equals(Transaction.TYPE_CLUB)) {
            Club club = dataModel.getClub(trans.toId);
            User user = dataModel.getUser((club != null) ? club.owner : null);
            titleText.setText(R.string.transaction_store_club_title);
            subtitleText.setText(String.format(mContext.getString(R.string.transaction_store_club_subtitle), (user != null) ? user.username : mContext.getString(R.string.unknown), trans.amount, trans.priceInCAD, ((club != null) ? club.title : mContext.getString(R.string.unknown))));
            pointsText.setText("+ " + trans.amount);
            pointsText.setTextColor(mContext.getResources().getColor(R.color.white));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.tickets_color_icon);
        } else if (trans != null && trans.from.equals(Transaction.TYPE_USER) && trans.to.equals(Transaction.TYPE_BET) && Transaction.NOTE_BET_RETRY.equals(trans.note)) {
            titleText.setText(R.string.transaction_bet_retry_title);

            User user = dataModel.getUser(trans.fromId);
            Bet bet = dataModel.getBet(trans.toId);
            // Without the bet there is no season, teams or match start to describe, so the whole
            // subtitle becomes the unknown string.
            if (bet != null) {
                Team teamA = dataModel.getTeam(bet.teamA);
                Team teamB = dataModel.getTeam(bet.teamB);
                Season season = dataModel.getSeason(bet.seasonId);

                subtitleText.setText(String.format(mContext.getString(R.string.transaction_bet_retry_subtitle), (user != null) ? user.username : mContext.getString(R.string.unknown), trans.amount, ((season != null) ? season.title : mContext.getString(R.string.unknown)), ((teamA != null) ? teamA.title : mContext.getString(R.string.unknown)), ((teamB != null) ? teamB.title : mContext.getString(R.string.unknown)), Utils.getDateTimeString(bet.matchStartDate)));
            } else {
                subtitleText.setText(R.string.unknown);
            }
            // Coins leaving the user get a minus sign and the accent color, the convention every
            // outgoing branch below follows.
            pointsText.setText("- " + trans.amount);
            pointsText.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.coin_single_icon);
        } else if (trans != null && trans.from.equals(Transaction.TYPE_CLUB) && trans.to.equals(Transaction.TYPE_USER)) {
            titleText.setText(R.string.transaction_club_exchange_title);
            Club club = dataModel.getClub(trans.fromId);
            User user = dataModel.getUser(trans.toId);
            subtitleText.setText(String.format(mContext.getString(R.string.transaction_club_exchange_subtitle), ((club != null) ? club.title : mContext.getString(R.string.unknown)), trans.amount, ((user != null) ? user.username : mContext.getString(R.string.unknown))));

            pointsText.setText(trans.fromId.equals(dataModel.user.clubId) ? "- " + trans.amount : "+ " + trans.amount);
            pointsText.setTextColor(mContext.getResources().getColor(trans.fromId.equals(dataModel.user.clubId) ? R.color.colorAccent : R.color.white));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.tickets_color_icon);
        } else if (trans != null && trans.from.equals(Transaction.TYPE_USER) && trans.to.equals(Transaction.TYPE_CLUB)) {
            titleText.setText(R.string.transaction_club_exchange_title);
            Club club = dataModel.getClub(trans.toId);
            User user = dataModel.getUser(trans.fromId);
            subtitleText.setText(String.format(mContext.getString(R.string.transaction_club_exchange_take_out_subtitle), ((club != null) ? club.title : mContext.getString(R.string.unknown)), trans.amount, ((user != null) ? user.username : mContext.getString(R.string.unknown))));

            pointsText.setText(trans.toId.equals(dataModel.user.clubId) ? "+ " + trans.amount : "- " + trans.amount);
            pointsText.setTextColor(mContext.getResources().getColor(trans.toId.equals(dataModel.user.clubId) ? R.color.white : R.color.colorAccent));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.tickets_color_icon);
        } else if (trans != null && trans.from.equals(Transaction.TYPE_CLUB) && trans.to.equals(Transaction.TYPE_POOL)) {
            titleText.setText(R.string.transaction_create_pool_title);
            Club club = dataModel.getClub(trans.fromId);
            User user = dataModel.getUser((club != null) ? club.owner : null);
            Pool pool = dataModel.getPool(trans.toId);
            subtitleText.setText(String.format(mContext.getString(R.string.transaction_create_pool_subtitle), (user != null) ? user.username : mContext.getString(R.string.unknown), trans.amount, ((pool != null) ? pool.title : mContext.getString(R.string.unknown))));

            pointsText.setText("- " + trans.amount);
            pointsText.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.tickets_color_icon);
        } else if (trans != null && trans.from.equals(Transaction.TYPE_USER) && trans.to.equals(Transaction.TYPE_POOL)) {
            titleText.setText(R.string.transaction_entry_pool_title);
            User user = dataModel.getUser(trans.fromId);
            Pool pool = dataModel.getPool(trans.toId);
            subtitleText.setText(String.format(mContext.getString(R.string.transaction_entry_pool_subtitle), (user != null) ? user.username : mContext.getString(R.string.unknown), trans.amount, ((pool != null) ? pool.title : mContext.getString(R.string.unknown))));

            pointsText.setText("- " + trans.amount);
            pointsText.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.tickets_color_icon);
        } else if (trans != null && trans.from.equals(Transaction.TYPE_POOL) && trans.to.equals(Transaction.TYPE_USER)) {
            User user = dataModel.getUser(trans.toId);
            Pool pool = dataModel.getPool(trans.fromId);
            String subTitle = mContext.getString(R.string.unknown);

            titleText.setText(R.string.transaction_pool_prize_title);

            if (trans.note != null && trans.note.equals(Transaction.NOTE_POOL_PRIZE_WINNER_1)) {
                subTitle = String.format(mContext.getString(R.string.transaction_pool_prize_winner1_subtitle), ((pool != null) ? pool.title : mContext.getString(R.string.unknown)), trans.amount, ((user != null) ? user.username : mContext.getString(R.string.unknown)));
            } else if (trans.note != null && trans.note.equals(Transaction.NOTE_POOL_PRIZE_WINNER_2)) {
                subTitle = String.format(mContext.getString(R.string.transaction_pool_prize_winner2_subtitle), ((pool != null) ? pool.title : mContext.getString(R.string.unknown)), trans.amount, ((user != null) ? user.username : mContext.getString(R.string.unknown)));
            } else if (trans.note != null && trans.note.equals(Transaction.NOTE_POOL_PRIZE_WINNER_3)) {
                subTitle = String.format(mContext.getString(R.string.transaction_pool_prize_winner3_subtitle), ((pool != null) ? pool.title : mContext.getString(R.string.unknown)), trans.amount, ((user != null) ? user.username : mContext.getString(R.string.unknown)));
            } else if (trans.note != null && trans.note.equals(Transaction.NOTE_POOL_PRIZE_WINNER_WEEKLY)) {
                subTitle = String.format(mContext.getString(R.string.transaction_pool_prize_weekly_subtitle), ((pool != null) ? pool.title : mContext.getString(R.string.unknown)), trans.amount, ((user != null) ? user.username : mContext.getString(R.string.unknown)));
            }

            subtitleText.setText(subTitle);

            pointsText.setText("+ " + trans.amount);
            pointsText.setTextColor(mContext.getResources().getColor(R.color.white));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.tickets_color_icon);
        } else {
            titleText.setText(R.string.unknown);
            subtitleText.setText(R.string.unknown);
            pointsText.setText(trans.amount + "");
            pointsText.setTextColor(mContext.getResources().getColor(R.color.white));
            dateText.setText(Utils.getDateTimeString(trans.timestamp));
            coinIcon.setImageResource(R.drawable.coin_single_icon);
        }

        return convertView;
    }

}
