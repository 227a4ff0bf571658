/*
 * Shows the winners of one pool in a list, taking the pool id from the "extra" intent string and
 * reading the pool from the shared BetpoolDataModel. onCreate builds the adapter from the cached
 * pool, then loadContents asks the data model to reload pools. Every MSG_HIDE_PROGRESS reaches the
 * weak-referenced UIHandler on the main thread, whether it is posted at once or from the reload's
 * success or failure callback. The handler hides the dialog and pushes the reread winners into the
 * adapter. When no pool is cached the activity finishes, yet the reload is still started.
 */
package com.tormevan.betpool.ui.activity.popup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.listView.WinnerPopupListAdapter;

import java.lang.ref.WeakReference;

public class PoolWinnerPopup extends Activity implements View.OnClickListener {

    /**
     * Replaced by each showProgressDialog call, so hiding acts on whichever dialog was made last.
     */
    private ProgressDialog progressDialog;
    private BetpoolDataModel dataModel;
    private WinnerPopupListAdapter adapter;

    private UIHandler uiHandler;

    private String poolId;

    /**
     * Snapshot taken in onCreate and used only to build the adapter; refreshes reread the pool by
     * poolId instead.
     */
    private Pool pool;

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window changes come before setContentView, since Android rejects
        // requestWindowFeature once content is set.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pool_finish_popup);

        dataModel = BetpoolDataModel.getInstance();
        uiHandler = new UIHandler(this);

        poolId = getIntent().getStringExtra("extra");
        pool = dataModel.getPool(poolId);

        findViewById(R.id.close_button).setOnClickListener(this);
        findViewById(R.id.confirm_button).setOnClickListener(this);

        // finish() does not return early, so loadContents below still runs; the adapter stays null
        // and later refreshes skip it.
        if (pool == null)
        {
            finish();
        }
        else
        {
            ListView listView = findViewById(R.id.list_view);
            adapter = new WinnerPopupListAdapter(this, 0, pool.winners, pool);
            listView.setAdapter(adapter);
        }

        loadContents();
    }

    private void loadContents() {
        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
        // Success and failure post the same message, so the list is refreshed from whatever the
        // cache holds however the reload ends.
        dataModel.loadPool(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }

            @Override
            public void onFailure(DatabaseError e) {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id)
        {
            case R.id.close_button:
            {
                onBackPressed();
                break;
            }
            case R.id.confirm_button:
            {
                finish();
                break;
            }
        }
    }

    /**
     * Rereads the pool by id rather than using the field, so winners loaded after onCreate reach
     * the adapter. A popup closed for want of a cached pool has no adapter and is left as it is.
     */
    private void updateContent() {

        if (dataModel != null)
        {
            Pool pool = dataModel.getPool(poolId);

            if (pool != null && adapter != null)
            {
                adapter.changeData(pool.winners);
            }
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a closed popup alive; it is created
     * in onCreate on the main thread, so it runs its messages there.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;

        private WeakReference<PoolWinnerPopup> popupRef;

        public UIHandler(PoolWinnerPopup popup) {
            popupRef = new WeakReference<>(popup);
        }

        @Override
        public void handleMessage(Message msg) {
            final PoolWinnerPopup popup = popupRef.get();

            if (popup == null)
            {
                return;
            }

            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                {
                    popup.showProgressDialog();
                    break;
                }
                case MSG_HIDE_PROGRESS:
                {
                    // Hiding also refreshes, so each completed load both closes the dialog and
                    // updates the list.
                    popup.hideProgressDialog();
                    popup.updateContent();
                    break;
                }
            }
        }
    }
}
