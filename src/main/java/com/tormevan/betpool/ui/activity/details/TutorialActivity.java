/*
 * Lists the available tutorials from the shared data model and opens TutorialQuestionActivity for
 * the tapped row, passing the tutorial's id under the key "extra". The load starts in onCreate
 * with a progress dialog. The load callback posts message codes to a Handler, which refreshes the
 * adapter from dataModel.tutorialList and dismisses the dialog on the main thread. The handler
 * reaches the activity only through a weak reference, so a late callback after the activity is
 * gone is ignored.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.listView.TutorialListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TutorialActivity extends AppCompatActivity {

	private BetpoolDataModel dataModel;
	private ProgressDialog progressDialog;
	private UIHandler uiHandler;

	private TutorialListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.tutorial_activity);
		setTitle(R.string.tutorial);

		dataModel = BetpoolDataModel.getInstance();
		uiHandler = new UIHandler(this);

		// Begins with an empty list, and updateContents fills it once the load succeeds; until
		// then, no rows can be tapped.
		adapter = new TutorialListAdapter(this, 0, new ArrayList<>());
		ListView listView = findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), TutorialQuestionActivity.class);
				// The key "extra" must match the one TutorialQuestionActivity reads, and that
				// screen looks up the id in the model and closes itself if no tutorial is found.
				intent.putExtra("extra", adapter.getItem(position).id);

				startActivity(intent);
			}
		});

		loadContents();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		return true;
	}

	private void loadContents() {
		// Unlike a refresh, this load always shows the dialog, so every creation of the screen
		// shows progress until a callback hides it.
		uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

		dataModel.loadTutorial(new FirebaseDatabaseListener() {
			@Override
			public void onSuccess() {
				// The update is queued before the hide, and messages are handled in order, so the
				// rows appear before the dialog closes.
				uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
				uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
			}

			@Override
			public void onFailure(DatabaseError databaseError) {
				// On failure the adapter keeps its current contents, which are empty on the first
				// load.
				uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
			}
		});
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
		Utils.showProgressDialog(progressDialog);
	}

	private void hideProgressDialog() {
		Utils.hideProgressDialog(progressDialog);
	}

	private void updateContents() {
		// Reads the model's list at the time the message is handled, not at the time the callback
		// fired.
		adapter.changeData(dataModel.tutorialList);
	}

	private static class UIHandler extends Handler {
		public static final int MSG_SHOW_PROGRESS = 1000;
		public static final int MSG_HIDE_PROGRESS = 1001;
		public static final int MSG_UPDATE_RECENT = 1002;

		private WeakReference<TutorialActivity> activityRef;

		public UIHandler(TutorialActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TutorialActivity activity = activityRef.get();
			// Messages arriving after the activity has been collected are dropped.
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
