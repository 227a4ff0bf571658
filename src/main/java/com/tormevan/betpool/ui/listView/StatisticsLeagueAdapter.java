/*
 * Lists per-league bet statistics as StatisticsItem rows, using each statistic's uid as a league
 * id in the data model for the icon and title. changeData replaces the list and sorts it in place
 * before redrawing. The list passed to the constructor is shown in the order given.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.others.BetStatistics;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StatisticsLeagueAdapter extends ArrayAdapter<BetStatistics> {

    private ArrayList<BetStatistics> betStatistics;
    private Context mContext;
    private BetpoolDataModel dataModel;

    public StatisticsLeagueAdapter(Context context, int rId, ArrayList<BetStatistics> betStatistics) {
        super(context, rId, betStatistics);
        this.mContext = context;
        this.betStatistics = betStatistics;

        dataModel = BetpoolDataModel.getInstance();
    }

    @Override
    public int getCount() {
        return this.betStatistics.size();
    }

    @Override
    public BetStatistics getItem(int position) {
        return this.betStatistics.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.statistics_list_item, null);
        }
        BetStatistics item = getItem(position);
        // The uid field here holds a league id, not a user id.
        final League league = dataModel.getLeague(item.uid);
        StatisticsItem statisticsItem = (StatisticsItem) convertView;
        // A league that is not found shows the challenger_league drawable and a null title.
        statisticsItem.bindView(R.drawable.challenger_league, league != null ? league.iconUri : null, league != null ? league.title : null, item.win, item.total, item.getRatio());
        return convertView;
    }

    public void changeData(ArrayList<BetStatistics> newData){
        this.betStatistics = newData;

        // Most wins first, then most bets in total, then league titles in ascending order; for
        // example (4 wins, 6 total) comes before (4, 5).
        Collections.sort(this.betStatistics, new Comparator<BetStatistics>() {
            @Override
            public int compare(BetStatistics lhs, BetStatistics rhs) {
                // A positive difference puts rhs first, which gives the descending order.
                int result = rhs.win - lhs.win;
                if(result != 0) return result;
                result = rhs.total - lhs.total;
                if(result != 0) return result;
                String rhsTitle, lhsTitle;
                rhsTitle = lhsTitle = "";
                // A league that is not found compares as an empty title, whichever side it is on.
                try {
                    // Titles are looked up on each comparison.
                    League r = dataModel.getLeague(rhs.uid), l = dataModel.getLeague(lhs.uid);
                    if (r != null) rhsTitle = r.title;
                    if (l != null) lhsTitle = l.title;
                }catch (Exception e){
                    e.printStackTrace();
                }
                return lhsTitle.compareTo(rhsTitle);
            }
        });
        notifyDataSetChanged();
    }
}
