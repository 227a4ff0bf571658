/*
 * Hosts a pool's screens in R.id.content. onCreate looks up the pool from the "extra" intent id,
 * shows either the chat fragment or the details fragment, and subscribes to the user's coin
 * balance. A tick loop aligned to whole seconds drives PoolMatchesFragment's timer whenever that
 * fragment is showing. Fragments swap the content through replaceFragment, and background
 * callbacks reach the UI through UIHandler messages.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.fragment.details.PoolChatFragment;
import com.tormevan.betpool.ui.fragment.details.PoolDetailsFragment;
import com.tormevan.betpool.ui.fragment.details.PoolMatchesFragment;

import java.lang.ref.WeakReference;

public class PoolDetailsActivity extends AppCompatActivity implements
        View.OnClickListener{
    private ProgressDialog progressDialog;
    private Pool myPool;
    private BetpoolDataModel dataModel;
    private UIHandler uiHandler;
    private MenuItem coinItem;
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dataModel = BetpoolDataModel.getInstance();
        // The pool may be null for an unknown id; the title then falls back to the generic pools
        // string.
        this.myPool = dataModel.getPool(getIntent().getStringExtra("extra"));
        uiHandler = new UIHandler(this);
        // Starts the tick loop; the first tick lands on the next whole second.
        uiHandler.sendEmptyMessageDelayed(UIHandler.MSG_NEXT_TICK, getNextTickDelay());

        setTitle(myPool == null ? getString(R.string.pools) : myPool.title);
        setContentView(R.layout.pool_detail_activity);
        listener = dataModel.listenUserCoin(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                // Coin updates come from a database callback, so the menu refresh goes through the
                // handler.
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_COIN);
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The chat redirect flag picks the chat fragment; otherwise the details fragment is shown.
        if (getIntent().getBooleanExtra(MainActivity.EXTRA_REDIRECT_TO_POOL_CHAT, false)) {
            fragmentManager.beginTransaction().replace(
                    R.id.content,
                    new PoolChatFragment()).commit();
        } else {
            fragmentManager.beginTransaction().replace(
                    R.id.content,
                    new PoolDetailsFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            dataModel.clearListenUserCoin(listener);
        }
    }

    /**
     * Lets the hosted fragments swap what is shown; a null fragment is ignored.
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secondary_menu, menu);
        coinItem = menu.findItem(R.id.menu_coin);
        MenuItemCompat.setActionView(coinItem, R.layout.coin_layout);
        updateCoinLayout();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            // Tapping the coin item shows the store prompt.
            case R.id.menu_coin:
                Utils.showDialog(this, R.string.store_prompt);
                break;
        }
        return true;
    }

    private void updateCoinLayout() {
        if (coinItem != null) {
            View view = MenuItemCompat.getActionView(coinItem);
            view.setOnClickListener(this);
            TextView text = view.findViewById(R.id.coin);
            // Shows the user's golden coins, unlike the club coins on the new-pool screen.
            text.setText(String.valueOf(dataModel.user.goldenCoin));
        }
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

    private void updateContents() {
        updateHeader();
    }

    /**
     * Forwards each tick only when the matches fragment is the one showing, then schedules the
     * next tick to keep the loop running.
     */
    private void nextTick() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof PoolMatchesFragment) {
            ((PoolMatchesFragment)fragment).updateTickTimer();
        }
        uiHandler.sendEmptyMessageDelayed(UIHandler.MSG_NEXT_TICK, getNextTickDelay());
    }

    // Delay until the start of the next full second
    private long getNextTickDelay() {
        // Example: at 12345 ms the delay is 1000 − 345 = 655 ms, so the tick fires at 13000.
        return 1000L - Utils.getCurTime() % 1000L;
    }

    private void updateHeader() {
    }

    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_CONFIRM_ERROR = 1003;
        public static final int MSG_HIDE_PROGRESS_FINISH = 1004;
        public static final int MSG_NEXT_TICK = 1005;
        public static final int MSG_UPDATE_COIN = 1006;
        private WeakReference<PoolDetailsActivity> activityRef;

        public UIHandler(PoolDetailsActivity activity) {
            activityRef = new WeakReference<PoolDetailsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages for an activity that has been collected are dropped.
            PoolDetailsActivity activity = activityRef.get();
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
                    activity.hideProgressDialog();
                    activity.finish();
                case MSG_NEXT_TICK:
                    activity.nextTick();
                    break;
                case MSG_UPDATE_COIN:
                    activity.updateCoinLayout();
                    break;
            }
        }
    }
}
