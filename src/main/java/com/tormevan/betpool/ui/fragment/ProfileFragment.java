/*
 * Shows the signed-in user's profile: name, location, points, photo, club, bet tallies, and a list
 * of per-team, per-league or per-sport statistics picked by a top tab bar. Network and database
 * callbacks do not touch views; they replace myStatistics or one of the three lists and post
 * message codes to UIHandler, which runs the matching view update. updateContents turns the
 * current lists and search text into filtered rows for all three adapters, and also refreshes the
 * header through updateInfo. A new photo goes from openDialog to onActivityResult for request
 * 1001, then through the cropper's result, then to uploadUserPhoto. The bottom tab bar hands
 * navigation to MainActivity, which replaces this whole fragment.
 */
package com.tormevan.betpool.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Team;
import com.tormevan.betpool.data.others.BetStatistics;
import com.tormevan.betpool.model.API;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.TransactionListActivity;
import com.tormevan.betpool.ui.activity.details.TutorialActivity;
import com.tormevan.betpool.ui.listView.StatisticsLeagueAdapter;
import com.tormevan.betpool.ui.listView.StatisticsSportAdapter;
import com.tormevan.betpool.ui.listView.StatisticsTeamAdapter;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the location, photo, transaction and tutorial views registered in
 * onCreateView; onClick tells them apart by view id.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Set once in onCreateView; initSearchBar looks up the search field through it, so it must be
     * assigned before that call.
     */
    private View rootView;

    /**
     * onCreateView reads dataModel.user.uid before any view is set up, so a user must already be
     * loaded when this fragment is created.
     */
    private BetpoolDataModel dataModel;

    // My Statistics
    private TextView bets_won;
    /**
     * Together with bets_won, written only by updateMyStatistics from the current myStatistics.
     */
    private TextView bets_played;
    private TextView bets_lost;
    private TextView bets_ratio;

    private TextView username;
    private TextView userLocation;
    private TextView userPoints;
    private TextView userTeam;
    private RoundedImageView teamIconView;
    private RoundedImageView userPhotoView;
    private RelativeLayout pickPhotoBtn;
    private LinearLayout changeLocation;
    private RelativeLayout open_transaction;
    private TextView open_transaction_unread_badge;

    /**
     * Starts as a statistics object built from the user's uid alone, so the first
     * updateMyStatistics call has something to show; loadMyStatistics replaces it as a whole when
     * the server answers with success true.
     */
    private BetStatistics myStatistics;
    /**
     * The loaders assign new list objects rather than clearing these, so new rows reach the
     * adapters through changeData in updateContents. The lists keep every row; only the copies
     * passed to the adapters are filtered.
     */
    private ArrayList<BetStatistics> teamStatistics = new ArrayList<>();
    private ArrayList<BetStatistics> leagueStatistics = new ArrayList<>();
    private ArrayList<BetStatistics> sportStatistics = new ArrayList<>();

    /**
     * One adapter per top tab; onTabSelected chooses which one listView shows, but updateContents
     * refreshes all three on every call.
     */
    private StatisticsTeamAdapter teamAdapter;
    private StatisticsLeagueAdapter leagueAdapter;
    private StatisticsSportAdapter sportAdapter;

    private ListView listView;

    private int curTab = 0;

    // Progress dialog
    private ProgressDialog progressDialog;
    /**
     * Created in onCreateView before any loader starts, because every network and database
     * callback posts its result here rather than touching views.
     */
    private UIHandler uiHandler;

    private NestedScrollView nestedScroll;

    /**
     * Holds the fragment through a WeakReference so that messages still queued do not keep a
     * destroyed fragment reachable. Each message code maps to one fragment action, and callbacks
     * send only codes, never data.
     */
    private static class UIHandler extends Handler {
        /**
         * The five codes only need to differ from each other; they are compared with msg.what and
         * nothing else.
         */
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_UPDATE_MY_STATS = 1003;
        public static final int MSG_SHOW_ERROR = 1004;

        private WeakReference<ProfileFragment> fragmentRef;

        public UIHandler(ProfileFragment fragment) {
            fragmentRef = new WeakReference<ProfileFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileFragment fragment = fragmentRef.get();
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

                case MSG_UPDATE_MY_STATS:
                    fragment.updateMyStatistics();
                    break;

                case MSG_SHOW_ERROR:
                    // Reached only while the fragment is added, so getActivity has a host activity
                    // for the dialog.
                    Utils.showDialog(fragment.getActivity(), R.string.network_error);
                    break;
            }
        }
    }

    /**
     * Top tabs 0, 1 and 2 stand for team, league and sport statistics. Every selection reloads the
     * user's own tallies as well as the matching list. For example, choosing tab 1 makes listView
     * show leagueAdapter at once, then loadLeagueStatistics empties leagueStatistics and fetches
     * it again.
     */
    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            curTab = tab.getPosition();
            loadMyStatistics();
            switch (tab.getPosition()) {
                case 0:
                    // The adapter is swapped before the load starts, so the list shows that
                    // adapter's current rows until MSG_UPDATE_RECENT brings fresh ones.
                    listView.setAdapter(teamAdapter);
                    loadTeamStatistics();
                    break;
                case 1:
                    listView.setAdapter(leagueAdapter);
                    loadLeagueStatistics();
                    break;
                case 2:
                    listView.setAdapter(sportAdapter);
                    loadSportStatistics();
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Bottom tabs 0 to 4 each build a new fragment and title and hand them to MainActivity.
     * Position 4 is this fragment's own tab. onCreateView selects it before adding this listener,
     * so the initial selection does not replace the fragment. Tapping it again counts as a
     * reselection, which does nothing.
     */
    TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // For a position outside 0 to 4, both stay null and are passed on as they are.
            Fragment fragment = null;
            String title = null;
            switch (tab.getPosition()) {
                case 0:
                    fragment = new StoreFragment();
                    title = getString(R.string.store);
                    break;
                case 1:
                    fragment = new JoinClubFragment();
                    title = getString(R.string.club);
                    break;
                case 2:
                    fragment = new PoolFragment();
                    title = getString(R.string.bet_pools);
                    break;
                case 3:
                    fragment = new StatisticsFragment();
                    title = getString(R.string.statistics);
                    break;
                case 4:
                    fragment = new ProfileFragment();
                    title = getString(R.string.profile);
                    break;
            }

            // Casts the host to MainActivity, so this fragment must be hosted there.
            MainActivity activity = (MainActivity)getActivity();
            activity.replaceFragment(fragment, title);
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
     * The temporary file the camera writes into. openDialog creates it, onSaveInstanceState stores
     * it, and onCreateView restores it, so a camera result still finds it after the fragment is
     * recreated.
     */
    private File cameraOutput;
    private TabLayout topLayout;

    /**
     * Null until the first keystroke. TextUtils.isEmpty treats null and "" alike, so both mean no
     * filter in updateContents.
     */
    private String searchStr = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params on the layout's root are not applied;
        // the returned view is attached by the fragment manager.
        rootView = inflater.inflate(R.layout.profile_fragment, null);

        uiHandler = new UIHandler(this);

        dataModel = BetpoolDataModel.getInstance();
        // Only present when the fragment is being recreated, for example after the activity was
        // destroyed while the camera app was open.
        if (savedInstanceState != null) {
            cameraOutput = (File) savedInstanceState.getSerializable("cameraOutput");
        }

        Utils.verifyStoragePermissions(getActivity());

        // Placeholder tallies for this uid, shown by updateMyStatistics until loadMyStatistics
        // gets a response.
        myStatistics = new BetStatistics(dataModel.user.uid);

        nestedScroll = (NestedScrollView) rootView.findViewById(R.id.nested_scroll);
        nestedScroll.setNestedScrollingEnabled(true);

        // Initialize Tab Layout
        tabLayout = (TabLayout) rootView.findViewById(R.id.bottom_tab);
        topLayout = (TabLayout) rootView.findViewById(R.id.tab_navigation);

        // No top tab is selected programmatically, so the initial team load is started directly
        // below, matching the teamAdapter set on listView.
        topLayout.addOnTabSelectedListener(topListener);

        // Selecting tab 4 before adding listener keeps this selection from calling
        // replaceFragment.
        tabLayout.getTabAt(4).select();
        tabLayout.addOnTabSelectedListener(listener);

        open_transaction = rootView.findViewById(R.id.open_transaction);
        open_transaction.setOnClickListener(this);
        open_transaction_unread_badge = rootView.findViewById(R.id.open_transaction_unread_badge);

        username = rootView.findViewById(R.id.username);
        userLocation = rootView.findViewById(R.id.user_location);
        userPoints = rootView.findViewById(R.id.user_points);
        userTeam = rootView.findViewById(R.id.team_name);
        teamIconView = rootView.findViewById(R.id.team_icon);

        bets_won = rootView.findViewById(R.id.bets_won);
        bets_played = rootView.findViewById(R.id.bets_played);
        bets_lost = rootView.findViewById(R.id.bets_lost);
        bets_ratio = rootView.findViewById(R.id.bets_ratio);

        userPhotoView = rootView.findViewById(R.id.user_icon);
        pickPhotoBtn = rootView.findViewById(R.id.upload_user_icon);
        pickPhotoBtn.setOnClickListener(this);

        changeLocation = rootView.findViewById(R.id.profile_edit_location);
        changeLocation.setOnClickListener(this);

        rootView.findViewById(R.id.open_tutorial).setOnClickListener(this);

        listView = (ListView) rootView.findViewById(R.id.list_view);

        teamAdapter = new StatisticsTeamAdapter(getActivity(), 0, teamStatistics);
        leagueAdapter = new StatisticsLeagueAdapter(getActivity(), 0, leagueStatistics);
        sportAdapter = new StatisticsSportAdapter(getActivity(), 0, sportStatistics);
        listView.setAdapter(teamAdapter);

        // Cached profile data and placeholder tallies are shown first, then loadMyStatistics and
        // loadTeamStatistics start the asynchronous refresh. The search watcher is attached last,
        // once the adapters it filters exist.
        updateInfo();
        updateMyStatistics();
        loadMyStatistics();
        loadTeamStatistics();

        initSearchBar();
        return rootView;
    }

    /**
     * Fetches the user's own win, loss and total tallies. On a response with success true, the
     * tallies sit two levels deep, as in {"success":true,"result":{"result":{...}}}. If success is
     * false or parsing throws, no message is posted, and the figures already shown stay.
     */
    private void loadMyStatistics() {
        API.getBetStatisticsSingle(getActivity(), dataModel.user.uid, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getBoolean("success")) {
                        myStatistics = new BetStatistics(response.getJSONObject("result").getJSONObject("result"));
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_MY_STATS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs in two stages: dataModel.loadTeam first, so that updateContents can turn each row's uid
     * into a team title through getTeam; then the HTTP request. The list is emptied and the
     * progress dialog shown right away. Every path after that posts MSG_HIDE_PROGRESS, and each
     * failure path also posts MSG_SHOW_ERROR.
     */
    private void loadTeamStatistics() {
        teamStatistics = new ArrayList<>();
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

        dataModel.loadTeam(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                // A false return means the request was not sent; the branch below then closes the
                // progress dialog and reports an error without refreshing the list.
                if (!API.getTeamStatistics(getActivity(), dataModel.user.uid, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // Hidden before parsing, so the dialog closes even if parsing throws.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);

                        try {
                            // Each array element wraps its figures under "result". If success is
                            // false, the list stays empty but the refresh is still posted. A
                            // JSONException partway through keeps the entries added before it and
                            // shows the network error.
                            if (response.getBoolean("success")) {
                                JSONArray arr = response.getJSONArray("result");

                                teamStatistics = new ArrayList<>();
                                for(int i = 0; i < arr.length(); i ++) {
                                    JSONObject j = arr.getJSONObject(i).getJSONObject("result");
                                    teamStatistics.add(new BetStatistics(j));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                        }

                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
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
                    // The request never started, so none of the handler's callbacks will run.
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                }
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                // If the team data cannot be loaded, the statistics request is never sent and the
                // list keeps its previous adapter rows.
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
            }
        });
    }

    /**
     * Same flow as loadTeamStatistics, but loadLeague runs first so that getLeague can turn row
     * uids into league titles for the search filter.
     */
    private void loadLeagueStatistics() {
        leagueStatistics = new ArrayList<>();
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

        dataModel.loadLeague(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                if (!API.getLeagueStatistics(getActivity(), dataModel.user.uid, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);

                        try {
                            if (response.getBoolean("success")) {
                                JSONArray arr = response.getJSONArray("result");

                                leagueStatistics = new ArrayList<>();
                                for(int i = 0; i < arr.length(); i ++) {
                                    JSONObject j = arr.getJSONObject(i).getJSONObject("result");
                                    leagueStatistics.add(new BetStatistics(j));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                        }

                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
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
            public void onFailure(DatabaseError databaseError) {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
            }
        });
    }

    /**
     * No database step here, because the sport filter in updateContents matches against the row's
     * uid string directly rather than a looked-up title.
     */
    private void loadSportStatistics() {
        sportStatistics = new ArrayList<>();
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

        if (!API.getSportStatistics(getActivity(), dataModel.user.uid, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);

                try {
                    if (response.getBoolean("success")) {
                        JSONArray arr = response.getJSONArray("result");

                        sportStatistics = new ArrayList<>();
                        for(int i = 0; i < arr.length(); i ++) {
                            JSONObject j = arr.getJSONObject(i).getJSONObject("result");
                            sportStatistics.add(new BetStatistics(j));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                }

                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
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

    /**
     * Runs from onCreateView and again on every updateContents call, so a saved location or
     * uploaded photo appears once MSG_UPDATE_RECENT is handled. Picasso shows the default drawable
     * while the image loads.
     */
    private void updateInfo() {
        username.setText(dataModel.user.username);

        // Set Location
        userLocation.setText(dataModel.user.getLocation(getActivity()));

        // Set Points
        userPoints.setText(String.valueOf(dataModel.user.points));

        // Set Photo
        if (dataModel.user.photoUri != null) {
            Picasso.with(getActivity()).load(dataModel.user.photoUri).placeholder(R.drawable.player_photo_default).into(userPhotoView);
        } else {
            userPhotoView.setImageResource(R.drawable.player_photo_default);
        }

        // Null when the user's clubId has no loaded club, in which case the default icon and the
        // unknown text are shown.
        Club club = dataModel.getClub(dataModel.user.clubId);
        // Set Team
        if (club != null && club.iconUri != null) {
            Picasso.with(getActivity()).load(club.iconUri).placeholder(R.drawable.club_icon_default).into(teamIconView);
        } else {
            teamIconView.setImageResource(R.drawable.club_icon_default);
        }

        userTeam.setText(club != null ? club.title : getString(R.string.unknown));
    }

    /**
     * The ratio is formatted with two decimals followed by a literal percent sign; getRatio
     * returning 66.666 gives "66.67%". String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    private void updateMyStatistics() {
        bets_won.setText(String.valueOf(myStatistics.win));
        bets_lost.setText(String.valueOf(myStatistics.lose));
        bets_played.setText(String.valueOf(myStatistics.total));
        bets_ratio.setText(String.format("%.2f%%", myStatistics.getRatio()));
    }

    private void createTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_store, 0, 0);
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_profile, 0, 0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        TextView tabThree = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_pool, 0, 0);
        tabLayout.getTabAt(2).setCustomView(tabThree);

        TextView tabFour = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabFour.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_clan, 0, 0);
        tabLayout.getTabAt(3).setCustomView(tabFour);

        TextView tabFive = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabFive.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_statistics, 0, 0);
        tabLayout.getTabAt(4).setCustomView(tabFive);
    }

    /**
     * A fresh Intent is built in each branch that needs one. The location dialog exists only for
     * its own click.
     */
    @Override
    public void onClick(View view) {
        Dialog d = null;
        Intent i = new Intent();
        switch (view.getId()) {
            case R.id.profile_edit_location:
                // The dialog's field is prefilled with the current location, if there is one, so
                // OK without changes submits the same value again.
                View editView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null);
                final EditText etLocation = (EditText) editView.findViewById(R.id.edit_text);
                etLocation.setHint(R.string.user_location_hint);
                etLocation.setSingleLine(true);

                if (dataModel.user.location != null) {
                    etLocation.setText(dataModel.user.location);
                }

                d = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.user_location_msg)
                        .setView(editView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String location = etLocation.getText().toString();
                                // Empty input closes the dialog without a request or a message. A
                                // failed save hides the progress dialog and shows the network error.
                                if (!TextUtils.isEmpty(location)) {
                                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
                                    // On success, MSG_UPDATE_RECENT reruns updateInfo, which reads
                                    // the new location back through dataModel.user.getLocation.
                                    dataModel.submitUserLocation(getActivity(), location, new FirebaseDatabaseListener() {
                                        @Override
                                        public void onSuccess() {
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                                        }

                                        @Override
                                        public void onFailure(DatabaseError databaseError) {
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).create();
                d.show();
                break;

            case R.id.upload_user_icon:
                // Permissions are checked again here because they may have been refused or revoked
                // since onCreateView.
                Utils.verifyStoragePermissions(getActivity());
                openDialog();
                break;

            case R.id.open_transaction:
                i = new Intent(getContext(), TransactionListActivity.class);
                startActivity(i);
                break;

            case R.id.open_tutorial:
                i = new Intent(getContext(), TutorialActivity.class);
                startActivity(i);
                break;
        }
    }

    /**
     * On every keystroke, the full text is stored in searchStr and updateContents runs right away
     * on the UI thread, refiltering all three lists from the rows already loaded, without any
     * network call.
     */
    private void initSearchBar() {
        EditText etSearch = (EditText) rootView.findViewById(R.id.search_text);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchStr = String.valueOf(charSequence);
                updateContents();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Request code 1001 is the one openDialog passes to Utils.showImageDialog. When the result
     * carries no data URI, the image is taken to be a camera capture written to cameraOutput,
     * which openDialog set and onSaveInstanceState keeps if this fragment is recreated meanwhile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is processed only if the user did not cancel; RESULT_CANCELED leaves
        // cameraOutput in place and does nothing.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // A camera result can arrive with no Intent at all, so null data is treated the same
            // as a missing URI.
            Uri selectedMediaUri = data != null ? data.getData() : null;

            if (selectedMediaUri == null) {
                // Camera capture: no content URI returned, scan the written file to obtain one
                MediaScannerConnection.scanFile(getActivity(), new String[]{cameraOutput
                                .getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            // The scan callback does not run on the main thread, so the crop
                            // activity is started through runOnUiThread.
                            public void onScanCompleted(String path, Uri uri) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The crop is square and asks for 256 by 256 output. It is
                                        // started on the activity, so its result goes to the
                                        // activity's onActivityResult; the branch below runs here
                                        // only when that result is passed on to this fragment.
                                        CropImage.activity(uri)
                                                .setAspectRatio(1, 1)
                                                .setRequestedSize(256, 256)
                                                .start(getActivity());
                                    }
                                });
                            }
                        });
            } else {
                CropImage.activity(selectedMediaUri)
                        .setAspectRatio(1, 1)
                        .setRequestedSize(256, 256)
                        .start(getActivity());
            }
        }

        // Uploads the cropped image. On success, MSG_UPDATE_RECENT makes updateInfo load the
        // user's photoUri through Picasso again. On failure, only the progress dialog closes.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            Uri imageUri = CropImage.getActivityResult(data).getUri();

            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
            dataModel.uploadUserPhoto(getActivity(), imageUri, new FirebaseDatabaseListener() {
                @Override
                public void onSuccess() {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                }

                @Override
                public void onFailure(DatabaseError databaseError) {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                }
            });
        }

    }

    // Progress dialog
    private void showProgressDialog() {
        // A new dialog is created on each show, and hideProgressDialog closes the one stored here,
        // which is always the one from the most recent show.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    /**
     * With a search active, a team or league row is kept only if its title, looked up in
     * dataModel, contains the search text, ignoring case; rows whose title cannot be found are
     * hidden. For example, "ars" keeps a team titled "Arsenal", because "arsenal" contains "ars".
     * Sport rows are matched on their uid. All three adapters are rebuilt whichever tab is
     * showing.
     */
    private void updateContents() {
        updateInfo();

        ArrayList<BetStatistics> searched = new ArrayList<>();

        for(BetStatistics s : teamStatistics) {
            Team t = dataModel.getTeam(s.uid);
            if (TextUtils.isEmpty(searchStr) ||
                    (t != null && t.title.toLowerCase().contains(searchStr.toLowerCase()))) {
                searched.add(s);
            }
        }

        // The adapter gets a filtered copy, and teamStatistics is left whole, so clearing the
        // search brings every row back without a reload.
        teamAdapter.changeData(searched);

        searched = new ArrayList<>();
        for(BetStatistics s : leagueStatistics) {
            League l = dataModel.getLeague(s.uid);
            if (TextUtils.isEmpty(searchStr) ||
                    (l != null && l.title.toLowerCase().contains(searchStr.toLowerCase()))) {
                searched.add(s);
            }
        }

        leagueAdapter.changeData(searched);

        searched = new ArrayList<>();
        // Sport rows have no title lookup; the uid string itself is searched, ignoring case.
        for (BetStatistics s : sportStatistics) {
            if (TextUtils.isEmpty(searchStr) ||
                    s.uid.toLowerCase().contains(searchStr.toLowerCase())) {
                searched.add(s);
            }
        }

        sportAdapter.changeData(searched);
    }

    /**
     * Creates the camera's target file and offers the image chooser with request code 1001, which
     * onActivityResult checks for. If the file cannot be created, the IOException is printed and
     * no chooser appears.
     */
    private void openDialog() {

        try {
            // File.createTempFile puts random digits between the prefix and the .jpg suffix, so
            // each call makes a new file and does not overwrite an earlier capture.
            cameraOutput = File.createTempFile("tmp_picture", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            if (cameraOutput != null) {

                // A content URI through FileProvider lets the camera app write into this app's own
                // directory; the authority string must match the provider declared in the
                // manifest.
                final Uri uri = FileProvider.getUriForFile(getActivity(),
                        "com.tormevan.betpool.file.provider", cameraOutput);

                Utils.showImageDialog(getActivity(), uri, 1001);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read back in onCreateView. A File is Serializable, so it goes
        // into the bundle as it is, and a null value is stored as null.
        super.onSaveInstanceState(outState);
        // The camera may still be writing into cameraOutput when this fragment is recreated.
        outState.putSerializable("cameraOutput", cameraOutput);
    }
}
