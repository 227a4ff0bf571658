/*
 * Lists the signed-in user's club members and pending join requests in two tabs with a shared
 * username search, and shows the club's coin count in the action bar. onCreate builds both
 * adapters and calls loadContents, which loads the club, registers a coin listener, then loads
 * users and fills memberList and requestList from the club's playerIds and pendingIds. Callbacks
 * post UIHandler messages that show or hide progress, refilter both lists through updateRecent, or
 * redraw the coin view. Selecting a tab swaps which adapter the list view shows.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.listView.ClubMemberDetailsAdapter;
import com.tormevan.betpool.ui.listView.ClubMemberRequestAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ClubMembersActivity extends AppCompatActivity implements View.OnClickListener {
    private TabLayout tabLayout;
    private ListView listView;

    private BetpoolDataModel dataModel;
    private Club myClub;
    private ProgressDialog progressDialog;
    private ClubMemberDetailsAdapter detailsAdapter;
    private ClubMemberRequestAdapter requestAdapter;

    /**
     * Set in loadContents and kept so a reload and onDestroy can detach it.
     */
    private ValueEventListener valueEventListener;

    private UIHandler uiHandler;

    /**
     * Set only once the options menu is created; before that updateCoinLayout does nothing.
     */
    private MenuItem coinItem;

    /**
     * Both lists are replaced whole after each user load; updateRecent pushes them, filtered or
     * not, into the adapters.
     */
    private ArrayList<User> memberList;
    private ArrayList<User> requestList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setTitle(R.string.member_details);
        setContentView(R.layout.club_members_activity);

        dataModel = BetpoolDataModel.getInstance();
        uiHandler = new UIHandler(this);
        // Club of the signed-in user; replaced once loadClub succeeds.
        myClub = dataModel.getClub(dataModel.user.clubId);

        memberList = new ArrayList<>();
        requestList = new ArrayList<>();

        tabLayout = findViewById(R.id.tab_navigation);
        tabLayout.addOnTabSelectedListener(topListener);
        listView = findViewById(R.id.list_view);
        // Both adapters are built once here; the list view switches between them by tab.
        detailsAdapter = new ClubMemberDetailsAdapter(this, myClub, 0, memberList);
        requestAdapter = new ClubMemberRequestAdapter(this, myClub, 0, requestList);
        listView.setAdapter(detailsAdapter);
        initSearchBar();
        // The first load shows progress; loadContents is public and can also run without it.
        loadContents(true);
    }

    private void initSearchBar() {
        EditText title_view = findViewById(R.id.search_text);
        title_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRecent();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secondary_menu, menu);
        coinItem = menu.findItem(R.id.menu_coin);
        MenuItemCompat.setActionView(coinItem, R.layout.coin_layout);
        // The menu can be created after a load has finished, so the coin view is filled here as
        // well as on MSG_UPDATE_COIN.
        updateCoinLayout();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_coin) {
            Utils.showDialog(this, R.string.store_prompt);
        }
        return true;
    }

    private void updateCoinLayout() {
        if (coinItem != null) {
            View actionView = MenuItemCompat.getActionView(coinItem);
            // Clicks on the custom action view are routed to this activity's onClick.
            actionView.setOnClickListener(this);
            TextView team_coins = actionView.findViewById(R.id.coin);
            // Reads clubCoins at call time, so each MSG_UPDATE_COIN shows the current value.
            team_coins.setText(String.valueOf(myClub.clubCoins));
            RoundedImageView coin_icon = actionView.findViewById(R.id.coin_icon);
            coin_icon.setImageResource(R.drawable.tickets_color_icon);
        }
    }

    public void loadContents(boolean showProgress) {
        if (showProgress) {
            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        }
        dataModel.loadClub(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                // A load that answers after the screen is gone registers nothing.
                if (isDestroyed()) {
                    return;
                }
                // Refetched after the load so the fields read below reflect it.
                myClub = dataModel.getClub(dataModel.user.clubId);
                // The listener is registered only once the club is loaded, and it is kept so
                // onDestroy can detach it. A reload detaches the one before.
                if (valueEventListener != null) {
                    dataModel.clearListenMyClubCoin(myClub, valueEventListener);
                }
                valueEventListener = dataModel.listenMyClubCoin(myClub, new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_COIN);
                    }

                    @Override
                    public void onFailure(DatabaseError err) {

                    }
                });
                // Users are loaded after the club, so pendingIds and playerIds are current when
                // resolved into users.
                dataModel.loadUser(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        requestList = dataModel.getUsers(myClub.pendingIds);
                        memberList = dataModel.getUsers(myClub.playerIds);

                        // Posted before the hide message, so the lists are refreshed before the
                        // dialog closes.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    }

                    @Override
                    public void onFailure(DatabaseError err) {
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    }
                });
            }

            @Override
            public void onFailure(DatabaseError err) {
                // A failed club load only closes the dialog; the listener and lists stay as they
                // were.
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    /**
     * Posts rather than calls, so the dialog is always shown on the handler's looper whatever
     * thread calls this.
     */
    public void showProgress() {
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
    }

    public void hideProgress() {
        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (valueEventListener != null) {
            dataModel.clearListenMyClubCoin(myClub, valueEventListener);
        }
        // A load still running when the screen goes leaves no dialog behind.
        hideProgressDialog();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Shows the store prompt only for a view whose id is the coin menu item's.
        if (id == R.id.menu_coin) {
            Utils.showDialog(this, R.string.store_prompt);
        }
    }

    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int pos = tab.getPosition();
            // Positions other than 0 and 1 keep the current adapter.
            switch (pos) {
                case 0:
                    listView.setAdapter(detailsAdapter);
                    break;
                case 1:
                    listView.setAdapter(requestAdapter);
                    break;
            }
            // Refilters so the newly shown tab reflects the current search text.
            updateRecent();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    private void updateRecent() {
        EditText title_view = findViewById(R.id.search_text);
        String title = title_view.getText().toString();
        // An empty search hands both full lists to the adapters.
        if (TextUtils.isEmpty(title)) {
            detailsAdapter.changeData(memberList);
            requestAdapter.changeData(requestList);
            return;
        }
        ArrayList<User> newList = new ArrayList<>();
        for (User user : memberList) {
            // Case-insensitive substring match: "an" matches both "Dana" and "ANDY".
            if (user.username.toLowerCase().contains(title.toLowerCase())) {
                newList.add(user);
            }
        }
        detailsAdapter.changeData(newList);

        // Requests get the same filter, so both adapters stay current whichever tab is shown.
        newList = new ArrayList<>();
        for (User user : requestList) {
            if (user.username.toLowerCase().contains(title.toLowerCase())) {
                newList.add(user);
            }
        }
        requestAdapter.changeData(newList);
    }

    /**
     * Created in onCreate without a Looper argument, so its messages run on the main thread and
     * may touch views.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_UPDATE_COIN = 1003;

        /**
         * Weak, so queued messages do not keep the activity alive; after it is collected they are
         * ignored.
         */
        private WeakReference<ClubMembersActivity> activityRef;

        public UIHandler(ClubMembersActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ClubMembersActivity activity = activityRef.get();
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
                    activity.updateRecent();
                    break;
                case MSG_UPDATE_COIN:
                    activity.updateCoinLayout();
                    break;
            }
        }
    }
}
