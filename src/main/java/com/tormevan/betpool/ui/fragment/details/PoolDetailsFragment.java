/*
 * Shows one pool's detail screen: a header with league, club, week progress and member count, the
 * prize table, and the signed-in user's standing in the pool. It first draws from the cached pool
 * and club, then asks the API for the user's statistics. After that it reloads the pool and then
 * the club through the data model and redraws. Every dialog and redraw goes through a static
 * handler that holds the fragment weakly. The tab bar asks the hosting activity to swap in a
 * sibling fragment. The club owner can mark the pool finished, which posts to the API, reloads,
 * and sends a pool-ended notification to each member.
 */
package com.tormevan.betpool.ui.fragment.details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rachitgoyal.segmented.SegmentedProgressBar;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.main.UserStatistics;
import com.tormevan.betpool.model.API;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.model.TormevanNotificationModel;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.activity.popup.PoolWinnerPopup;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks on the winners and finish buttons come to onClick, and the handler messages call back
 * into the private update and dialog methods.
 */
public class PoolDetailsFragment extends Fragment implements View.OnClickListener {
    private BetpoolDataModel dataModel;

    private UIHandler uiHandler;
    private ProgressDialog progressDialog;

    private View rootView;

    /**
     * Only their visibility changes: updateHeader shows or hides them on every redraw, based on
     * the pool's finished state and on who owns the club.
     */
    private RelativeLayout winnersBtn, finishBtn;

    /**
     * Always reloaded by updateContents, so it follows whatever the data model holds after
     * loadPool and loadClub finish.
     */
    private Pool myPool;
    /**
     * Used as the number of segments in the week progress bar and as the denominator of the week
     * text.
     */
    private int poolWeekCount;
    /**
     * Its index is both the number of filled segments and the numerator of the week text.
     */
    private Season.Week poolCurWeek;
    private Season.Week poolWeek;

    private Club myClub;
    /**
     * Starts as a fresh object, so the first updateDetails shows whatever its no-arg constructor
     * sets. The loadDetails success callback overwrites its four fields.
     */
    private UserStatistics userStatistics;

    TabLayout topLayout;

    /**
     * Position 0 builds a new instance of this same fragment, 1 the chat and 2 the matches. The
     * result goes to the hosting PoolDetailsActivity, so this fragment must sit inside that
     * activity or the cast fails.
     */
    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Fragment fragment = null;

            switch (tab.getPosition()) {
                case 0:
                    fragment = new PoolDetailsFragment();
                    break;
                case 1:
                    fragment = new PoolChatFragment();
                    break;
                case 2:
                    fragment = new PoolMatchesFragment();
                    break;
                default:
                    break;
            }
            ((PoolDetailsActivity) getActivity()).replaceFragment(fragment);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pool_details_fragment, null);

        dataModel = BetpoolDataModel.getInstance();
        uiHandler = new UIHandler(this);

        // The pool id comes from the activity's "extra" intent string. myPool is dereferenced on
        // the next line, so the data model must already hold a pool for that id.
        myPool = dataModel.getPool(getActivity().getIntent().getStringExtra("extra"));
        myClub = dataModel.getClub(myPool.clubId);
        userStatistics = new UserStatistics();

        poolWeekCount = myPool.getSeasonWeeksCount();
        poolCurWeek = myPool.getCurWeek();

        topLayout = (TabLayout) rootView.findViewById(R.id.tab_navigation);
        // Selecting tab 0 before the listener is attached means the initial selection never calls
        // replaceFragment. For position 0, that call would create yet another instance of this
        // fragment.
        topLayout.getTabAt(0).select();
        topLayout.addOnTabSelectedListener(topListener);

        winnersBtn = (RelativeLayout) rootView.findViewById(R.id.pool_winners);
        winnersBtn.setOnClickListener(this);

        finishBtn = (RelativeLayout) rootView.findViewById(R.id.finish_pool);
        finishBtn.setOnClickListener(this);

        // Draw at once from cached data and default statistics. loadDetails then refreshes the
        // statistics and the cache in the background.
        updateHeader();
        updatePrize();
        updateDetails();
        loadDetails();

        return rootView;
    }

    /**
     * Shows progress, then requests the user's statistics for this pool. Success parses them and
     * hands off to loadContent. Every failure variant hides progress and redraws from the cache,
     * so the dialog never stays up.
     */
    private void loadDetails() {
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

        API.getPoolDetails(getContext(), myPool.id, dataModel.user.uid, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    boolean success = response.getBoolean("success");
                    JSONObject result = response.getJSONObject("result");

                    // The statistics are copied only when the server reports success. A
                    // JSONException thrown partway leaves the fields read so far in place and the
                    // rest as they were.
                    if (success && result != null) {
                        userStatistics.totalPoint = result.getInt("totalPoint");
                        userStatistics.overallRank = result.getInt("overallRank");
                        userStatistics.curWeekRank = result.getInt("curWeekRank");
                        userStatistics.totalWeekWon = result.getInt("totalWeekWon");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even after a parse error. It passes false because the dialog from
                // loadDetails is still showing, and loadContent's callbacks hide it.
                loadContent(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Messages run in the order sent, so the dialog closes before the redraw.
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the winners popup for this pool, passing its id under the same "extra" key
            // this screen reads.
            case R.id.pool_winners: {
                Intent intent = new Intent(getContext(), PoolWinnerPopup.class);
                intent.putExtra("extra", myPool.id);
                startActivity(intent);
                break;
            }
            case R.id.finish_pool: {
                // A pool already marked finished makes the tap do nothing, although updateHeader
                // already hides the button in that case.
                if (myPool != null && !myPool.finished) {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

                    API.postPoolFinished(getContext(), myPool.id, dataModel.user.uid, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            // loadContent starts asynchronous loads and returns at once. The
                            // notification loop below runs before the reloaded data is drawn.
                            loadContent(false);

                            // One notification per member uid, the club owner included if listed.
                            for (String userUid : myPool.users) {
                                TormevanNotificationModel.getInstance().sendPoolEndedNotification(getActivity(), userUid, myPool.id);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            // Hide, redraw from cache, then show the finish_pool_error dialog, in
                            // that queued order.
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
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    private void showProgressDialog(){
        // Builds a new dialog on each call and keeps only the latest in the field.
        // hideProgressDialog hands that latest one to Utils.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog(){
        Utils.hideProgressDialog(progressDialog);
    }

    private void updateHeader() {
        TextView league_title = (TextView)rootView.findViewById(R.id.league_title);
        TextView week_text = (TextView)rootView.findViewById(R.id.week_text);
        SegmentedProgressBar progressBar = (SegmentedProgressBar)rootView.findViewById(R.id.segmented_progress_bar);
        TextView club_members = (TextView)rootView.findViewById(R.id.club_members);
        TextView club_title = (TextView)rootView.findViewById(R.id.club_title);

        RoundedImageView league_icon = (RoundedImageView)rootView.findViewById(R.id.league_icon);
        RoundedImageView club_icon = (RoundedImageView)rootView.findViewById(R.id.club_icon);

        // The bar has one segment per season week, and segments 0 through index-1 are enabled. For
        // example, index 3 of 10 weeks fills segments 0, 1 and 2 and shows "Week 3/10". An index
        // of 0 fills none.
        progressBar.setDivisions(poolWeekCount);
        ArrayList<Integer> scheds = new ArrayList<>();
        for(int i = 0; i < poolCurWeek.index; i++){
            scheds.add(i);
        }
        progressBar.setEnabledDivisions(scheds);

        week_text.setText("Week " + poolCurWeek.index + "/" + poolWeekCount);

        League league = dataModel.getLeague(myPool.leagueId);
        dataModel.getSeason(myPool.seasonId);

        // A missing league or icon URI shows the bundled challenger_league drawable. Otherwise
        // Picasso uses that drawable as the placeholder while loading.
        if(league != null && league.iconUri != null){
            Picasso.with(getActivity())
                    .load(league.iconUri)
                    .placeholder(R.drawable.challenger_league)
                    .into(league_icon);
        }else{
            league_icon.setImageResource(R.drawable.challenger_league);
        }

        if(myClub != null && myClub.iconUri != null){
            Picasso.with(getActivity())
                    .load(myClub.iconUri)
                    .placeholder(R.drawable.club_icon_default)
                    .into(club_icon);
        }else{
            club_icon.setImageResource(R.drawable.club_icon_default);
        }

        if(league != null){
            league_title.setText(league.title);
        }

        // Member count reads as current users over the club's maximum, for example 4 users with
        // maxPlayers 10 gives "4/10". If the club is missing, the title and count keep their
        // previous text.
        if(myClub != null) {
            club_title.setText(myClub.title);
            club_members.setText(myPool.users.size() + "/" + myClub.maxPlayers);
        }

        // Winners show only for a finished pool with at least one winner. Finish shows only to the
        // club owner, and only while the pool is unfinished.
        winnersBtn.setVisibility(myPool != null && myPool.finished && myPool.winners.size() > 0 ? View.VISIBLE : View.GONE);
        finishBtn.setVisibility(myClub != null && myPool != null &&
                dataModel.user.uid.equals(myClub.owner) && !myPool.finished ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the prize table straight from the pool's coin fields. The description formats the
     * weekly coin amount into the prize_description string resource.
     */
    private void updatePrize() {
        TextView total_pool_prize = (TextView)rootView.findViewById(R.id.total_pool_prize);

        TextView prize_gold = (TextView)rootView.findViewById(R.id.prize_gold);
        TextView prize_sliver = (TextView)rootView.findViewById(R.id.prize_silver);
        TextView prize_copper = (TextView)rootView.findViewById(R.id.prize_copper);
        TextView prize_trophy = (TextView)rootView.findViewById(R.id.prize_trophy);
        TextView prize_description = (TextView)rootView.findViewById(R.id.prize_description);

        if(myPool != null) {
            total_pool_prize.setText(String.valueOf(myPool.initCoin));

            prize_gold.setText(String.valueOf(myPool.winnerCoin1));
            prize_sliver.setText(String.valueOf(myPool.winnerCoin2));
            prize_copper.setText(String.valueOf(myPool.winnerCoin3));

            prize_trophy.setText(String.valueOf(myPool.weekCoin));

            prize_description.setText(String.format(getString(R.string.prize_description), myPool.weekCoin));
        }
    }

    /**
     * Draws the signed-in user's card and pool statistics. The handler also calls it alone through
     * MSG_UPDATE_DETAILS.
     */
    private void updateDetails() {
        RoundedImageView user_thumb = (RoundedImageView) rootView.findViewById(R.id.user_thumb);
        TextView username = (TextView)rootView.findViewById(R.id.username);
        TextView user_location = (TextView)rootView.findViewById(R.id.user_location);
        TextView total_points = (TextView)rootView.findViewById(R.id.total_points);
        TextView overall_rank = (TextView)rootView.findViewById(R.id.overall_rank);
        TextView current_week_rank = (TextView)rootView.findViewById(R.id.current_week_rank);
        TextView total_weeks_won = (TextView)rootView.findViewById(R.id.total_weeks_won);

        if(dataModel.user.photoUri != null){
            Picasso.with(getActivity())
                    .load(dataModel.user.photoUri)
                    .placeholder(R.drawable.player_photo_default)
                    .into(user_thumb);
        }else{
            user_thumb.setImageResource(R.drawable.player_photo_default);
        }

        username.setText(dataModel.user.username);
        user_location.setText(dataModel.user.getLocation(getContext()));

        if(userStatistics != null) {
            total_points.setText(String.valueOf(userStatistics.totalPoint));
            // A rank of -1 is shown as "NaN" and any other value as its number, so -1 gives "NaN"
            // and 5 gives "5".
            overall_rank.setText(userStatistics.overallRank == -1 ? "NaN" : String.valueOf(userStatistics.overallRank));
            current_week_rank.setText(userStatistics.curWeekRank == -1 ? "NaN" : String.valueOf(userStatistics.curWeekRank));
            total_weeks_won.setText(String.valueOf(userStatistics.totalWeekWon));
        }
    }

    /**
     * Re-reads the pool and club from the data model before redrawing, so the views reflect what
     * the latest loadPool and loadClub left there.
     */
    private void updateContents(){
        myPool = dataModel.getPool(getActivity().getIntent().getStringExtra("extra"));
        myClub = dataModel.getClub(myPool.clubId);

        updateHeader();
        updatePrize();
        updateDetails();
    }

    /**
     * Pass true only when no dialog is already showing, since each show creates a new dialog.
     */
    private void loadContent(boolean isProgressVisible) {
        if(isProgressVisible) {
            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        }
        // The club load starts only after the pool load succeeds, and the redraw only after both
        // succeed. A failure at either step just hides progress and leaves the views as they were.
        dataModel.loadPool(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                dataModel.loadClub(new FirebaseDatabaseListener() {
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

            @Override
            public void onFailure(DatabaseError error) {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    /**
     * Static, and holds the fragment weakly, so messages waiting in the queue do not keep a
     * destroyed fragment alive.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_CONFIRM_ERROR = 1003;
        public static final int MSG_HIDE_PROGRESS_FINISH = 1004;
        public static final int MSG_SHOW_ERROR = 1005;
        public static final int MSG_UPDATE_DETAILS = 1006;

        private WeakReference<PoolDetailsFragment> fragmentRef;

        /**
         * The implicit Handler() super call binds to the looper of the constructing thread.
         * onCreateView runs on the main thread, so every message is handled there and may touch
         * views.
         */
        public UIHandler(PoolDetailsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // && binds tighter than ||, so the guard reads as null, or as detached together with
            // any code other than MSG_HIDE_PROGRESS.
            PoolDetailsFragment fragment = fragmentRef.get();
            // A collected fragment is skipped; a fragment the user left only closes its dialog.
            if (fragment == null || !fragment.isAdded() && msg.what != MSG_HIDE_PROGRESS) return;

            switch (msg.what) {
                case MSG_SHOW_PROGRESS: {
                    fragment.showProgressDialog();
                    break;
                }
                case MSG_HIDE_PROGRESS: {
                    fragment.hideProgressDialog();
                    break;
                }
                case MSG_UPDATE_RECENT: {
                    fragment.updateContents();
                    break;
                }
                // Closes the dialog, then finishes the hosting activity.
                case MSG_HIDE_PROGRESS_FINISH: {
                    fragment.hideProgressDialog();
                    fragment.getActivity().finish();
                    break;
                }
                case MSG_CONFIRM_ERROR: {
                    Utils.showDialog(fragment.getActivity(), R.string.confirm_pool_error);
                    break;
                }
                case MSG_SHOW_ERROR: {
                    Utils.showDialog(fragment.getActivity(), R.string.finish_pool_error);
                    break;
                }
                case MSG_UPDATE_DETAILS: {
                    fragment.updateDetails();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
