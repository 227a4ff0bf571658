/*
 * Supplies one row per match in the current pool. Each row is inflated from the bet list layout
 * and filled by BetListItem.bindView with the match, the pool and the signed-in user's bet.
 * changeData swaps the match list and the pool together and then redraws.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.Bet;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.ArrayList;

public class BetListAdapter extends ArrayAdapter<Match> {

    /**
     * Read by getCount, getItem and getView instead of the base class's list, so only changeData
     * updates what is shown.
     */
    private ArrayList<Match> matches;
    private Pool pool;
    private Context mContext;

    public BetListAdapter(Context context, int resource, ArrayList<Match> objects, Pool pool) {
        super(context, resource, objects);
        this.mContext = context;
        this.matches = objects;
        this.pool = pool;
    }

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Match getItem(int i) {
        return matches.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // The layout's root must be a BetListItem, because the view is cast to it below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bet_list_item, null);
        }

        Match match = getItem(position);
        // Looked up by match id and the current user's uid. It is null when the user has not bet,
        // and the row then shows the plain bet label.
        Bet bet = pool.getBet(match.id, BetpoolDataModel.getInstance().user.uid);
        ((BetListItem)convertView).bindView(pool, match, bet);

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Replaces the list and the pool in one step, so each row's bet lookup uses the pool that goes
     * with the new matches.
     */
    public void changeData(ArrayList<Match> objects, Pool pool) {
        matches = objects;
        this.pool = pool;
        notifyDataSetChanged();
    }
}
