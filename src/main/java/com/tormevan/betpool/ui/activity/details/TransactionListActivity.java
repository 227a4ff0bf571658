/*
 * Shows the user's transactions in a list, loading them through the shared data model and swapping
 * the loaded list into the adapter. The load callback never touches views itself: it posts message
 * codes to a Handler created on the main thread in onCreate, and the handler calls the activity's
 * private dialog and list methods. On success, the list update is queued before the dialog hide,
 * so the rows are filled before the progress dialog goes away. The handler holds the activity only
 * through a weak reference, so a callback that arrives after the activity is gone does nothing.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.listView.TransactionListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TransactionListActivity extends AppCompatActivity implements View.OnClickListener {

	private BetpoolDataModel dataModel;
	/**
	 * Starts as an empty list so the adapter has rows to bind at creation; updateRecent later
	 * points this field at the model's list.
	 */
	private ArrayList<Transaction> transactionList;

	/**
	 * Replaced by each showProgressDialog call, so hideProgressDialog always acts on the most
	 * recently created dialog.
	 */
	private ProgressDialog progressDialog;
	private UIHandler uiHandler;

	private ListView listView;
	private TransactionListAdapter transactionListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.transaction_activity_title);

		setContentView(R.layout.transaction_list_activity);

		dataModel = BetpoolDataModel.getInstance();
		uiHandler = new UIHandler(this);

		transactionList = new ArrayList<>();
		listView = findViewById(R.id.list_view);
		transactionListAdapter = new TransactionListAdapter(this, 0, transactionList);
		listView.setAdapter(transactionListAdapter);

		// The first load passes true, so the progress dialog shows while the data is fetched.
		loadContents(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		// Returns true for every item, so any selection counts as handled, not only the home
		// arrow.
		return true;
	}

	/**
	 * With isFirstTime false, as for a refresh, no dialog is shown, but both callbacks still queue
	 * a hide.
	 */
	public void loadContents(boolean isFirstTime) {

		if (isFirstTime) {
			uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
		}

		dataModel.loadTransaction(this, new FirebaseDatabaseListener() {

			@Override
			public void onSuccess() {
				// The update is queued before the hide, and the handler runs messages in order, so
				// the list is refreshed before the dialog is dismissed.
				uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
				uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
			}

			@Override
			public void onFailure(DatabaseError databaseError) {
				// On failure only the dialog is dismissed, and the list keeps whatever it showed
				// before.
				uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
			}
		});
	}

	/**
	 * Goes through the handler so the dialog is changed on the handler's thread rather than on the
	 * caller's.
	 */
	public void showProgress() {
		uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
	}

	public void hideProgress() {
		uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.menu_coin) {
			Utils.showDialog(this, R.string.store_prompt);
		}
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
		Utils.showProgressDialog(progressDialog);
	}

	private void hideProgressDialog() {
		Utils.hideProgressDialog(progressDialog);
	}

	private void updateRecent() {
		// Assigns the reference, so the field now refers to the model's own list object rather
		// than the initial empty one.
		transactionList = dataModel.transactionList;
		transactionListAdapter.changeData(transactionList);
	}

	private void updateCoinLayout() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Being static, the handler keeps no implicit reference to the activity; the WeakReference is
	 * its only link to it.
	 */
	private static class UIHandler extends Handler {
		public static final int MSG_SHOW_PROGRESS = 1000;
		public static final int MSG_HIDE_PROGRESS = 1001;
		public static final int MSG_UPDATE_RECENT = 1002;
		public static final int MSG_UPDATE_COIN = 1003;

		private WeakReference<TransactionListActivity> activityRef;

		public UIHandler(TransactionListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TransactionListActivity activity = activityRef.get();
			// Once the activity has been collected, the message is dropped without any effect.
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
