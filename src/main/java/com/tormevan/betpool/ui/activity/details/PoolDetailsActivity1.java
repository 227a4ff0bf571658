/*
 * Shows one pool: a header with league icon and title, season, pool title, entry coins, status and
 * match and bet counts, above a list of the pool's matches. The header is filled first from the
 * cached model, then loadContents reloads matches and, once that succeeds, pools, and turns the
 * pool's match ids into list rows. Progress changes and results reach the screen only as messages
 * to UIHandler, which refreshes the adapter and the header together.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseError;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.listView.BetListAdapter;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PoolDetailsActivity1 extends AppCompatActivity implements View.OnClickListener{

    /**
     * Made anew on each show request, so a hide acts on whichever dialog was made last.
     */
    private ProgressDialog progressDialog;

    private BetpoolDataModel dataModel;
    /**
     * Looked up by the id in the "extra" intent string, and replaced with the reloaded copy once
     * loadContents succeeds.
     */
    private Pool myPool;

    /**
     * Matches of myPool in the order of its match ids; rebuilt on every load and handed to the
     * adapter on refresh.
     */
    private ArrayList<Match> matches;
    private UIHandler uiHandler;

    private BetListAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_pool_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.pool_details_activity);

        dataModel = BetpoolDataModel.getInstance();
        // Read from the cached model so the header can be filled before the reload below finishes.
        // A pool not cached yet leaves the header to the reload.
        myPool = dataModel.getPool(getIntent().getStringExtra("extra"));

        matches = new ArrayList<>();
        uiHandler = new UIHandler(this);

        listView = (ListView) findViewById(R.id.list_view);
        // The adapter starts on a still empty list and a pool that may be null; real data reaches
        // it through changeData in getBets.
        adapter = new BetListAdapter(this, 0, matches, myPool);
        listView.setAdapter(adapter);

        // Without a cached pool the header stays blank until the reload posts MSG_UPDATE_RECENT.
        if (myPool != null) {
            updateHeader();
        }
        loadContents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running when the screen goes leaves no dialog behind.
        hideProgressDialog();
    }

    private void loadContents() {
        // A fresh list keeps a repeated load from adding onto the matches already shown; the
        // adapter only gets it through getBets.
        matches = new ArrayList<>();
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        // Matches load before pools so the pool's ids are resolved against freshly loaded matches.
        dataModel.loadMatch(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                dataModel.loadPool(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        myPool = dataModel.getPool(getIntent().getStringExtra("extra"));
                        // Ids with no loaded match are skipped, so a pool listing 5 ids of which 1
                        // is unknown shows 4 rows, while the header count, taken from
                        // myPool.matches, still says 5.
                        for (String uuid : myPool.matches) {
                            Match m = dataModel.getMatch(uuid);
                            if (m != null) {
                                matches.add(m);
                            }
                        }
                        // Both messages run in order on the handler's thread, so the dialog is
                        // gone before the list and header are redrawn.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(DatabaseError databaseError) {
                        // Either load failing only removes the dialog; the screen keeps whatever
                        // header and list it already had.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    }
                });
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    /**
     * Swaps the given fragment into content_frame; a null fragment is ignored.
     */
    public void replaceFragment(Fragment fragment) {
        if(fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * Home in the action bar acts as back, and every item is reported as handled by returning
     * true.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    /**
     * League and season are read by the pool's ids; when either is missing its title view keeps
     * its previous text and the icon falls back to the default league drawable.
     */
    private void updateHeader() {
        TextView league_title = (TextView) findViewById(R.id.league_title);
        TextView league_season_title = (TextView) findViewById(R.id.league_season_title);
        TextView entry_coins = (TextView) findViewById(R.id.entry_coins);
        TextView status = (TextView) findViewById(R.id.status);
        TextView join_now = (TextView) findViewById(R.id.join_now);
        TextView pool_title = (TextView) findViewById(R.id.pool_title);
        TextView matches = (TextView) findViewById(R.id.matches);
        TextView bets = (TextView) findViewById(R.id.bets);
        RoundedImageView league_icon = (RoundedImageView) findViewById(R.id.league_icon);
        League league = dataModel.getLeague(myPool.leagueId);
        Season season = dataModel.getSeason(myPool.seasonId);

        if (league != null && league.iconUri != null) {
            // The default drawable also shows while Picasso loads the icon URI.
            Picasso.with(this).load(league.iconUri).placeholder(R.drawable.challenger_league).into(league_icon);
        } else {
            league_icon.setImageResource(R.drawable.challenger_league);
        }
        if (league != null) {
            league_title.setText(league.title);
        }
        if (season != null) {
            league_season_title.setText(season.title);
        }

        pool_title.setText(myPool.title);
        entry_coins.setText(String.valueOf(myPool.entryCoin));
        // 0 empty, 1 ongoing, 2 joined, 3 finished
        switch (myPool.getStatus()) {
            case Pool.STATUS_EMPTY:
                status.setText(R.string.status_empty); break;
            case Pool.STATUS_ONGOING:
                status.setText(R.string.status_ongoing); break;
            case Pool.STATUS_JOINED:
                status.setText(R.string.status_joined); break;
            case Pool.STATUS_FINISHED:
                status.setText(R.string.status_finished); break;
        }

        // Both counts come from the pool's id lists, not from the resolved match list.
        matches.setText(String.valueOf(myPool.matches.size()));
        bets.setText(String.valueOf(myPool.bets.size()));
    }

    private void getBets() {
        adapter.changeData(matches, myPool);
    }


    /**
     * Runs on MSG_UPDATE_RECENT after a successful reload, when myPool is the reloaded copy.
     */
    private void updateContents() {
        getBets();
        updateHeader();
    }

    /**
     * Static, so it holds no hidden reference to the activity; the weak reference lets a finished
     * activity be collected while messages are still queued.
     */
    private static class UIHandler extends Handler {

        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_CONFIRM_ERROR = 1003;
        public static final int MSG_HIDE_PROGRESS_FINISH = 1004;

        private WeakReference<PoolDetailsActivity1> activityRef;

        public UIHandler(PoolDetailsActivity1 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, queued messages are dropped without effect.
            PoolDetailsActivity1 activity = activityRef.get();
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
                case UIHandler.MSG_CONFIRM_ERROR:
                    Utils.showDialog(activity, R.string.confirm_pool_error);
                    break;
                // Removes the dialog and then closes the screen.
                case UIHandler.MSG_HIDE_PROGRESS_FINISH:
                    activity.hideProgressDialog();
                    activity.finish();
                    break;
            }
        }
    }
}
