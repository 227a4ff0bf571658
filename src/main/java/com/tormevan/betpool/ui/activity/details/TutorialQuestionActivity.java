/*
 * Shows the questions of one tutorial, found in the data model by the id passed under "extra", and
 * lets the user expand or collapse a question by tapping its row. The cached questions are shown
 * at once, then reloadTutorial is called on the same Tutorial object and the adapter is rebuilt
 * from tutorial.questions when it succeeds. As in the other screens, the callbacks post message
 * codes to a weakly linked Handler that drives the progress dialog and the refresh on the main
 * thread, and onDestroy also dismisses the dialog.
 */
package com.tormevan.betpool.ui.activity.details;

import android.app.ProgressDialog;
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
import com.tormevan.betpool.data.others.Tutorial;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.listView.TutorialQuestionAdapter;

import java.lang.ref.WeakReference;

public class TutorialQuestionActivity extends AppCompatActivity {

	private BetpoolDataModel dataModel;
	private ProgressDialog progressDialog;
	private UIHandler uiHandler;

	private TutorialQuestionAdapter adapter;
	private Tutorial tutorial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.tutorial_activity);

		dataModel = BetpoolDataModel.getInstance();
		uiHandler = new UIHandler(this);

		// The id comes from the "extra" string that TutorialActivity puts in the intent when a
		// tutorial row is tapped.
		tutorial = dataModel.getTutorial(getIntent().getStringExtra("extra"));
		// Without a cached tutorial there is nothing to show, so the screen closes.
		if (tutorial == null) {
			finish();
			return;
		}
		// The adapter is built from the cached questions, so the list can show them before the
		// reload finishes.
		adapter = new TutorialQuestionAdapter(this, 0, tutorial.questions);
		ListView listView = findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		// Placed after the null check because the title is read from the tutorial.
		setTitle(tutorial.title);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions and question indexes differ, so the adapter maps the position to
				// an index into tutorial.questions.
				int index = adapter.getItemIndex(position);
				int viewType = adapter.getItemViewType(position);
				// Only rows of view type 0 toggle, and taps on rows of any other type are ignored.
				if (viewType == 0) {
					// The expanded flag is stored on the question object itself, not in the
					// adapter, and flipping it switches between the two states.
					tutorial.questions.get(index).expanded =
							!tutorial.questions.get(index).expanded;
					// Redraws the list so the rows reflect the new flag.
					adapter.notifyDataSetChanged();
				}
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
		uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

		// The same tutorial object is passed in, and updateContents rereads its questions field
		// after success, so the refreshed data is read from that object.
		dataModel.reloadTutorial(tutorial, new FirebaseDatabaseListener() {
			@Override
			public void onSuccess() {
				uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
				uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
			}

			@Override
			public void onFailure(DatabaseError databaseError) {
				uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A reload still running when the screen goes leaves no dialog behind.
		hideProgressDialog();
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this, R.style.ProgressStyle);
		Utils.showProgressDialog(progressDialog);
	}

	private void hideProgressDialog() {
		Utils.hideProgressDialog(progressDialog);
	}

	private void updateContents() {
		// Rereads tutorial.questions when the message is handled, so it picks up whatever the
		// reload left on the object.
		adapter.changeData(tutorial.questions);
	}

	private static class UIHandler extends Handler {
		public static final int MSG_SHOW_PROGRESS = 1000;
		public static final int MSG_HIDE_PROGRESS = 1001;
		public static final int MSG_UPDATE_RECENT = 1002;

		private WeakReference<TutorialQuestionActivity> activityRef;

		public UIHandler(TutorialQuestionActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TutorialQuestionActivity activity = activityRef.get();
			// If the activity has been collected, the message is ignored and no dialog or adapter
			// is touched.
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
