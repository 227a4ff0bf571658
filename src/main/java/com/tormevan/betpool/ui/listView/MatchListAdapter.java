/*
 * Feeds an Android list view with one MatchListItem row per match, inflated from the
 * match_list_item layout. getView hands each row its match together with the league, season and
 * action-mode flag that all rows share. changeData swaps in a new list, league and season and asks
 * the list to redraw.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Season;

import java.util.ArrayList;

public class MatchListAdapter extends ArrayAdapter<Match> {

    /**
     * getCount and getItem read this field, so the list given to changeData is the one rows show.
     */
    private ArrayList<Match> matches;
    private Context mContext;
    private League league;
    private Season season;

    /**
     * Starts true, so row checkboxes are visible until setActionMode(false) is called.
     */
    private boolean actionMode = true;

    public MatchListAdapter(Context context, int rId, ArrayList<Match> matches, League league, Season season){
        super(context, rId, matches);
        this.mContext = context;
        this.matches = matches;
        this.league = league;
        this.season = season;
    }

    @Override
    public int getCount() {
        return this.matches.size();
    }

    @Override
    public Match getItem(int position) {
        return this.matches.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the layout's root must be a MatchListItem for the cast
        // below to succeed.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.match_list_item, null);
        }
        MatchListItem matchListItem = (MatchListItem) convertView;
        matchListItem.bindView(getItem(position), league, season, actionMode);
        return convertView;
    }

    public void changeData(ArrayList<Match> matches, League league, Season season){
        this.matches = matches;
        this.league = league;
        this.season = season;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the new mode reaches only rows bound after this call.
     */
    public void setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
    }
}
