/*
 * Shows one pool's matches week by week, with a strip of neighbouring week numbers, a progress
 * ring for the selected week and a count of the user's correct bets in it. onCreateView looks up
 * the pool by the id in the activity intent, wires the views and starts loadContents, which loads
 * matches and then the pool from the data model. The load callbacks only post messages to
 * UIHandler, which shows or hides the progress dialog and calls updateContents to filter the
 * sorted matches into the selected week and hand them to the adapter. The backward and forward
 * buttons move poolWeek and redraw the strip and the list, while the top tab bar swaps this
 * fragment for a sibling through PoolDetailsActivity.
 */
package com.tormevan.betpool.ui.fragment.details;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Bet;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.listView.BetListAdapter;
import com.tormevan.betpool.ui.view.NumPadSmallView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoolMatchesFragment extends Fragment implements View.OnClickListener {
    private BetpoolDataModel dataModel;

    private ArrayList<Match> matches;
    private Pool myPool;
    /**
     * Number of weeks in the pool's season, read once in onCreateView; it is the upper bound for
     * forward navigation and for the right half of the week strip.
     */
    private int poolWeekCount;
    /**
     * The pool's current week at creation time; it never changes here and is the reference for
     * greying later weeks' icons.
     */
    private Season.Week poolCurWeek;
    /**
     * The week being viewed; it starts equal to poolCurWeek and only progressWeek moves it, one
     * step at a time.
     */
    private Season.Week poolWeek;

    private View rootView;
    TabLayout topLayout;
    /**
     * Maps tab positions to fragments: 0 details, 1 chat, 2 a new instance of this fragment, each
     * handed to the activity to replace the current one.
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
            }

            ((PoolDetailsActivity)getActivity()).replaceFragment(fragment);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        // Reselecting the current tab does nothing, so it neither reloads nor recreates this
        // fragment.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private TextView week_title;
    private TextView week_start;
    private TextView week_end;
    private NumPadSmallView numPadView;

    /**
     * The ring shows elapsed time within the selected week; current_level shows that week's
     * number.
     */
    private CircularProgressIndicator level_progress;
    private TextView current_level;
    private TextView matches_text;
    /**
     * Slots 00 to 04 show the five weeks before the selected one (index-5 up to index-1), and
     * slots 05 to 09 show the five after it (index+1 up to index+5).
     */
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

    private ListView listView;

    private ProgressDialog progressDialog;
    private LinearLayout info_btn;

    /**
     * Created over the initially empty list; after loading it only receives the selected week's
     * subset through changeData.
     */
    private BetListAdapter adapter;

    /**
     * Every UI change triggered by a data callback goes through this handler.
     */
    private UIHandler uiHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Inflated with no parent, so layout params from a container are not applied to the root.
        rootView = inflater.inflate(R.layout.pool_matches_fragment, null);

        dataModel = BetpoolDataModel.getInstance();

        myPool = dataModel.getPool(getActivity().getIntent().getStringExtra("extra"));
        matches = new ArrayList<>();

        topLayout = rootView.findViewById(R.id.tab_navigation);
        // Tab 2 is selected before the listener is attached, so this initial selection does not
        // trigger a fragment replacement.
        topLayout.getTabAt(2).select();
        topLayout.addOnTabSelectedListener(topListener);

        poolWeekCount = myPool.getSeasonWeeksCount();
        poolCurWeek = myPool.getCurWeek();
        poolWeek = poolCurWeek;

        uiHandler = new UIHandler(this);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        // Until data arrives the list is empty and the empty_view is shown instead.
        adapter = new BetListAdapter(getActivity(), 0, matches, myPool);
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(R.id.empty_view));

        rootView.findViewById(R.id.backward_week).setOnClickListener(this);
        rootView.findViewById(R.id.forward_week).setOnClickListener(this);
        week_title = (TextView)rootView.findViewById(R.id.week_title);
        week_start = (TextView)rootView.findViewById(R.id.week_start);
        week_end = (TextView)rootView.findViewById(R.id.week_end);
        numPadView = (NumPadSmallView)rootView.findViewById(R.id.num_pad);
        // The countdown starts at zero; only updateTickTimer sets it to a real value.
        numPadView.updateValue(0);

        // initWeekView must run before updateWeekView, which writes to the fields it fills.
        initWeekView();

        updateHeader();
        updateWeekView();
        loadContents();

        return rootView;
    }

    private void initWeekView() {
        level_progress = (CircularProgressIndicator) rootView.findViewById(R.id.level_progress);
        level_progress.setVisibility(View.GONE);
        level_progress.setVisibility(View.VISIBLE);
        current_level = (TextView) rootView.findViewById(R.id.current_level);
        matches_text = (TextView) rootView.findViewById(R.id.matches_text);

        icon_layout_00 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_00);
        icon_layout_01 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_01);
        icon_layout_02 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_02);
        icon_layout_03 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_03);
        icon_layout_04 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_04);
        icon_layout_05 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_05);
        icon_layout_06 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_06);
        icon_layout_07 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_07);
        icon_layout_08 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_08);
        icon_layout_09 = (RelativeLayout) rootView.findViewById(R.id.icon_layout_09);
        level_00 = (TextView) rootView.findViewById(R.id.level_00);
        level_01 = (TextView) rootView.findViewById(R.id.level_01);
        level_02 = (TextView) rootView.findViewById(R.id.level_02);
        level_03 = (TextView) rootView.findViewById(R.id.level_03);
        level_04 = (TextView) rootView.findViewById(R.id.level_04);
        level_05 = (TextView) rootView.findViewById(R.id.level_05);
        level_06 = (TextView) rootView.findViewById(R.id.level_06);
        level_07 = (TextView) rootView.findViewById(R.id.level_07);
        level_08 = (TextView) rootView.findViewById(R.id.level_08);
        level_09 = (TextView) rootView.findViewById(R.id.level_09);
        icon_00 = (ImageView) rootView.findViewById(R.id.icon_00);
        icon_01 = (ImageView) rootView.findViewById(R.id.icon_01);
        icon_02 = (ImageView) rootView.findViewById(R.id.icon_02);
        icon_03 = (ImageView) rootView.findViewById(R.id.icon_03);
        icon_04 = (ImageView) rootView.findViewById(R.id.icon_04);
        icon_05 = (ImageView) rootView.findViewById(R.id.icon_05);
        icon_06 = (ImageView) rootView.findViewById(R.id.icon_06);
        icon_07 = (ImageView) rootView.findViewById(R.id.icon_07);
        icon_08 = (ImageView) rootView.findViewById(R.id.icon_08);
        icon_09 = (ImageView) rootView.findViewById(R.id.icon_09);
    }

    /**
     * Shows the milliseconds left until the selected week starts, clamped at zero: with start
     * 10,000 and now 4,000 it shows 6,000; once the week has started it stays at 0.
     */
    public void updateTickTimer() {
        long curTime = Utils.getCurTime();
        long endTime = poolWeek.start - curTime;
        Utils.getDateTimeString(poolWeek.start);

        if(endTime < 0 )
            endTime = 0;
        numPadView.updateValue(endTime);
    }

    /**
     * Redraws the week strip around poolWeek. With index 3 and 10 weeks, slots 00 to 02 are hidden
     * (they need index above 5, 4, 3), 03 and 04 show weeks 01 and 02, and all right-hand slots
     * show weeks 04 to 08 since 10-3 is at least 5. Icons of weeks after poolCurWeek use the grey
     * drawable, so when viewing the current week slots 05 to 09 are grey.
     */
    private void updateWeekView() {
        current_level.setText(Utils.get2DigitsStr(poolWeek.index));

        icon_layout_00.setVisibility(poolWeek.index>5 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_01.setVisibility(poolWeek.index>4 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_02.setVisibility(poolWeek.index>3 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_03.setVisibility(poolWeek.index>2 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_04.setVisibility(poolWeek.index>1 ? View.VISIBLE : View.INVISIBLE);

        icon_layout_05.setVisibility(poolWeekCount-poolWeek.index>=1 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_06.setVisibility(poolWeekCount-poolWeek.index>=2 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_07.setVisibility(poolWeekCount-poolWeek.index>=3 ? View.VISIBLE : View.INVISIBLE);
        icon_layout_08.setVisibility(poolWeekCount-poolWeek.index>=4 ? View.VISIBLE : View.INVISIBLE);
        // Written as the inverse test, but it is the same rule as the four lines above: visible
        // only when at least five weeks follow.
        icon_layout_09.setVisibility(poolWeekCount-poolWeek.index<5 ? View.INVISIBLE : View.VISIBLE);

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
        icon_00.setImageResource(((poolWeek.index - 5) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_01.setImageResource(((poolWeek.index - 4) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_02.setImageResource(((poolWeek.index - 3) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_03.setImageResource(((poolWeek.index - 2) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_04.setImageResource(((poolWeek.index - 1) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_05.setImageResource(((poolWeek.index + 1) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_06.setImageResource(((poolWeek.index + 2) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_07.setImageResource(((poolWeek.index + 3) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_08.setImageResource(((poolWeek.index + 4) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);
        icon_09.setImageResource(((poolWeek.index + 5) > poolCurWeek.index) ? R.drawable.bet_icon_grey : R.drawable.bet_icon);

        long curTime = Utils.getCurTime();
        // Elapsed milliseconds since the week began, or 0 before it begins; two days in gives
        // 172,800,000 out of the total below.
        double progress = curTime > poolWeek.start ? curTime - poolWeek.start : 0;
        // progress over one week in milliseconds
        level_progress.setProgress(progress, 7 * 24 * 3600 * 1000);
        week_title.setText("Week " + Utils.get2DigitsStr(poolWeek.index));
        week_start.setText(Utils.getSimpleDateString(poolWeek.start));
        // The week's end is exclusive, as getBets' start < end test shows, so one millisecond is
        // subtracted to display the last day inside the week.
        week_end.setText(Utils.getSimpleDateString(poolWeek.end - 1));
    }

    /**
     * Loads in two chained steps: matches first, then the pool, and only when both succeed is the
     * list rebuilt and shown; either failure just closes the progress dialog.
     */
    private void loadContents() {
        // A fresh list so that a reload does not append the pool's matches a second time.
        matches = new ArrayList<>();
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

        dataModel.loadMatch(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                dataModel.loadPool(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        // Looked up by the id it already holds: the user may have left the screen
                        // meanwhile, and the fragment then has no activity to read the extra from.
                        myPool = dataModel.getPool(myPool.id);

                        Match match;
                        // Match ids that the data model cannot resolve are skipped rather than
                        // added as null.
                        for (String matchId : myPool.matches) {
                            match = dataModel.getMatch(matchId);
                            if (match != null)
                                matches.add(match);
                        }
                        // Sorted by start time, with the long difference passed to
                        // Utils.getSortInt to produce the comparator's int result.
                        Collections.sort(matches, new Comparator<Match>() {
                            @Override
                            public int compare(Match m1, Match m2) {
                                return Utils.getSortInt(m1.start - m2.start);
                            }
                        });
                        // Posted through the handler so the dialog and views are touched on the
                        // thread that created it in onCreateView.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(DatabaseError e) {
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    }
                });
            }

            @Override
            public void onFailure(DatabaseError e) {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    /**
     * Moves one week while staying within 1..poolWeekCount; at an edge the week stays the same,
     * e.g. forward on week 10 of 10 stays on 10, but the strip and list are still redrawn.
     */
    private void progressWeek(boolean forward) {
        if (forward) {
            if (poolWeek.index < poolWeekCount) poolWeek = poolWeek.getNext();
        } else {
           if (poolWeek.index > 1) poolWeek = poolWeek.getPrev();
        }
        updateWeekView();
        updateContents();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backward_week:
                progressWeek(false);
                break;

            case R.id.forward_week:
                progressWeek(true);
                break;
        }
    }

    /**
     * A new dialog is created on each show, and hideProgressDialog acts on the most recently
     * created one.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    /**
     * Keeps the matches starting inside [week start, week end), counts those where the user's bet
     * names the same winner as the match, shows the result as "correct/total" and gives the subset
     * to the adapter. With four matches in the week and three right it shows "3/4"; an empty week
     * shows "0/0" and the empty view.
     */
    private void getBets() {
        Bet bet;
        int correctBets = 0;

        ArrayList<Match> dataContents = new ArrayList<>();
        for (Match item : matches) {
            if (item.start >= poolWeek.start && item.start < poolWeek.end) {
                dataContents.add(item);
            }
        }

        for (Match item : dataContents) {
            // The bet is looked up by pool, match and the signed-in user's uid; a missing bet or
            // one with no winner is not counted.
            bet = dataModel.getBet(myPool.id, item.id, dataModel.user.uid);
            if (bet != null && bet.winner != null && bet.winner.equals(item.winner)) {
                correctBets++;
            }
        }
        matches_text.setText(String.format(getString(R.string.matches_text), correctBets + "/" + dataContents.size()));
        // Only the subset goes to the adapter, so matches keeps the full sorted list for other
        // weeks.
        adapter.changeData(dataContents, myPool);
    }

    private void updateContents() {
        getBets();
        updateHeader();
    }

    private void updateHeader() {
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * fragment alive.
     */
    private static class UIHandler extends Handler {
        /**
         * Message codes; each switch case below handles one of them.
         */
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_CONFIRM_ERROR = 1003;
        public static final int MSG_HIDE_PROGRESS_FINISH = 1004;

        private WeakReference<PoolMatchesFragment> fragmentRef;

        public UIHandler(PoolMatchesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PoolMatchesFragment fragment = fragmentRef.get();
            // A collected fragment is skipped; a fragment the user left only closes its dialog.
            if (fragment == null || !fragment.isAdded() && msg.what != MSG_HIDE_PROGRESS) return;
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    fragment.showProgressDialog();
                    break;

                case MSG_HIDE_PROGRESS:
                    fragment.hideProgressDialog();
                    break;

                case MSG_UPDATE_RECENT:
                    fragment.updateContents();
                    break;

                case MSG_CONFIRM_ERROR:
                    // Shows an error dialog on the host activity.
                    Utils.showDialog(fragment.getActivity(), R.string.confirm_pool_error);
                    break;

                // Closes the dialog first, then finishes the host activity.
                case MSG_HIDE_PROGRESS_FINISH:
                    fragment.hideProgressDialog();
                    fragment.getActivity().finish();
                    break;
            }
        }
    }
}
