/*
 * Lets the user assemble a betting pool by picking a league that matches their club's category,
 * then a season of that league that has not yet ended, ticking matches and naming the pool.
 * onCreate wires up the match list and two spinners, then loadContents fetches leagues and then
 * seasons; once both succeed, updateContents rebuilds the league list, season list, match list and
 * titles in that order. The league, season and matches fields hold the current selection, which
 * confirm reads to build the pool. The data model callbacks only post message codes to UIHandler,
 * which shows or hides the progress dialog, refreshes content, shows the error dialog or finishes
 * the screen.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.listView.MatchListAdapter;
import com.tormevan.betpool.ui.listView.MatchListItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CreatePoolActivity extends AppCompatActivity implements View.OnClickListener {

    private MatchListAdapter adapter;
    private BetpoolDataModel dataModel;
    /**
     * Replaced by a new list in getMatches rather than cleared, so getSelectedCount,
     * toggleSelection and confirm all read whichever list is current.
     */
    private ArrayList<Match> matches;
    /**
     * Rebuilt as a new list by getLeagueContent; the league spinner adapter reads this field on
     * every call, so it shows the latest list.
     */
    private ArrayList<League> leagues;
    private ArrayList<Season> seasons;

    /**
     * Current picks; null means none, which blocks confirm and shows the none string in the
     * titles.
     */
    private League league;
    private Season season;
    /**
     * Club of the signed-in user; its category filters the leagues and its id goes into the new
     * pool.
     */
    private Club myClub;

    private TextView leagueTitle, seasonTitle, matchCount;
    private ListView listView;
    private Spinner leaguePicker;
    private Spinner seasonPicker;
    private SpinnerAdapter leagueAdapter;
    private SpinnerAdapter seasonAdapter;

    /**
     * Holds only the most recently created dialog, since showProgressDialog makes a fresh one on
     * each call.
     */
    private ProgressDialog progressDialog;

    private UIHandler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_pool_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.create_pool_activity);

        dataModel = BetpoolDataModel.getInstance();
        // Looked up once per screen; the league filter and the posted pool both read this club.
        myClub = dataModel.getClub(dataModel.user.clubId);

        matches = new ArrayList<>();
        leagues = new ArrayList<>();
        seasons = new ArrayList<>();

        uiHandler = new UIHandler(this);

        listView = findViewById(R.id.list_view);
        // League and season are still null at this point; getMatches and toggleSelection pass the
        // current values through changeData later.
        adapter = new MatchListAdapter(this, 0, matches, league, season);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MatchListItem)view).toggle();
                // The label is rebuilt by counting checked flags across the whole list rather than
                // adjusting by one.
                updateMatchesCount();
            }
        });

        findViewById(R.id.confirm).setOnClickListener(this);

        leagueTitle = findViewById(R.id.league_title);
        seasonTitle = findViewById(R.id.season_title);
        matchCount = findViewById(R.id.matches_count);
        matchCount.setOnClickListener(this);

        leaguePicker = findViewById(R.id.league_picker);
        seasonPicker = findViewById(R.id.season_picker);

        // Spinner adapter backed by the leagues field; getView and getDropDownView render the same
        // title row.
        leagueAdapter = new SpinnerAdapter() {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CreatePoolActivity.this).inflate(R.layout.text_spinner_item, null);
                }
                TextView textView = convertView.findViewById(R.id.spinner_text);
                textView.setText(leagues.get(position).title);
                return convertView;
            }

            // Observers are not kept. The adapter reads the leagues field on every call, and the
            // picker is handed the adapter again each time that field is rebuilt.
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public int getCount() {
                return leagues.size();
            }

            @Override
            public Object getItem(int position) {
                return leagues.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0 and no stable ids, so selection is resolved by position
                // through getItem.
                return 0;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CreatePoolActivity.this).inflate(R.layout.text_spinner_item, null);
                }
                TextView textView = convertView.findViewById(R.id.spinner_text);
                textView.setText(leagues.get(position).title);
                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return leagues.size() == 0;
            }
        };

        leaguePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing league refilters seasons, then rebuilds the matches list and titles.
                league = (League)leagueAdapter.getItem(position);
                getSeasonContent();
                getMatches();
                updateTitles();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same shape as the league adapter, but reads the seasons field.
        seasonAdapter = new SpinnerAdapter() {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CreatePoolActivity.this).inflate(R.layout.text_spinner_item, null);
                }
                TextView textView = convertView.findViewById(R.id.spinner_text);
                textView.setText(seasons.get(position).title);
                return convertView;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public int getCount() {
                return seasons.size();
            }

            @Override
            public Object getItem(int position) {
                return seasons.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CreatePoolActivity.this).inflate(R.layout.text_spinner_item, null);
                }
                TextView textView = convertView.findViewById(R.id.spinner_text);
                textView.setText(seasons.get(position).title);
                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return seasons.size() == 0;
            }
        };

        seasonPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike a league change, picking a season keeps the season list and only rebuilds
                // the matches and titles.
                season = (Season)seasonAdapter.getItem(position);
                getMatches();
                updateTitles();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Both lists are still empty here, so the spinners show nothing until loadContents
        // finishes.
        leaguePicker.setAdapter(leagueAdapter);
        seasonPicker.setAdapter(seasonAdapter);

        // Titles show the none string and the count shows zero until data arrives.
        updateTitles();
        updateMatchesCount();
        loadContents();
    }

    /**
     * Counts ticked matches in the current list; an empty list gives 0, which confirm treats as
     * nothing selected.
     */
    private int getSelectedCount() {
        int count = 0;
        for (Match match : matches) {
            if (match.checked) {
                count++;
            }
        }
        return count;
    }

    private void updateMatchesCount() {
        matchCount.setText(String.format(getString(R.string.matches_count), getSelectedCount()));
    }

    private void loadContents() {
        // Clearing the picks first means updateContents falls back to the first league and season
        // that pass the filters.
        league = null;
        season = null;

        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        // Seasons are requested only after leagues succeed; if either call fails the dialog is
        // hidden and the lists stay as they were, with no error dialog.
        dataModel.loadLeague(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                dataModel.loadSeason(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        // Posted after the hide message, so the handler closes the dialog before
                        // rebuilding the pickers.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(DatabaseError error) {
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    }
                });
            }

            @Override
            public void onFailure(DatabaseError error) {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no menu item falls through to the default handling.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the count label switches between all and none ticked.
            case R.id.matches_count:
                toggleSelection();
                break;
            case R.id.confirm:
                // League, season and at least one ticked match are all required before the name
                // prompt appears; otherwise one generic error dialog covers every case.
                if (league != null && season != null && getSelectedCount() != 0) {
                    Utils.showEditBoxDialog(this, R.string.create_pool_title, R.string.input_pool_title, new Utils.EditBoxDialogCallback() {
                        @Override
                        public void onPositiveClick(String text) {
                            // A blank name shows the same error dialog as a missing selection and
                            // leaves the screen open.
                            if (TextUtils.isEmpty(text)) {
                                uiHandler.sendEmptyMessage(UIHandler.MSG_CONFIRM_ERROR);
                            } else {
                                Pool pool = new Pool("");
                                pool.leagueId = league.id;
                                pool.seasonId = season.id;
                                pool.clubId = myClub.id;
                                pool.entryCoin = 5; // fixed value
                                pool.title = text;
                                // The creator is the first and only member of the new pool.
                                pool.users = new ArrayList<>();
                                pool.users.add(dataModel.user.uid);
                                pool.matches = new ArrayList<>();
                                // Only ticked match ids are added, in the order they appear in the
                                // list.
                                for (Match match : matches) {
                                    if (match.checked) {
                                        pool.matches.add(match.id);
                                    }
                                }
                                // No bets yet; an empty list is stored rather than null.
                                pool.bets = new ArrayList<>();

                                uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
                                dataModel.postNewPool(CreatePoolActivity.this, pool, myClub, new FirebaseDatabaseListener() {
                                    @Override
                                    public void onSuccess() {
                                        // On success the dialog closes and the screen finishes; on
                                        // failure it stays open so the user can try again.
                                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS_FINISH);
                                    }

                                    @Override
                                    public void onFailure(DatabaseError error) {
                                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                                        uiHandler.sendEmptyMessage(UIHandler.MSG_CONFIRM_ERROR);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_CONFIRM_ERROR);
                }
                break;
        }
    }

    private void toggleSelection() {
        // Selects all if any match is unticked, otherwise clears all: with 3 of 5 ticked all 5
        // become ticked, and with 5 of 5 all become unticked. An empty list takes the clear branch
        // and changes nothing.
        if (getSelectedCount() < matches.size()) {
            // select all
            for (Match match : matches) {
                match.checked = true;
            }
        } else {
            // deselect all
            for (Match match : matches) {
                match.checked = false;
            }
        }
        updateMatchesCount();
        // The same list is handed back to the adapter so its rows reflect the new flags.
        adapter.changeData(matches, league, season);
    }

    private void showProgressDialog() {
        // A new dialog is built on every show and replaces the field.
        progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load or post still running when the screen goes leaves no dialog behind.
        hideProgressDialog();
    }

    private void updateTitles() {
        leagueTitle.setText(league == null ? getString(R.string.none) : league.title);
        seasonTitle.setText(season == null ? getString(R.string.none) : season.title);
    }

    /**
     * Keeps only leagues whose category equals the club's. The current league stays if contains
     * finds it in the new list, otherwise the first kept league is taken; with none kept, league
     * becomes null.
     */
    private void getLeagueContent() {
        leagues = new ArrayList<>();
        for (League league : dataModel.leagueList) {
            if (league.category.equals(myClub.category)) {
                leagues.add(league);
            }
        }

        if (leagues.size() <= 0) {
            this.league = null;
        } else {
            if (this.league == null || !leagues.contains(this.league)) {
                this.league = leagues.get(0);
            }
        }
        leaguePicker.setAdapter(leagueAdapter);
    }

    /**
     * Reads league.id, so it expects league to be set. Keeps seasons of that league whose end is
     * at or after the current time, so a season that ended earlier than now is dropped; the
     * current season stays if still listed, otherwise the first kept one is chosen, or null if
     * none remain.
     */
    private void getSeasonContent() {
        seasons = new ArrayList<>();
        for (Season season : dataModel.seasonList) {
            if (season.leagueId.equals(league.id) &&
                    season.end >= Utils.getCurTime()) {
                seasons.add(season);
            }
        }

        if (seasons.size() <= 0) {
            this.season = null;
        } else {
            if (this.season == null || !seasons.contains(this.season)) {
                this.season = seasons.get(0);
            }
        }
        seasonPicker.setAdapter(seasonAdapter);
    }

    /**
     * Builds a fresh list from the season's match ids through the data model, keeping the season's
     * order; with no season the adapter receives an empty list.
     */
    private void getMatches() {
        matches = new ArrayList<>();
        if (season != null) {
            for (String matchId : season.matches) {
                matches.add(dataModel.getMatch(matchId));
            }
        }
        adapter.changeData(matches, league, season);
    }

    /**
     * Order matters: seasons are filtered by the chosen league and matches come from the chosen
     * season, so each step depends on the one before it.
     */
    private void updateContents() {
        getLeagueContent();
        getSeasonContent();
        getMatches();
        updateTitles();
    }

    /**
     * Created in onCreate with no looper argument, so it handles messages on the thread that
     * created it, one at a time in the order they were sent.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_CONFIRM_ERROR = 1003;
        public static final int MSG_HIDE_PROGRESS_FINISH = 1004;

        /**
         * Weak so that a pending message does not keep a destroyed activity alive; messages that
         * arrive after it is collected are dropped.
         */
        private WeakReference<CreatePoolActivity> activityRef;

        public UIHandler(CreatePoolActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreatePoolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    activity.showProgressDialog();
                    break;
                case MSG_HIDE_PROGRESS:
                    activity.hideProgressDialog();
                    break;
                case MSG_UPDATE_RECENT:
                    activity.updateContents();
                    break;
                case MSG_CONFIRM_ERROR:
                    Utils.showDialog(activity, R.string.confirm_pool_error);
                    break;
                // Sent only after a successful post; hides the dialog before finishing so it is
                // not left attached to a closing screen.
                case MSG_HIDE_PROGRESS_FINISH:
                    activity.hideProgressDialog();
                    activity.finish();
                    break;
            }
        }
    }
}
