/*
 * Shows a pool's leaderboard: each pool member with their points, either over the whole pool or
 * for one chosen week. The pool, its members and its week data come from the cached model at
 * creation. Points come from an HTTP request whose JSON result is merged into a map pre-filled
 * with 0 for every member. The first tab shows overall points and the second shows a week header
 * where the user steps through weeks 1 to the season's week count. Each tab switch or week step
 * redraws the header and requests points again, and the network callbacks post messages to
 * UIHandler, which drives the progress dialog, the list refresh and the error dialog.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.model.API;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.ui.listView.LeaderboardPlayerListAdapter;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoolLeaderboardActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressDialog progressDialog;

    private BetpoolDataModel dataModel;
    /**
     * Must already be in the model cache for the "extra" id, since onCreate reads its week count,
     * current week and users straight away.
     */
    private Pool myPool;

    private LeaderboardPlayerListAdapter listAdapter;
    private ListView listView;
    /**
     * Pool members resolved once at creation; later requests only change their points.
     */
    private ArrayList<User> users;

    /**
     * Points by user id for the view being shown; replaced with a map of zeros for every member
     * before each request.
     */
    private HashMap<String, Integer> pointMap;

    private UIHandler uiHandler;

    // week header
    private Season.Week poolWeek;
    /**
     * Fixed at creation; poolWeek is the week shown in the weekly tab and starts equal to it.
     */
    private Season.Week poolCurWeek;
    private int poolWeekCount;
    
    /**
     * False on the overall tab, true on the weekly tab; decides the week number sent with the
     * request.
     */
    private boolean showByWeek;

    private View pool_week_header;

    private TextView current_level;

    /**
     * Ten week cells around the shown week: 00 to 04 hold the five weeks before it, 05 to 09 the
     * five after it, and the shown week itself is in current_level.
     */
    private RelativeLayout icon_layout_00;
    private RelativeLayout icon_layout_01;
    private RelativeLayout icon_layout_02;
    private RelativeLayout icon_layout_03;
    private RelativeLayout icon_layout_04;
    private RelativeLayout icon_layout_05;
    private RelativeLayout icon_layout_06;
    private RelativeLayout icon_layout_07;
    private RelativeLayout icon_layout_08;
    private RelativeLayout icon_layout_09;


    private TextView level_00;
    private TextView level_01;
    private TextView level_02;
    private TextView level_03;
    private TextView level_04;
    private TextView level_05;
    private TextView level_06;
    private TextView level_07;
    private TextView level_08;
    private TextView level_09;

    private ImageView icon_00;
    private ImageView icon_01;
    private ImageView icon_02;
    private ImageView icon_03;
    private ImageView icon_04;
    private ImageView icon_05;
    private ImageView icon_06;
    private ImageView icon_07;
    private ImageView icon_08;
    private ImageView icon_09;

    private CircularProgressIndicator level_progress;

    private TextView week_title;
    private TextView week_start;
    private TextView week_end;
    private TextView matches_text;

    private LinearLayout info_btn;

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_leaderboard_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.leaderboard_title);

        dataModel = BetpoolDataModel.getInstance();
        myPool = dataModel.getPool(getIntent().getStringExtra("extra"));
        poolWeekCount = myPool.getSeasonWeeksCount();
        poolCurWeek = myPool.getCurWeek();
        poolWeek = poolCurWeek;

        users = dataModel.getAllUsers(myPool.users);
        pointMap = getDefaultPointMap();

        tabLayout = findViewById(R.id.tab_navigation);
        tabLayout.addOnTabSelectedListener(topListener);

        uiHandler = new UIHandler(this);
        listView = (ListView) findViewById(R.id.list_view);
        // Starts empty; users and points reach it through changeData when the first response is
        // handled.
        listAdapter = new LeaderboardPlayerListAdapter(this, new ArrayList<>());
        listView.setAdapter(listAdapter);

        initWeekView();

        dataModel = BetpoolDataModel.getInstance();
        // The first load runs with showByWeek still false, so it asks for overall points with week
        // 0.
        loadUserPoints();
        updateWeekView();
    }

    /**
     * Duplicate ids in myPool.users collapse into one key.
     */
    private HashMap<String, Integer> getDefaultPointMap() {
        HashMap<String, Integer> map = new HashMap<>();
        for (String uuid : myPool.users) {
            map.put(uuid, 0);
        }
        return map;
    }

    /**
     * Tab 0 is overall with the week header hidden, tab 1 is weekly with it shown; any selection
     * requests points again, and other positions keep the previous mode.
     */
    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            switch (tab.getPosition()) {
                case 0:
                    showByWeek = false;
                    pool_week_header.setVisibility(View.GONE);
                    break;
                case 1:
                    showByWeek = true;
                    pool_week_header.setVisibility(View.VISIBLE);
                    break;
            }
            loadUserPoints();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }};

    /**
     * Looks each view up once; the header starts hidden to match the overall tab.
     */
    private void initWeekView() {

        pool_week_header = findViewById(R.id.pool_week_header);
        pool_week_header.setVisibility(View.GONE);

        findViewById(R.id.backward_week).setOnClickListener(this);
        findViewById(R.id.forward_week).setOnClickListener(this);

        week_title = (TextView) findViewById(R.id.week_title);
        week_start = (TextView) findViewById(R.id.week_start);
        week_end = (TextView) findViewById(R.id.week_end);

        level_progress = (CircularProgressIndicator) findViewById(R.id.level_progress);
        level_progress.setVisibility(View.GONE);
        level_progress.setVisibility(View.VISIBLE);

        current_level = (TextView) findViewById(R.id.current_level);

        matches_text = (TextView) findViewById(R.id.matches_text);

        icon_layout_00 = (RelativeLayout) findViewById(R.id.icon_layout_00);
        icon_layout_01 = (RelativeLayout) findViewById(R.id.icon_layout_01);
        icon_layout_02 = (RelativeLayout) findViewById(R.id.icon_layout_02);
        icon_layout_03 = (RelativeLayout) findViewById(R.id.icon_layout_03);
        icon_layout_04 = (RelativeLayout) findViewById(R.id.icon_layout_04);
        icon_layout_05 = (RelativeLayout) findViewById(R.id.icon_layout_05);
        icon_layout_06 = (RelativeLayout) findViewById(R.id.icon_layout_06);
        icon_layout_07 = (RelativeLayout) findViewById(R.id.icon_layout_07);
        icon_layout_08 = (RelativeLayout) findViewById(R.id.icon_layout_08);
        icon_layout_09 = (RelativeLayout) findViewById(R.id.icon_layout_09);


        level_00 = (TextView) findViewById(R.id.level_00);
        level_01 = (TextView) findViewById(R.id.level_01);
        level_02 = (TextView) findViewById(R.id.level_02);
        level_03 = (TextView) findViewById(R.id.level_03);
        level_04 = (TextView) findViewById(R.id.level_04);
        level_05 = (TextView) findViewById(R.id.level_05);
        level_06 = (TextView) findViewById(R.id.level_06);
        level_07 = (TextView) findViewById(R.id.level_07);
        level_08 = (TextView) findViewById(R.id.level_08);
        level_09 = (TextView) findViewById(R.id.level_09);


        icon_00 = (ImageView) findViewById(R.id.icon_00);
        icon_01 = (ImageView) findViewById(R.id.icon_01);
        icon_02 = (ImageView) findViewById(R.id.icon_02);
        icon_03 = (ImageView) findViewById(R.id.icon_03);
        icon_04 = (ImageView) findViewById(R.id.icon_04);
        icon_05 = (ImageView) findViewById(R.id.icon_05);
        icon_06 = (ImageView) findViewById(R.id.icon_06);
        icon_07 = (ImageView) findViewById(R.id.icon_07);
        icon_08 = (ImageView) findViewById(R.id.icon_08);
        icon_09 = (ImageView) findViewById(R.id.icon_09);
    }

    private void updateWeekView() {

        // Every week number on the header is formatted through Utils.get2DigitsStr.
        current_level.setText(Utils.get2DigitsStr(poolWeek.index));

        // Left cells show only weeks that exist: with index 3, cells 00 to 02 would be weeks -2 to
        // 0 and stay invisible, while 03 and 04 show weeks 1 and 2.
        icon_layout_00.setVisibility(poolWeek.index > 5 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_01.setVisibility(poolWeek.index > 4 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_02.setVisibility(poolWeek.index > 3 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_03.setVisibility(poolWeek.index > 2 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_04.setVisibility(poolWeek.index > 1 ? View.VISIBLE : View.INVISIBLE);
        // Right cells show only up to poolWeekCount: with 10 weeks and index 8, count minus index
        // is 2, so 05 and 06 (weeks 9 and 10) show and 07 to 09 are hidden. INVISIBLE keeps their
        // space, so the row does not shift.
        icon_layout_05.setVisibility((poolWeekCount - poolWeek.index) >= 1 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_06.setVisibility((poolWeekCount - poolWeek.index) >= 2 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_07.setVisibility((poolWeekCount - poolWeek.index) >= 3 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_08.setVisibility((poolWeekCount - poolWeek.index) >= 4 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_09.setVisibility((poolWeekCount - poolWeek.index) >= 5 ? View.VISIBLE : View.INVISIBLE);

        // Labels are written for hidden cells too; only visibility decides what the user sees.
        level_00.setText(Utils.get2DigitsStr(poolWeek.index - 5));
        level_01.setText(Utils.get2DigitsStr(poolWeek.index - 4));
        level_02.setText(Utils.get2DigitsStr(poolWeek.index - 3));
        level_03.setText(Utils.get2DigitsStr(poolWeek.index - 2));
        level_04.setText(Utils.get2DigitsStr(poolWeek.index - 1));
        level_05.setText(Utils.get2DigitsStr(poolWeek.index + 1));
        level_06.setText(Utils.get2DigitsStr(poolWeek.index + 2));
        level_07.setText(Utils.get2DigitsStr(poolWeek.index + 3));
        level_08.setText(Utils.get2DigitsStr(poolWeek.index + 4));
        level_09.setText(Utils.get2DigitsStr(poolWeek.index + 5));

        // Cells for weeks after the current week get the grey icon: with current week 4 and shown
        // week 3, cell 05 (week 4) keeps the normal icon and cell 06 (week 5) turns grey.
        icon_00.setImageResource((poolWeek.index - 5 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_01.setImageResource((poolWeek.index - 4 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_02.setImageResource((poolWeek.index - 3 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_03.setImageResource((poolWeek.index - 2 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_04.setImageResource((poolWeek.index - 1 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_05.setImageResource((poolWeek.index + 1 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_06.setImageResource((poolWeek.index + 2 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_07.setImageResource((poolWeek.index + 3 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_08.setImageResource((poolWeek.index + 4 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_09.setImageResource((poolWeek.index + 5 > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);


        // Progress is the time elapsed since the shown week began, 0 before it starts, against a
        // full week in milliseconds (604,800,000), so 3.5 days into the week gives half.
        long curTime = Utils.getCurTime();
        double value = curTime > this.poolWeek.start ? (curTime - this.poolWeek.start) : 0;
        level_progress.setProgress(value, 1000 * 60 * 60 * 24 * 7);
        week_title.setText("Week " + Utils.get2DigitsStr(poolWeek.index));
        week_start.setText(Utils.getSimpleDateString(poolWeek.start));
        week_end.setText(Utils.getSimpleDateString(poolWeek.end - 1)); // end is exclusive, show the last moment of the week
    }

    private void loadUserPoints() {
        pointMap = getDefaultPointMap();
        // Week 0 asks for overall points. The progress dialog is shown only when getPoolPoints
        // returns true.
        if (API.getPoolPoints(this, myPool.id, (showByWeek ? poolWeek.index : 0), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog is hidden before parsing, so a parse error cannot leave it up.
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                try {
                    // A response with success false leaves every member at 0 but still refreshes
                    // the list. A uid repeated in the result keeps its last point value.
                    if (response.getBoolean("success")) {
                        JSONArray result = response.getJSONArray("result");
                        for (int i = 0; i < result.length(); i ++) {
                            JSONObject obj = result.getJSONObject(i);
                            String uid = obj.getString("uid");
                            int point = obj.getInt("point");
                            pointMap.put(uid, point);
                        }
                    }
                } catch (JSONException je) {
                    // A malformed entry stops the loop; points already parsed stay in the map and
                    // the refresh below still runs.
                    je.printStackTrace();
                }
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Each of the three failure overloads, for a JSON object, a JSON array or a plain
                // string body, hides the dialog, redraws with the all-zero map and then shows the
                // network error dialog.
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
            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        }
    }

    /**
     * Keeps poolWeek within 1 to poolWeekCount; at either end the week stays the same, but the
     * header is still redrawn and points requested again.
     */
    private void progressWeek(boolean forward) {
        if (forward) {
            if (poolWeek.index < poolWeekCount) {
                poolWeek = poolWeek.getNext();
            }
        } else {
            if (poolWeek.index > 1){
                poolWeek = poolWeek.getPrev();
            }
        }
        updateWeekView();
        // This runs on the overall tab too, where the request still sends week 0.
        loadUserPoints();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backward_week:
                progressWeek(false);
                break;
            case R.id.forward_week:
                progressWeek(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }


    /**
     * Runs on MSG_UPDATE_RECENT after any response, good or failed.
     */
    private void updateContents() {
        // load bet point list
        listAdapter.changeData(users, pointMap);
        updateWeekView();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive.
     */
    private static class UIHandler extends Handler {

        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_SHOW_ERROR = 1003;

        private WeakReference<PoolLeaderboardActivity> activityRef;

        public UIHandler(PoolLeaderboardActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PoolLeaderboardActivity activity = activityRef.get();
            // Once the activity has been collected, queued messages are dropped without effect.
            if (activity == null) {
                return;
            }
            switch(msg.what) {
                case UIHandler.MSG_SHOW_PROGRESS:
                    activity.showProgressDialog();
                    break;
                case UIHandler.MSG_HIDE_PROGRESS:
                    activity.hideProgressDialog();
                    break;
                case UIHandler.MSG_UPDATE_RECENT:
                    activity.updateContents();
                    break;
                case UIHandler.MSG_SHOW_ERROR:
                    Utils.showDialog(activity, R.string.network_error);
                    break;
            }
        }
    }
}
