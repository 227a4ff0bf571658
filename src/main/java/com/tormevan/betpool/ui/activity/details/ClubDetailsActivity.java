/*
 * Shows one club's header, its live coin total and player count, and a searchable list of its
 * pools split over two tabs. onCreate looks the club up in the BetpoolDataModel singleton, fills
 * the header once and registers a coin listener. onResume and each tab change call loadPoolData,
 * which reloads pools between show and hide progress messages. Every UI change from a callback is
 * posted to UIHandler, whose MSG_UPDATE_RECENT runs updateContents to rebuild the list from the
 * data model's pools, the current tab and the search text. Tapping a pool opens its details only
 * for a club member who is already in that pool.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.listView.PoolListAdapter;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ClubDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private BetpoolDataModel dataModel;

    private ListView listView;
    private TabLayout poolNavigation;

    private TextView club_coins_total;
    private TextView club_players;

    /**
     * Index of the selected pool tab. getContents acts only on 0 and 1, so any other position
     * gives an empty list.
     */
    private int curTab = 0;
    private ProgressDialog progressDialog;

    /**
     * Looked up once in onCreate. updateContents later rereads clubCoins and playerIds from this
     * same object.
     */
    private Club myClub;

    private PoolListAdapter adapter;
    private LinearLayout club_coins_layout;
    private UIHandler uiHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setContentView(R.layout.club_details_activity);

        // Built before any listener or load is started, because their callbacks post to it.
        uiHandler = new UIHandler(this);

        dataModel = BetpoolDataModel.getInstance();
        // The club id arrives under the "extra" key. Every later step reads myClub, so this must
        // come before updateHeader.
        myClub = dataModel.getClub(getIntent().getStringExtra("extra"));
        setTitle(R.string.club_details);
        // The header is filled only here; of its figures, only the coin total and player count are
        // refreshed later.
        updateHeader();

        poolNavigation = findViewById(R.id.pool_navigation);
        poolNavigation.addOnTabSelectedListener(poolListener);
        View club_coins_layout = findViewById(R.id.club_coins_layout);
        club_coins_layout.setOnClickListener(this);
        club_coins_total = findViewById(R.id.club_coins_total);
        club_players = findViewById(R.id.team_players);

        club_coins_total.setText(String.valueOf(myClub.clubCoins));
        // Shown as members over capacity: with 3 players and maxPlayers 10 this reads "3/10".
        club_players.setText(myClub.playerIds.size() + "/" + myClub.maxPlayers);
        // Kept in a field so onDestroy can detach it. Each change rebuilds the list through the
        // handler instead of touching views from the callback.
        listener = dataModel.listenClubCoin(myClub, new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            // A failure is ignored and the screen keeps the last values it showed.
            @Override
            public void onFailure(DatabaseError err) {

            }
        });

        listView = findViewById(R.id.list_view);
        // Starts empty and is filled only when a MSG_UPDATE_RECENT message is handled.
        adapter = new PoolListAdapter(ClubDetailsActivity.this, 0, new ArrayList<Pool>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pool pool = adapter.getItem(position);
                // A user outside the club gets a dialog; a member already in the pool opens
                // PoolDetailsActivity with the pool id under "extra"; any other member gets a join
                // prompt.
                if (!myClub.playerIds.contains(dataModel.user.uid)) {
                    Utils.showDialog(ClubDetailsActivity.this, R.string.no_club_member);
                } else if (pool.users.contains(dataModel.user.uid)) {
                    Intent intent = new Intent(ClubDetailsActivity.this, PoolDetailsActivity.class);
                    intent.putExtra("extra",
                            adapter.getItem(position).id);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(ClubDetailsActivity.this)
                            .setMessage(R.string.join_club_needed_prompt)
                            .setPositiveButton(R.string.ok, null)
                            .create().show();
                }
            }
        });
        // Each keystroke in the search field rebuilds the list through updateContents.
        initSearchBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            // Detaches with the same club object the listener was registered for.
            dataModel.clearListenClubCoin(myClub, listener);
        }
        // A load still running when the screen goes leaves no dialog behind.
        hideProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen, so pools reload each time, for
        // example when coming back from PoolDetailsActivity.
        loadPoolData();
    }

    private void updateHeader() {
        TextView team_title = findViewById(R.id.team_title);
        TextView team_id = findViewById(R.id.club_id);

        LinearLayout team_badge = findViewById(R.id.current_squad_badge);
        TextView team_points = findViewById(R.id.team_points);
        TextView team_players = findViewById(R.id.team_players);
        TextView team_matches = findViewById(R.id.match_count);
        TextView team_coins = findViewById(R.id.club_coins);
        TextView team_description = findViewById(R.id.club_description);
        RelativeLayout join_team = findViewById(R.id.join_team);
        RoundedImageView team_icon = findViewById(R.id.squad_icon);

        team_title.setText(myClub.title);
        team_description.setText(myClub.description);
        team_id.setText(myClub.id);
        team_points.setText(String.valueOf(myClub.points));
        team_matches.setText(String.valueOf(myClub.poolIds.size()));
        team_coins.setText(String.valueOf(myClub.clubCoins));
        team_badge.setVisibility(View.VISIBLE);
        team_players.setText(myClub.playerIds.size() + "/" + myClub.maxPlayers);

        // Without an icon the default drawable is set directly; with one, Picasso shows that
        // drawable as a placeholder until the image loads.
        if (myClub.iconUri != null) {
            Picasso.with(this).load(myClub.iconUri)
                    .placeholder(R.drawable.club_icon_default).into(team_icon);
        } else {
            team_icon.setImageResource(R.drawable.club_icon_default);
        }
    }

    private void loadPoolData() {
        // Success and failure both post a hide message, so the dialog shown here is always closed
        // when the load answers.
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        dataModel.loadPool(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                // Posted after the hide message on the same queue, so the dialog closes before the
                // list is rebuilt.
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            @Override
            public void onFailure(DatabaseError err) {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Stays null until onCreate registers the coin listener.
     */
    private ValueEventListener listener = null;
    TabLayout.OnTabSelectedListener poolListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // A tab change reloads pools from the data model, not just refilters the current list.
            curTab = tab.getPosition();
            loadPoolData();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow acts like back. Every item, known or not, reports the event as
            // handled.
            onBackPressed();
        } else if (id == R.id.menu_coin) {
            Utils.showDialog(this, R.string.store_prompt);
        }
        return true;
    }

    public void promptJoinFailure() {
    }

    public void promptReloadList() {
        showSquadDetailsFragment();
    }

    private void showSquadDetailsFragment() {
    }

    private void showProgressDialog() {
        // A new dialog per call; hideProgressDialog acts on the latest one stored here.
        progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    private void updateContents() {
        // Refreshes the two header figures the coin listener can change, then rebuilds the list.
        club_coins_total.setText(String.valueOf(myClub.clubCoins));
        club_players.setText(myClub.playerIds.size() + "/" + myClub.maxPlayers);
        adapter.changeData(getContents());
    }

    private ArrayList<Pool> getContents() {
        // The search text is read from the view on every call, so the filter always combines the
        // current text with the current tab.
        EditText title_view = findViewById(R.id.search_text);
        String title = title_view.getText().toString();
        ArrayList<Pool> list = new ArrayList<>();
        for (Pool pool : BetpoolDataModel.getInstance().poolList) {
            Club club = dataModel.getClub(pool.clubId);
            // Pools whose club cannot be found, or whose club is another one, are skipped.
            if (club == null || !club.id.equals(myClub.id)) {
                continue;
            }
            // tab 0 lists pools whose status is not 3, tab 1 those whose status is 3
            if (TextUtils.isEmpty(title)) {
                if (curTab == 0 && pool.getStatus() != Pool.STATUS_FINISHED) {
                    list.add(pool);
                } else if (curTab == 1 && pool.getStatus() == Pool.STATUS_FINISHED) {
                    list.add(pool);
                }
            } else if (pool.title.toLowerCase().contains(title.toLowerCase())) {
                if (curTab == 0 && pool.getStatus() != Pool.STATUS_FINISHED) {
                    list.add(pool);
                } else if (curTab == 1 && pool.getStatus() == Pool.STATUS_FINISHED) {
                    list.add(pool);
                }
            }
        }
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
        // letters have lower code points.
        Collections.sort(list, new Comparator<Pool>() {
            @Override
            public int compare(Pool o1, Pool o2) {
                return o1.title.compareTo(o2.title);
            }
        });
        return list;
    }

    private void initSearchBar() {
        EditText title_view = findViewById(R.id.search_text);
        title_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContents();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Created in onCreate without a Looper argument, so it handles messages on the main thread's
     * looper and can touch views.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;

        /**
         * Weak, so queued messages do not keep the activity alive; messages that arrive after it
         * is collected are dropped.
         */
        private WeakReference<ClubDetailsActivity> activityRef;

        public UIHandler(ClubDetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ClubDetailsActivity activity = activityRef.get();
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
            }
        }
    }
}
