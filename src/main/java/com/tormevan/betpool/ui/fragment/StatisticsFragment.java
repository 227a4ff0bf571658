/*
 * Shows per-user bet statistics for a pool, narrowed to all bets, one team or one league, and
 * filtered on screen by a username search. onCreateView wires the views and the two tab bars, then
 * loadUserPoints reloads the user through the data model and asks the API for statistics using the
 * current teamId and leagueId. Network and database callbacks only post codes to UIHandler, which
 * shows or hides the progress dialog, shows errors and calls updateContents. updateContents
 * rebuilds the adapter list from pointMap and searchStr, and the tab and picker handlers change
 * the filter fields and then start a new load.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Team;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.data.others.BetStatistics;
import com.tormevan.betpool.model.API;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.TutorialActivity;
import com.tormevan.betpool.ui.listView.StatisticsBetAdapter;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the league and team pickers, whose dialogs set the remembered
 * league or team and reload.
 */
public class StatisticsFragment extends Fragment implements View.OnClickListener {
    /**
     * Selected top tab: 0 means no filter, 1 filters by team and 2 by league; updateHeaderView
     * shows the matching picker.
     */
    private int curTab = 0;
    private ListView listView;
    private StatisticsBetAdapter adapter;
    /**
     * Full, unsearched result list; updateContents reads it, and loadUserPoints resets it to one
     * default entry per known user before each request.
     */
    private ArrayList<BetStatistics> pointMap;
    private BetpoolDataModel dataModel;
    private ProgressDialog progressDialog;
    private UIHandler uiHandler;
    private TabLayout topLayout;
    private View rootView;

    private LinearLayout select_league;
    private RoundedImageView league_icon;
    private TextView league_title;

    private LinearLayout select_team;
    private RoundedImageView team_icon;
    private TextView team_title;

    /**
     * Filter ids sent to the API, where null means no filter on that field; the top tabs keep at
     * most one of them set.
     */
    private String leagueId = null;
    private String teamId = null;

    /**
     * Last picked league and team, kept across top-tab switches so returning to tab 1 or 2
     * restores that filter.
     */
    private League league = null;
    private Team team = null;

    private String searchStr = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.statistics_fragment, null);
        dataModel = BetpoolDataModel.getInstance();
        uiHandler = new UIHandler(this);
        // Built from the users the data model holds at this moment, so the list has entries even
        // before any request finishes.
        pointMap = getDefaultPointMap();

        topLayout = (TabLayout) rootView.findViewById(R.id.tab_navigation);
        topLayout.addOnTabSelectedListener(topListener);

        tabLayout = (TabLayout) rootView.findViewById(R.id.bottom_tab);
        // Tab 3 is selected before the listener is attached, so this preselection does not call
        // replaceFragment and open another StatisticsFragment.
        tabLayout.getTabAt(3).select();
        tabLayout.addOnTabSelectedListener(listener);

        listView = (ListView) rootView.findViewById(R.id.list_view);

        adapter = new StatisticsBetAdapter(getActivity(), 0, new ArrayList<BetStatistics>());
        listView.setAdapter(adapter);

        select_league = (LinearLayout) rootView.findViewById(R.id.select_league);
        league_icon = (RoundedImageView) rootView.findViewById(R.id.league_icon);
        league_title = (TextView) rootView.findViewById(R.id.league_title);

        select_team = (LinearLayout) rootView.findViewById(R.id.select_team);
        team_icon = (RoundedImageView) rootView.findViewById(R.id.team_icon);
        team_title = (TextView) rootView.findViewById(R.id.team_title);

        select_league.setOnClickListener(this);
        select_team.setOnClickListener(this);

        // Results arrive through the handler after this returns, so the search listener set up
        // next is already in place when updateContents first runs.
        loadUserPoints();
        initSearchBar();
        rootView.findViewById(R.id.open_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TutorialActivity.class));
            }
        });
        return rootView;
    }

    /**
     * Loads in two stages, first the user from the database and then the statistics over HTTP, and
     * every outcome ends by hiding the progress dialog.
     */
    private void loadUserPoints() {
        pointMap = getDefaultPointMap();
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

        dataModel.loadUser(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                // When this returns false the code waits for no callback; it hides the progress
                // dialog and shows the error right away.
                if (!API.getBetStatistics(getActivity(), teamId, leagueId, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        try {
                            // If "success" is false, pointMap keeps the defaults set at the start
                            // of the load, no error is shown, and the update below displays those
                            // defaults.
                            if (response.getBoolean("success")) {
                                JSONArray result = response.getJSONArray("result");
                                // The list is replaced before parsing, so a JSONException part way
                                // through leaves only the entries parsed so far, and the error is
                                // shown.
                                pointMap = new ArrayList<>();
                                for (int i=0; i<result.length(); i++) {
                                    JSONObject entry = result.getJSONObject(i);
                                    // Each array element holds its statistics under its own
                                    // "result" key, for example {"result":[{"result":{...}}]}.
                                    JSONObject bet = entry.getJSONObject("result");
                                    pointMap.add(new BetStatistics(bet));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                        }
                        // Sent after the try/catch, so the list is redrawn after a parse error as
                        // well as after a full parse.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        // An HTTP failure still refreshes the list, which then shows the default
                        // entries, before the error dialog appears.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                    }
                })) {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                }
            }

            @Override
            public void onFailure(DatabaseError error) {
                // The database failure posts no update, so the list keeps what it showed before,
                // even though pointMap was already reset; the next search keystroke would show the
                // reset defaults.
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
            }
        });
    }

    /**
     * Only the picker for the current tab is visible. Each icon loads from its URI through Picasso
     * with a placeholder, or falls back to the default drawable when nothing is picked or the icon
     * is missing, and the titles are cleared when nothing is picked.
     */
    private void updateHeaderView() {
        select_team.setVisibility(curTab == 1 ? View.VISIBLE : View.GONE);
        select_league.setVisibility(curTab == 2 ? View.VISIBLE : View.GONE);

        if (team != null && team.iconUri != null) {
            Picasso.with(getActivity()).load(team.iconUri)
                    .placeholder(R.drawable.club_icon_default)
                    .into(team_icon);
        } else {
            team_icon.setImageResource(R.drawable.club_icon_default);
        }
        team_title.setText(team == null ? null : team.title);

        if (league != null && league.iconUri != null) {
            Picasso.with(getActivity()).load(league.iconUri)
                    .placeholder(R.drawable.challenger_league)
                    .into(league_icon);
        } else {
            league_icon.setImageResource(R.drawable.challenger_league);
        }
        league_title.setText(league == null ? null : league.title);
    }

    /**
     * Returns one empty BetStatistics per uid in the data model's user list, or an empty list when
     * no users are loaded.
     */
    private ArrayList<BetStatistics> getDefaultPointMap() {
        ArrayList<BetStatistics> ret = new ArrayList<>();
        for (User u : dataModel.userList) {
            ret.add(new BetStatistics(u.uid));
        }
        return ret;
    }

    /**
     * Maps the top tab to the filter ids. For example, after picking a team on tab 1, moving to
     * tab 2 clears teamId and sets leagueId from the remembered league, or to null if none was
     * picked.
     */
    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            switch (tab.getPosition()) {
                case 0:
                    teamId = leagueId = null;
                    break;
                case 1:
                    leagueId = null;
                    teamId = team == null ? null : team.id;
                    break;
                case 2:
                    teamId = null;
                    leagueId = league == null ? null : league.id;
                    break;

            }
            // curTab is set after the ids so that updateHeaderView and the reload both see the new
            // tab.
            curTab = tab.getPosition();
            updateHeaderView();
            loadUserPoints();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    TabLayout tabLayout;

    /**
     * Gives each of the five bottom tabs the shared item layout with its own top drawable.
     */
    private void createTabIcons() {
        TextView text0 = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        text0.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_store, 0, 0);
        tabLayout.getTabAt(0).setCustomView(text0);

        TextView text1 = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        text1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_profile, 0, 0);
        tabLayout.getTabAt(1).setCustomView(text1);

        TextView text2 = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        text2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_pool, 0, 0);
        tabLayout.getTabAt(2).setCustomView(text2);

        TextView text3 = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        text3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_clan, 0, 0);
        tabLayout.getTabAt(3).setCustomView(text3);

        TextView text4 = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        text4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_statistics, 0, 0);
        tabLayout.getTabAt(4).setCustomView(text4);
    }

    /**
     * The bottom bar swaps the whole screen through the host activity, which is cast to
     * MainActivity.
     */
    TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Fragment newFragment = null;
            String title = null;

            switch (tab.getPosition()) {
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
                    // Tab 3 is already selected in this fragment, so tapping it again counts as a
                    // reselect and does not reach this case.
                    newFragment = new StatisticsFragment();
                    title = getString(R.string.statistics);
                    break;
                case 4:
                    newFragment = new ProfileFragment();
                    title = getString(R.string.profile);
                    break;
            }

            ((MainActivity) getActivity()).replaceFragment(newFragment, title);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public void onClick(View v) {
        // The dialog items are the titles from the data model's list, in list order, so the chosen
        // index maps back to the same element with get(which).
        switch (v.getId()) {
            case R.id.select_league:
                CharSequence[] leagues = new CharSequence[dataModel.leagueList.size()];
                for (int i=0; i<dataModel.leagueList.size(); i++) leagues[i] = dataModel.leagueList.get(i).title;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.select_league)
                        .setItems(leagues, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking an item refreshes the header and reloads immediately,
                                // with no need to change tabs.
                                league = dataModel.leagueList.get(which);
                                leagueId = league == null ? null : league.id;
                                updateHeaderView();
                                loadUserPoints();
                            }
                        });
                builder.create().show();
                break;
            case R.id.select_team:
                // Same flow as the league picker, using the team list and teamId.
                CharSequence[] teams = new CharSequence[dataModel.teamList.size()];
                for (int i=0; i<dataModel.teamList.size(); i++) teams[i] = dataModel.teamList.get(i).title;
                AlertDialog.Builder builderx = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.select_team)
                        .setItems(teams, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                team = dataModel.teamList.get(which);
                                teamId = team == null ? null : team.id;
                                updateHeaderView();
                                loadUserPoints();
                            }
                        });
                builderx.create().show();

                break;
        }
    }

    /**
     * Each keystroke refilters the loaded pointMap locally and makes no new request.
     */
    private void initSearchBar() {
        final EditText edittext = (EditText) rootView.findViewById(R.id.search_text);
        edittext.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The raw text is stored; the case-insensitive comparison happens in
                // updateContents.
                searchStr = String.valueOf(s);
                updateContents();
            }
        });
    }

    /**
     * Message codes from the callbacks are run on the looper of the thread that built the handler,
     * here the thread running onCreateView, so view updates happen there.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_SHOW_ERROR = 1003;
        /**
         * Held weakly so that messages still queued do not keep a finished fragment in memory.
         */
        private WeakReference<StatisticsFragment> fragmentRef;

        @Override
        public void handleMessage(Message msg) {
            StatisticsFragment fragment = fragmentRef.get();
            // A collected fragment is skipped; a fragment the user left only closes its dialog.
            if (fragment == null || !fragment.isAdded() && msg.what != MSG_HIDE_PROGRESS) return;
            switch (msg.what) {
                case MSG_SHOW_ERROR:
                    Utils.showDialog(fragment.getActivity(), R.string.network_error);
                    break;
                case MSG_SHOW_PROGRESS:
                    fragment.showProgressDialog();
                    break;
                case MSG_HIDE_PROGRESS:
                    fragment.hideProgressDialog();
                    break;
                case MSG_UPDATE_RECENT:
                    fragment.updateContents();
                    break;
            }
        }

        public UIHandler(StatisticsFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }
    }

    private void showProgressDialog() {
        // A new dialog replaces the stored reference on each call, and hideProgressDialog
        // dismisses the one stored most recently.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    // Shows only the statistics whose user name contains the search text
    private void updateContents() {
        ArrayList<BetStatistics> list = new ArrayList<>();
        for (BetStatistics bet : pointMap) {
            User u = dataModel.getUser(bet.uid);
            // Matching ignores case, so "ann" matches "Joanna". When the search is non-empty,
            // entries whose uid has no user in the data model are dropped; an empty search keeps
            // every entry.
            if (!TextUtils.isEmpty(searchStr) && (u == null || !u.username.toLowerCase().contains(searchStr.toLowerCase()))) continue;
            list.add(bet);
        }
        // The adapter gets a new list each time, and pointMap itself is left unchanged for the
        // next filter pass.
        adapter.changeData(list);
    }
}
