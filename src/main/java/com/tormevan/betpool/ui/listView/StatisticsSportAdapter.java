/*
 * Lists bet statistics as StatisticsItem rows with the soccer_ball drawable, using each
 * statistic's uid, upper-cased, as the label. Nothing is looked up in the data model. changeData
 * replaces the list and sorts it in place before redrawing. The list passed to the constructor is
 * shown in the order given.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.others.BetStatistics;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StatisticsSportAdapter extends ArrayAdapter<BetStatistics> {

    private ArrayList<BetStatistics> betStatistics;
    private Context mContext;
    private BetpoolDataModel dataModel;

    public StatisticsSportAdapter(Context context, int rId, ArrayList<BetStatistics> betStatistics) {
        super(context, rId, betStatistics);
        this.mContext = context;
        this.betStatistics = betStatistics;

        // Kept but not read anywhere in this class.
        this.dataModel = BetpoolDataModel.getInstance();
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
        StatisticsItem statisticsItem = (StatisticsItem) convertView;
        // No icon URI is passed, so every row shows soccer_ball; the uid must be non-null for
        // toUpperCase.
        statisticsItem.bindView(R.drawable.soccer_ball, null, item.uid.toUpperCase(), item.win, item.total, item.getRatio());
        return convertView;
    }

    public void changeData(ArrayList<BetStatistics> newData){
        this.betStatistics = newData;

        // Most wins first, then most bets in total, then uid in ascending order.
        Collections.sort(this.betStatistics, new Comparator<BetStatistics>() {
            @Override
            public int compare(BetStatistics lhs, BetStatistics rhs) {
                int result = rhs.win - lhs.win;
                if(result != 0) return result;
                result = rhs.total - lhs.total;
                if(result != 0) return result;
                // The tie-break compares the raw uid, not the upper-cased label, so upper-case
                // letters sort before lower-case ones; for example "Zeta" comes before "alpha".
                return lhs.uid.compareTo(rhs.uid);
            }
        });
        notifyDataSetChanged();
    }
}
