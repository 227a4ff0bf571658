/*
 * Lists per-user bet statistics as StatisticsItem rows, each showing the user's photo and name
 * from the data model with wins, totals and ratio. changeData replaces the list and sorts it in
 * place before redrawing. The list passed to the constructor is shown in the order given.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.data.others.BetStatistics;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StatisticsBetAdapter extends ArrayAdapter<BetStatistics> {

    private ArrayList<BetStatistics> betStatistics;
    private Context mContext;
    /**
     * The shared data model is cached once and used both in getView and in the sort's name
     * lookups.
     */
    private BetpoolDataModel dataModel;

    public StatisticsBetAdapter(Context context, int rId, ArrayList<BetStatistics> betStatistics) {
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
        // The statistic's uid is looked up as a user; if none is found the row gets a null photo,
        // which shows the default player image, and a null name.
        User user = dataModel.getUser(item.uid);
        StatisticsItem statisticsItem = (StatisticsItem) convertView;
        statisticsItem.bindView(R.drawable.player_photo_default, user == null ? null : user.photoUri, user == null ? null : user.username, item.win, item.total, item.getRatio());
        return convertView;
    }

    public void changeData(ArrayList<BetStatistics> newData){
        this.betStatistics = newData;

        // Most wins first, then most bets in total, then names in ascending order; for example (5
        // wins, 10 total) comes before (5, 8), which comes before (3, 20).
        Collections.sort(this.betStatistics, new Comparator<BetStatistics>() {
            @Override
            public int compare(BetStatistics lhs, BetStatistics rhs) {
                // A positive difference puts rhs first, which gives the descending order.
                int result = rhs.win - lhs.win;
                if(result != 0) return result;
                result = rhs.total - lhs.total;
                if(result != 0) return result;
                String rhsName, lhsName;
                rhsName = lhsName = "";
                // A user that is not found compares as an empty name, whichever side it is on.
                try {
                    // Names are looked up on each comparison, not once per item.
                    User r = dataModel.getUser(rhs.uid), l = dataModel.getUser(lhs.uid);
                    if (r != null) rhsName = r.username;
                    if (l != null) lhsName = l.username;
                }catch (Exception e){
                    e.printStackTrace();
                }
                return lhsName.compareTo(rhsName);
            }
        });
        notifyDataSetChanged();
    }
}
