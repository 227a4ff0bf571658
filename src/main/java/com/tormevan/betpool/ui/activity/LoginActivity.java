/*
 * Signs a user in with email and password, then loads the app's data stage by stage before opening
 * the main screen. A click on the sign-in button reads both fields, rejects an empty one, and
 * calls Firebase Auth. On success, BetpoolDataLoader runs, and each stage callback renames the
 * next step in the progress dialog. Progress and error dialogs go through UIHandler messages,
 * which are dropped once the activity has been collected. The dialog those callbacks update is
 * created when MSG_SHOW_PROGRESS is handled, so that message has to be queued before the sign-in
 * starts.
 */
package com.tormevan.betpool.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.model.BetpoolDataLoader;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.lang.ref.WeakReference;

/**
 * Sign-in screen. A signed-in account whose user record is missing goes on to sign-up with the
 * email and password filled in.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText email;
    private EditText password;
    private UIHandler uiHandler;
    /**
     * Replaced each time the progress message is handled; hiding acts on the most recently created
     * dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Posts screen updates through the main looper. Only a weak reference to the activity is held,
     * so a queued message does not keep a closed screen reachable.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_SHOW_WRONG_INPUT = 1002;
        public static final int MSG_SHOW_SIGN_IN_FAILED = 1003;
        private WeakReference<LoginActivity> activityRef;

        public UIHandler(LoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected activity means there is no screen to update, so the message is ignored.
            LoginActivity activity = activityRef.get();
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
                case MSG_SHOW_WRONG_INPUT:
                    Utils.showDialog(activity, R.string.login_empty_input);
                    break;
                case MSG_SHOW_SIGN_IN_FAILED:
                    // msg.obj carries the detail text, either the Firebase exception message or
                    // the fixed load-failure text, shown on a new line under the generic failure
                    // string.
                    Utils.showDialog(activity, activity.getString(R.string.login_failed) + "\n" + msg.obj);
                    break;
            }
        }
    }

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
        setContentView(R.layout.activity_login);

        // Created before the click listeners are set, because promptSignIn sends through it on the
        // first click.
        uiHandler = new UIHandler(this);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_up_button).setOnClickListener(this);
    }

    private void promptSignIn() {
        final String emailStr = email.getText().toString();
        final String pass = password.getText().toString();

        // An empty email or password shows the input dialog and returns before any progress dialog
        // or network call.
        if (TextUtils.isEmpty(emailStr) || TextUtils.isEmpty(pass)) {
            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_WRONG_INPUT);
            return;
        }
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        // The listener is registered with this activity, so the Tasks API drops it when the
        // activity stops.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(emailStr, pass)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Success is judged by the absence of an exception rather than by
                        // isSuccessful.
                        if (task.getException() == null) {
                            // Gets the data model for the signed-in uid before the loader runs;
                            // the returned instance is not used here.
                            BetpoolDataModel.getInstance(task.getResult().getUser().getUid());
                            // The typed credentials are passed on so a missing user record can
                            // prefill sign-up.
                            loadAndOpenMain(emailStr, pass);
                        } else {
                            // The hide message is queued ahead of the error dialog, so the spinner
                            // closes first.
                            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                            uiHandler.sendMessage(uiHandler.obtainMessage(
                                    UIHandler.MSG_SHOW_SIGN_IN_FAILED, task.getException().getMessage()));
                        }
                    }
                });
    }

    /**
     * Same stages as sign-up. A missing user record opens sign-up for this account instead.
     */
    private void loadAndOpenMain(final String emailStr, final String pass) {
        // Stages report in this order: user, team, season, match, league, club, pool. Each
        // callback shows the name of the stage that comes next.
        new BetpoolDataLoader().loadData(new BetpoolDataLoader.BetpoolDataLoaderListener() {
            @Override
            public void onUserLoaded() {
                // Called directly on progressDialog rather than through the handler, relying on
                // MSG_SHOW_PROGRESS having already created it.
                progressDialog.setMessage("Loading Teams ...");
            }

            @Override
            public void onTeamLoaded() {
                progressDialog.setMessage("Loading Seasons ...");
            }

            @Override
            public void onSeasonLoaded() {
                progressDialog.setMessage("Loading Matches ...");
            }

            @Override
            public void onMatchLoaded() {
                progressDialog.setMessage("Loading Leagues ...");
            }

            @Override
            public void onLeagueLoaded() {
                progressDialog.setMessage("Loading Clubs ...");
            }

            @Override
            public void onClubLoaded() {
                progressDialog.setMessage("Loading Pools ...");
            }

            @Override
            public void onPoolLoaded() {
                hideProgressDialog();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes this screen, so pressing back from the main screen does not
                // return to sign-in.
                finish();
            }

            @Override
            public void onFetchUserFailed() {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                // Sign-up stays above this screen, so its sign-in button comes back here.
                Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                intent.putExtra(SignUpActivity.EXTRA_EMAIL, emailStr);
                intent.putExtra(SignUpActivity.EXTRA_PASSWORD, pass);
                startActivity(intent);
            }

            @Override
            public void onLoadFailed() {
                // Any other load failure keeps the user on this screen with a fixed message; the
                // account stays signed in.
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                uiHandler.sendMessage(uiHandler.obtainMessage(
                        UIHandler.MSG_SHOW_SIGN_IN_FAILED, "Error loading details data."));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                promptSignIn();
                break;
            case R.id.sign_up_button:
                // Opened without extras, so sign-up starts with empty fields.
                startActivity(new Intent(this, SignUpActivity.class));
                break;
        }
    }
}
