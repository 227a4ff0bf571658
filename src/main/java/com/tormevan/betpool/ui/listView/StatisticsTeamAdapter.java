/*
 * Feeds per-team bet statistics into a ListView, one row per team. changeData replaces the backing
 * list, sorts it in place by wins, then bet count, then team title, and asks the list to redraw;
 * the constructor keeps the order it is given. getCount, getItem and getView read the adapter's
 * own list field, and each row looks up its team in the shared BetpoolDataModel singleton for the
 * title and icon.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.Team;
import com.tormevan.betpool.data.others.BetStatistics;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StatisticsTeamAdapter extends ArrayAdapter<BetStatistics> {
    private Context mContext;
    private BetpoolDataModel dataModel;
    /**
     * Backing list for getCount, getItem and getView; changeData replaces it, and the list passed
     * in is itself reordered.
     */
    private ArrayList<BetStatistics> betStatistics;

    public StatisticsTeamAdapter(Context context, int resource, ArrayList<BetStatistics> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.betStatistics = objects;
        dataModel = BetpoolDataModel.getInstance();
    }

    public void changeData(ArrayList<BetStatistics> objects) {
        this.betStatistics = objects;

        // Most wins first, then fewest bets, then by team title
        Collections.sort(this.betStatistics, new Comparator<BetStatistics>() {
                    @Override
                    public int compare(BetStatistics o1, BetStatistics o2) {
                        // Reversed operands put higher win counts first: o1 with 3 wins against o2
                        // with 5 gives 2, so o1 sorts after o2.
                        int winDiff = o2.win - o1.win;
                        if (winDiff != 0) {
                            return winDiff;
                        } else {
                            // Ascending on total bets, so among equal winners the one with fewer
                            // bets ranks higher: 5 of 6 precedes 5 of 8, since comparing them
                            // gives 8 - 6 = 2 for the latter.
                            int totalDiff = o1.total - o2.total;
                            if (totalDiff != 0) {
                                return totalDiff;
                            } else {
                                // Ties on wins and bet count fall back to ascending title order. A
                                // team that is not found compares as an empty title, whichever side.
                                String name1 = "";
                                String name2 = "";
                                try {
                                    Team t2 = dataModel.getTeam(o2.uid), t1 = dataModel.getTeam(o1.uid);
                                    if (t2 != null) name2 = t2.title;
                                    if (t1 != null) name1 = t1.title;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return (name1.compareTo(name2));
                            }
                        }
                    }
                });
        // Sorting alone does not redraw; this makes the ListView re-query count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return betStatistics.size();
    }

    @Override
    public BetStatistics getItem(int position) {
        return betStatistics.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.statistics_list_item, null);
        }
        BetStatistics betStat = getItem(position);
        Team team = dataModel.getTeam(betStat.uid);
        // The row layout's root must be a StatisticsItem or this cast throws. A team that is not
        // found sends null icon URI and title alongside the default icon resource.
        StatisticsItem statListItem = (StatisticsItem) convertView;
        statListItem.bindView(R.drawable.club_icon_default, ((team != null) ? team.iconUri : null), ((team != null) ? team.title : null), betStat.win, betStat.total, betStat.getRatio());
        return convertView;
    }

}
