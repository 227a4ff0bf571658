/*
 * Shows the bet-pools screen, with three inner tabs: the day's matches for betting (tab 0), and
 * the user's open (tab 1) or finished (tab 2) pools. onCreateView wires the views, the horizontal
 * calendar, the league filter, the search box and both list adapters, and onResume and inner-tab
 * changes call loadPoolData. loadPoolData asks BetpoolDataModel for matches or pools, and its
 * callbacks post messages to UIHandler, which shows or hides the progress dialog and rebuilds the
 * list. updateContents is the single point that filters the model's lists by curTab, curDate,
 * leagueFilter and the search text, then attaches the adapter that fits the tab. The bottom
 * TabLayout swaps this fragment for the app's other screens through MainActivity.
 */
package com.tormevan.betpool.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.activity.details.TutorialActivity;
import com.tormevan.betpool.ui.listView.BetListAdapter;
import com.tormevan.betpool.ui.listView.PoolListAdapter;
import com.squareup.picasso.Picasso;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class PoolFragment extends Fragment {
    private View rootView;
    private ListView listView;
    private HorizontalCalendarView calendarView;
    private TabLayout poolNavigation;
    private LinearLayout filterLayout;
    private View searchLayout;
    private ProgressDialog progressDialog;

    private BetpoolDataModel dataModel;
    private Pool globalPool;
    private PoolListAdapter adapter;
    private BetListAdapter betAdapter;

    private Calendar curDate;
    private HorizontalCalendar horizontalCalendar;

    private League leagueFilter = null;

    /**
     * Posts UI work from the data-model callbacks as messages, so the dialog and list are only
     * touched from handleMessage.
     */
    private UIHandler uiHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pool_fragment, null);
        // Created here so it exists before onResume's first loadPoolData posts to it.
        uiHandler = new UIHandler(this);
        dataModel = BetpoolDataModel.getInstance();
        globalPool = dataModel.getGlobalPool();

        poolNavigation = rootView.findViewById(R.id.pool_navigation);
        poolNavigation.addOnTabSelectedListener(poolListener);

        tabLayout = rootView.findViewById(R.id.bottom_tab);
        // Tab 2 is selected before the listener is attached, so this selection does not trigger a
        // fragment replacement.
        tabLayout.getTabAt(2).select();
        tabLayout.addOnTabSelectedListener(listener);

        curDate = Calendar.getInstance();

        Calendar startDate = Calendar.getInstance(),
                endDate = Calendar.getInstance(),
                currentDate = Calendar.getInstance();

        // starting calendar
        startDate.setTimeInMillis(currentDate.getTimeInMillis() - 1000L * 3600 * 24 * 30);

        // ending calendar
        endDate.setTimeInMillis(currentDate.getTimeInMillis() + 1000L * 3600 * 24 * 30);

        horizontalCalendar = new HorizontalCalendar.Builder(rootView, R.id.calendarView)
                .range(startDate, endDate)
                .defaultSelectedDate(curDate)
                .build();

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                // The selected day drives getGlobalContents, which reads curDate when the list is
                // rebuilt.
                curDate = date;
                updateContents();
            }
        });

        listView = rootView.findViewById(R.id.list_view);
        calendarView = rootView.findViewById(R.id.calendarView);
        searchLayout = rootView.findViewById(R.id.search_layout);
        filterLayout = rootView.findViewById(R.id.league_filter);
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilterDialog();
            }
        });
        searchLayout.setVisibility(View.GONE);

        betAdapter = new BetListAdapter
                (getActivity(), 0, new ArrayList<Match>(), globalPool);
        adapter = new PoolListAdapter
                (getActivity(), 0, new ArrayList<Pool>());
        // Tab 0 is the starting tab, so the match adapter is attached first.
        listView.setAdapter(betAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In tab 0 the list holds matches, and taps do nothing here. In tabs 1 and 2 the
                // row index is read from the pool adapter, which updateContents attached for those
                // tabs.
                if(curTab != 0) {
                    if(adapter.getItem(i).users.contains(dataModel.user.uid)) {
                        Intent intent = new Intent(getContext(), PoolDetailsActivity.class);
                        // The pool id goes to the details screen under the key "extra". Users who
                        // are not in the pool's users list get a prompt instead.
                        intent.putExtra("extra", adapter.getItem(i).id);
                        startActivity(intent);
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.join_club_needed_prompt)
                                .setPositiveButton(R.string.ok, null)
                                .create().show();
                    }
                }
            }
        });

        initSearchBar();

        rootView.findViewById(R.id.open_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), TutorialActivity.class));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPoolData();
    }

    // Navigation
    TabLayout tabLayout;
    /**
     * Each bottom-tab position maps to one screen and its title, which
     * MainActivity.replaceFragment swaps in. Reselecting the current tab is ignored.
     */
    TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Fragment newFragment = null;
            String title = null;
            switch(tab.getPosition()){
                case 0:
                    newFragment = new StoreFragment();
                    title = getString(R.string.store);
                    break;
                case 1:
                    newFragment = new JoinClubFragment();
                    title = getString(R.string.club);
                    break;
                case 2:
                    newFragment = new PoolFragment();
                    title = getString(R.string.bet_pools);
                    break;
                case 3:
                    newFragment = new StatisticsFragment();
                    title = getString(R.string.statistics);
                    break;
                case 4:
                    newFragment = new ProfileFragment();
                    title = getString(R.string.profile);
                    break;
            }
            ((MainActivity)getActivity()).replaceFragment(newFragment, title);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        @Override
        public void onTabReselected(TabLayout.Tab tab) {}
    };

    private void openFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Slot 0 is the clear-filter entry, so the array is one longer than leagueList. With 3
        // leagues it holds 4 items.
        String[] items = new String[1 + dataModel.leagueList.size()];
        items[0] = getString(R.string.clear_filter);
        for(int i=0; i<dataModel.leagueList.size(); i++) {
            items[i+1] = dataModel.leagueList.get(i).title;
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    leagueFilter = null;
                } else {
                    // Shifts back by one for the clear slot: tapping item 2 picks
                    // leagueList.get(1).
                    leagueFilter = dataModel.leagueList.get(which - 1);
                }
                // The header is updated first, then the match list is rebuilt with the new filter.
                updateLeagueFilter();
                updateContents();
            }
        }).create().show();
    }

    /**
     * Shows the chosen league's icon and title, or the default icon and the no-filter text when
     * leagueFilter is null.
     */
    private void updateLeagueFilter() {
        ImageView iconView = rootView.findViewById(R.id.league_icon);
        TextView titleView = rootView.findViewById(R.id.league_title);
        if (leagueFilter != null) {
            // An empty iconUri is not passed to Picasso; the default drawable is set directly.
            // That drawable also serves as the placeholder while a remote icon loads.
            if(!TextUtils.isEmpty(leagueFilter.iconUri)) {
                Picasso.with(getActivity()).load(leagueFilter.iconUri).placeholder(R.drawable.challenger_league).into(iconView);
            } else {
                iconView.setImageResource(R.drawable.challenger_league);
            }
            titleView.setText(leagueFilter.title);
        } else {
            iconView.setImageResource(R.drawable.challenger_league);
            titleView.setText(R.string.no_filter);
        }
    }

    /**
     * 0 is the match list with calendar and filter; 1 and 2 are pool lists with the search box.
     * Other code branches on this value.
     */
    private int curTab =  0;
    TabLayout.OnTabSelectedListener poolListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            curTab = tab.getPosition();
            // The calendar and league filter apply only to matches, and the search box only to
            // pools, so each tab shows just its own controls.
            calendarView.setVisibility(curTab == 0 ? View.VISIBLE : View.GONE);
            filterLayout.setVisibility(curTab == 0 ? View.VISIBLE : View.GONE);
            searchLayout.setVisibility(curTab == 0 ? View.GONE : View.VISIBLE);
            // A new tab needs different model data, so it reloads rather than only redrawing.
            loadPoolData();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        @Override
        public void onTabReselected(TabLayout.Tab tab) {}
    };

    private void loadPoolData() {
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        if (curTab == 0) {
            // Tab 0 loads matches; the other tabs load pools. In both cases, on success, the hide
            // message is posted before the update message, and the handler runs them in that
            // order, so the dialog closes before the list is rebuilt. On failure only the dialog
            // is closed and the list keeps its previous contents.
            dataModel.loadMatch(new FirebaseDatabaseListener() {
                @Override
                public void onSuccess() {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                }

                @Override
                public void onFailure(DatabaseError error) {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                }
            });
        } else {
            dataModel.loadPool(new FirebaseDatabaseListener() {
                @Override
                public void onSuccess() {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                }

                @Override
                public void onFailure(DatabaseError error) {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                }
            });
        }
    }

    private void showProgressDialog() {
        // The dialog an earlier, overlapping load left open is closed before a new one is built,
        // as hideProgressDialog acts on the most recent one.
        hideProgressDialog();
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    /**
     * Static, and holding the fragment only weakly, so messages still queued do not keep a
     * destroyed fragment in memory.
     */
    private static class UIHandler extends Handler {
        private WeakReference<PoolFragment> fragmentRef;

        public UIHandler(PoolFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PoolFragment fragment = fragmentRef.get();
            // A collected fragment is skipped; a fragment the user left only closes its dialog.
            if (fragment == null || !fragment.isAdded() && msg.what != MSG_HIDE_PROGRESS) return;
            switch(msg.what) {
                case MSG_SHOW_PROGRESS:
                    fragment.showProgressDialog();
                    break;
                case MSG_HIDE_PROGRESS:
                    fragment.hideProgressDialog();
                    break;
                case MSG_UPDATE_RECENT:
                    fragment.updateContents();
                    break;
                case MSG_UPDATE_FILTER:
                    fragment.updateLeagueFilter();
                    break;
            }
        }

        /**
         * Message codes read by handleMessage; only their being distinct matters.
         */
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_UPDATE_FILTER = 1003;

    }

    /**
     * Re-sets the adapter on each call because the ListView is shared by both kinds of rows.
     * Switching tabs must attach the adapter that matches curTab.
     */
    private void updateContents() {
        if (curTab == 0) {
            // The match adapter also receives globalPool each time the data changes.
            betAdapter.changeData(getGlobalContents(), globalPool);
            listView.setAdapter(betAdapter);
        } else {
            adapter.changeData(getPoolContents());
            listView.setAdapter(adapter);
        }
    }

    private ArrayList<Match> getGlobalContents() {
        ArrayList<Match> ret = new ArrayList<>();

        // The window is one day from the value Utils.getDayStart gives for the selected date.
        long curDateTime = Utils.getDayStart(curDate.getTimeInMillis());

        for (Match match : dataModel.matchList) {
            // Keeps matches starting in [dayStart, dayStart + 86,400,000 ms). With dayStart at
            // midnight, a 23:59 kickoff is kept, while the next midnight and anything before
            // dayStart are skipped.
            if (match.start < curDateTime || match.start - curDateTime >= 3600L * 24 * 1000) continue;
            // When a league filter is set, only matches whose leagueId equals its id remain.
            if(leagueFilter != null && !leagueFilter.id.equals(match.leagueId)) continue;
            ret.add(match);
        }

        Collections.sort(ret, new Comparator<Match>() {
            @Override
            public int compare(Match match, Match t1) {
                // The long difference of start times is turned into the int that compare must
                // return through Utils.getSortInt. Casting the difference directly to int could
                // overflow for far-apart times.
                return Utils.getSortInt(match.start - t1.start);
            }
        });

        return ret;
    }

    private ArrayList<Pool> getPoolContents() {
        // The keyword is read from the search box at each rebuild rather than stored.
        String keyword = ((EditText) rootView.findViewById(R.id.search_text)).getText().toString();
        ArrayList<Pool> ret = new ArrayList<>();

        BetpoolDataModel model = BetpoolDataModel.getInstance();
        for (Pool pool : model.poolList) {
            Club club = dataModel.getClub(pool.clubId);
            // A pool is shown only if its club is known to the model and lists the current user
            // among its players.
            if(club == null || !club.playerIds.contains(dataModel.user.uid)) continue;
            // status 3 marks a finished pool
            if(TextUtils.isEmpty(keyword)) {
                // Tab 1 keeps pools that are not finished, and tab 2 only finished ones. Tab 0
                // adds nothing here.
                if (curTab == 1 && pool.getStatus() != Pool.STATUS_FINISHED) {
                    ret.add(pool);
                } else if (curTab == 2 && pool.getStatus() == Pool.STATUS_FINISHED) {
                    ret.add(pool);
                }
            } else if (pool.title.toLowerCase().contains(keyword.toLowerCase())) {
                if (curTab == 1 && pool.getStatus() != Pool.STATUS_FINISHED) {
                    ret.add(pool);
                } else if (curTab == 2 && pool.getStatus() == Pool.STATUS_FINISHED) {
                    ret.add(pool);
                }
            }
        }

        Collections.sort(ret, new Comparator<Pool>() {
            @Override
            public int compare(Pool pool, Pool t1) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                return pool.title.compareTo(t1.title);
            }
        });
        return ret;
    }

    private void initSearchBar() {
        ((EditText) rootView.findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke rebuilds the list for the current tab. In tab 0 this only
                // redraws matches, since the keyword is read only for pools.
                updateContents();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}
