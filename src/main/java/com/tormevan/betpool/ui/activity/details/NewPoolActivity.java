/*
 * Builds a new pool for the user's club. The screen loads leagues and seasons and lets the user
 * pick one of each. It turns the two typed coin amounts into a weekly prize plus three winner
 * prizes, and on confirm charges the club and posts the pool. onCreate subscribes to the club's
 * coin balance and starts loadContents, whose league-then-season loads fill the pickable league
 * list, and picking a league rebuilds the season list. Each prize edit reruns
 * updateCoinsDescription, which keeps myPool's coin fields current so onClick can validate them
 * directly, and background callbacks reach the UI only through UIHandler messages.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One onClick serves the confirm button, both picker rows and the coin action view in the menu.
 */
public class NewPoolActivity extends AppCompatActivity implements View.OnClickListener{
    private BetpoolDataModel dataModel;
    /**
     * Handle returned by listenMyClubCoin; onDestroy hands it back to stop the balance updates.
     */
    private ValueEventListener listener;

    /**
     * Chosen season; null until the user picks one, and set back to null whenever a league is
     * picked or the lists reload.
     */
    private Season season;
    /**
     * Seasons of the chosen league that have not yet ended; these are the choices shown by the
     * season dialog.
     */
    private ArrayList<Season> seasons;
    private League league;
    /**
     * Leagues this club may use: every loaded league when the club has open_squad set, otherwise
     * only those whose category equals the club's.
     */
    private ArrayList<League> leagues;
    /**
     * Match objects resolved from the chosen season's match ids by getMatches.
     */
    private ArrayList<Match> matches;
    private Club myClub;
    /**
     * Pool being built: its coin fields are rewritten on every prize edit, while the rest is
     * filled only once confirm passes validation.
     */
    private Pool myPool;
    private UIHandler uiHandler;

    private TextView poolTitle;
    private TextView season_weeks_available;
    private RoundedImageView leagueIcon;
    private TextView leagueTitle;
    private TextView seasonTitle;
    private TextView feeToRegister;
    private TextView pool_prize_weekly_coins;
    private TextView pool_prize_weekly_coins_description;
    private TextView pool_prize_coins;
    private TextView pool_prize_coins_description;

    private ProgressDialog progressDialog;
    /**
     * Null until the options menu exists, which is why updateCoinLayout checks it before use.
     */
    private MenuItem coinItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_pool_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.new_pool_activity);

        dataModel = BetpoolDataModel.getInstance();
        // The club comes from the signed-in user's clubId; its balance is shown in the menu and
        // checked before the pool is created.
        myClub = dataModel.getClub(dataModel.user.clubId);
        listener = dataModel.listenMyClubCoin(myClub, new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                // Balance changes arrive from a database callback, so the menu refresh is posted
                // through the handler.
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_COIN);
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
            }
        });
        // The pool starts with an empty id; the transaction posted after a successful create reads
        // myPool.id.
        myPool = new Pool("");
        matches = new ArrayList<>();
        leagues = new ArrayList<>();
        seasons = new ArrayList<>();
        uiHandler = new UIHandler(this);

        poolTitle = findViewById(R.id.pool_title);
        leagueIcon = findViewById(R.id.league_icon);
        leagueTitle = findViewById(R.id.league_title);
        seasonTitle = findViewById(R.id.season_title);
        season_weeks_available = findViewById(R.id.season_weeks_available);
        feeToRegister = findViewById(R.id.fee_to_register);
        pool_prize_weekly_coins = findViewById(R.id.pool_prize_weekly_coins);
        pool_prize_weekly_coins_description = findViewById(R.id.pool_prize_weekly_coins_description);
        pool_prize_coins = findViewById(R.id.pool_prize_coins);
        pool_prize_coins_description = findViewById(R.id.pool_prize_coins_description);
        // Both prize fields recompute on every text change, so myPool's coin values always match
        // what is typed.
        pool_prize_weekly_coins.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCoinsDescription();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        pool_prize_coins.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateCoinsDescription();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.select_league).setOnClickListener(this);
        findViewById(R.id.select_season).setOnClickListener(this);

        // Titles are cleared, loading starts, and the descriptions show zero weeks until a season
        // is chosen.
        updateTitles();
        loadContents();
        updateCoinsDescription();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops club coin updates once the screen is gone, and dismisses a dialog still shown.
        if (listener != null) {
            // Uses the same club and handle that onCreate passed to listenMyClubCoin.
            dataModel.clearListenMyClubCoin(myClub, listener);
        }
        hideProgressDialog();
    }

    /**
     * Derives myPool's prize split from the two prize fields and refreshes the weeks, weekly-total
     * and winner labels; with no season only the labels change, using zero weeks.
     */
    private void updateCoinsDescription() {
        // The weeks label shows 0 until a season is chosen.
        season_weeks_available.setText(String.format(getString(R.string.season_weeks_available), season == null ? 0 : season.getAvailableWeeksCount()));
        int availableWeeksCount = 0;
        if (season != null) {
            availableWeeksCount = season.getAvailableWeeksCount();
            // Empty or non-numeric weekly text counts as 0 and is only logged.
            int weeklyCoin = 0;
            try {
                weeklyCoin = Integer.parseInt(pool_prize_weekly_coins.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            myPool.weekCoin = weeklyCoin;
            try {
                final int coins = Integer.parseInt(pool_prize_coins.getText().toString());
                // The long cast keeps weekCoin × weeks from overflowing int before it is compared
                // with the typed total.
                long winnerDefaultCoins = (long) weeklyCoin * availableWeeksCount;
                // Example: weekly 10 over 5 weeks reserves 50; a total of 150 leaves 100, split
                // 60/30/10, so initCoin is 150. Casting each share down to int drops fractions: a
                // rest of 101 still gives 60/30/10, so initCoin is 150, not 151.
                if (coins > winnerDefaultCoins) {
                    // What is left after the weekly prizes goes 60/30/10 to the top three
                    float coinsRest = coins - winnerDefaultCoins;
                    myPool.winnerCoin1 = (int) (coinsRest * 0.6f);
                    myPool.winnerCoin2 = (int) (coinsRest * 0.3f);
                    myPool.winnerCoin3 = (int) (coinsRest * 0.1f);
                    myPool.initCoin = myPool.winnerCoin1 + myPool.winnerCoin2 + myPool.winnerCoin3 + (int) winnerDefaultCoins;
                } else {
                    myPool.winnerCoin1 = 0;
                    myPool.winnerCoin2 = 0;
                    myPool.winnerCoin3 = 0;
                    myPool.initCoin = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                myPool.winnerCoin1 = 0;
                myPool.winnerCoin2 = 0;
                myPool.winnerCoin3 = 0;
                myPool.initCoin = 0;
            }
        }
        // Weekly total shown is weekCoin × weeks, e.g. 10 × 5 = 50; with no season the weeks are
        // 0, so it shows 0.
        pool_prize_weekly_coins_description.setText(String.format(
                getString(R.string.pool_prize_weekly_coins_description),
                (long) myPool.weekCoin * availableWeeksCount));

        pool_prize_coins_description.setText(String.format(
                getString(R.string.pool_prize_coins_description),
                myPool.winnerCoin1,
                myPool.winnerCoin2,
                myPool.winnerCoin3,
                myPool.initCoin));
    }

    /**
     * Clears the selection and shows progress, then loads leagues and, only after that succeeds,
     * seasons; either failure just hides the progress.
     */
    private void loadContents() {
        league = null;
        season = null;
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        dataModel.loadLeague(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                dataModel.loadSeason(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        // The league list is rebuilt inside the callback before the UI messages
                        // are posted, so the picker sees the new list.
                        updateLeagueContent();
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        // Refreshes titles, now empty because updateLeagueContent cleared the
                        // league, and the match list.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(DatabaseError databaseError) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secondary_menu, menu);
        coinItem = menu.findItem(R.id.menu_coin);
        // The coin item's action view is swapped for the coin layout before updateCoinLayout looks
        // it up.
        MenuItemCompat.setActionView(coinItem, R.layout.coin_layout);
        updateCoinLayout();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves as back and falls through to return true, so every item is reported
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
            default:
                return true;
        }
    }

    /**
     * Shows the club's coin count in the menu and routes taps on that view to onClick.
     */
    private void updateCoinLayout() {
        if (coinItem != null) {
            View view = MenuItemCompat.getActionView(coinItem);
            view.setOnClickListener(this);
            TextView text = view.findViewById(R.id.coin);
            text.setText(String.valueOf(myClub.clubCoins));
            RoundedImageView coinImage = view.findViewById(R.id.coin_icon);
            coinImage.setImageResource(R.drawable.tickets_color_icon);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // League, season, title and fee are all required before any coin checks.
                if (league == null || season == null || TextUtils.isEmpty(poolTitle.getText()) || TextUtils.isEmpty(feeToRegister.getText())) {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_CONFIRM_ERROR);
                } else if (myPool.initCoin == 0 || myPool.weekCoin == 0) {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_COIN_ERROR);
                } else {
                    int fee;
                    try {
                        fee = Integer.parseInt(feeToRegister.getText().toString());
                        // The fee must parse as a positive integer; each break leaves the whole
                        // switch, so nothing is posted.
                        if (fee <= 0) {
                            uiHandler.sendEmptyMessage(UIHandler.MSG_CONFIRM_ERROR);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        uiHandler.sendEmptyMessage(UIHandler.MSG_CONFIRM_ERROR);
                        break;
                    }

                    myPool.leagueId = league.id;
                    myPool.seasonId = season.id;
                    myPool.clubId = myClub.id;
                    myPool.entryCoin = fee;
                    myPool.title = poolTitle.getText().toString();
                    myPool.users = new ArrayList<>();
                    myPool.users.add(dataModel.user.uid);
                    myPool.matches = new ArrayList<>();
                    // Match ids are copied into a new list, so the pool does not share the
                    // season's list.
                    for (String id : season.matches) {
                        myPool.matches.add(id);
                    }
                    myPool.bets = new ArrayList<>();
                    myPool.seasonStart = season.start;
                    myPool.seasonEnd = season.end;
                    // The club must hold at least initCoin, the amount the confirmation prompt
                    // then asks the user to spend.
                    if (myClub.clubCoins < myPool.initCoin) {
                        Utils.showDialog(NewPoolActivity.this, R.string.pool_prize_club_coin_error);
                    } else {
                        Utils.showQueryDialog(
                                NewPoolActivity.this,
                                String.format(
                                        getString(R.string.pool_prize_club_coin_prompt),
                                        myPool.initCoin),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
                                        // On success a pool-create transaction for initCoin is
                                        // posted with no context or callback, then the screen
                                        // closes; on failure progress is hidden and the confirm
                                        // error shown.
                                        dataModel.postNewPool(NewPoolActivity.this, myPool, myClub, new FirebaseDatabaseListener() {
                                            @Override
                                            public void onSuccess() {
                                                BetpoolDataModel.getInstance().postTransaction(null,
                                                        Transaction.getPoolCreateTransaction(myPool.id, myClub.id, myPool.initCoin),
                                                        null);
                                                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS_FINISH);
                                            }

                                            @Override
                                            public void onFailure(DatabaseError databaseError) {
                                                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                                                uiHandler.sendEmptyMessage(UIHandler.MSG_CONFIRM_ERROR);
                                            }
                                        });
                                    }
                                });
                    }
                }
                break;

            case R.id.select_league:
                // Titles are built in list order, so the tapped index picks the matching league.
                final String[] leagueNames = new String[this.leagues.size()];
                for (int i = 0; i < this.leagues.size(); ++i) {
                    leagueNames[i] = this.leagues.get(i).title;
                }
                AlertDialog.Builder leagueBuilder = new AlertDialog.Builder(NewPoolActivity.this);
                leagueBuilder.setTitle(R.string.select_league);
                leagueBuilder.setItems(leagueNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewPoolActivity.this.league = NewPoolActivity.this.leagues.get(which);
                        NewPoolActivity.this.leagueTitle.setText(NewPoolActivity.this.league.title);
                        // A new league rebuilds the season list and clears the chosen season, so
                        // the season must be picked again.
                        updateSeasonContent();
                        updateContents();
                    }
                });
                AlertDialog leagueDialog = leagueBuilder.create();
                leagueDialog.show();
                break;
            case R.id.select_season:
                // Before any league is chosen the season list is empty and the dialog shows no
                // items.
                final String[] seasonNames = new String[this.seasons.size()];
                for (int i = 0; i < this.seasons.size(); ++i) {
                    seasonNames[i] = this.seasons.get(i).title;
                }
                AlertDialog.Builder seasonBuilder = new AlertDialog.Builder(NewPoolActivity.this);
                seasonBuilder.setTitle(R.string.select_season);
                seasonBuilder.setItems(seasonNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewPoolActivity.this.season = NewPoolActivity.this.seasons.get(which);
                        NewPoolActivity.this.seasonTitle.setText(NewPoolActivity.this.season.title);
                        // Titles and matches refresh first, then the prize split is recomputed for
                        // the new season's week count.
                        updateContents();
                        updateCoinsDescription();
                    }
                });
                AlertDialog seasonDialog = seasonBuilder.create();
                seasonDialog.show();
                break;
        }
    }

    private void showProgressDialog() {
        // A new dialog is made on each show; hideProgressDialog acts on the most recent one.
        progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    private void updateTitles() {
        // Passing null clears the label when nothing is selected.
        this.leagueTitle.setText(league == null ? null : league.title);
        this.seasonTitle.setText(season == null ? null : season.title);
    }

    /**
     * Rebuilds the list with one dataModel lookup per match id of the chosen season, or leaves it
     * empty without a season.
     */
    private void getMatches() {
        matches = new ArrayList<>();
        if (season != null) {
            for (String matchId : season.matches) {
                matches.add(dataModel.getMatch(matchId));
            }
        }
    }

    /**
     * Clears the chosen league because it may not be in the rebuilt list.
     */
    private void updateLeagueContent() {
        this.leagues = new ArrayList<>();
        this.league = null;
        for (League league : dataModel.leagueList) {
            if (myClub.open_squad || league.category.equals(myClub.category)) {
                this.leagues.add(league);
            }
        }
    }

    /**
     * Needs league to be set; seasons whose end is earlier than now are left out.
     */
    private void updateSeasonContent() {
        this.seasons = new ArrayList<>();
        this.season = null;
        for (Season season : dataModel.seasonList) {
            if (season.leagueId.equals(league.id) && season.end >= Utils.getCurTime()) {
                this.seasons.add(season);
            }
        }
    }

    /**
     * Shared refresh after any selection change or reload.
     */
    private void updateContents() {
        getMatches();
        updateTitles();
    }

    /**
     * Created in onCreate, so its messages run on the main thread; the weak reference lets a
     * finished activity be collected while messages are still queued.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_CONFIRM_ERROR = 1003;
        public static final int MSG_HIDE_PROGRESS_FINISH = 1004;
        public static final int MSG_COIN_ERROR = 1005;
        public static final int MSG_UPDATE_COIN = 1006;
        private WeakReference<NewPoolActivity> activityRef;

        public UIHandler(NewPoolActivity activity) {
            activityRef = new WeakReference<NewPoolActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewPoolActivity activity = activityRef.get();
            // Messages arriving after the activity is gone are dropped.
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
                case MSG_HIDE_PROGRESS_FINISH:
                    // After a successful create, progress is hidden before the screen closes.
                    activity.hideProgressDialog();
                    activity.finish();
                    break;
                case MSG_COIN_ERROR:
                    Utils.showDialog(activity, R.string.pool_prize_error);
                    break;
                case MSG_UPDATE_COIN:
                    activity.updateCoinLayout();
                    break;
            }
        }
    }
}
