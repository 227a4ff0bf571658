/*
 * Collects a user name, email and password, then either creates a Firebase Auth account or, when
 * the screen was opened with an email that is still unchanged, reuses the signed-in account; both
 * paths then save the profile through BetpoolDataModel. Async results from Firebase and the data
 * loader do not touch views directly: they post messages to UIHandler, which calls the matching
 * private method on the main thread. The progress dialog created by MSG_SHOW_PROGRESS is the one
 * that loadAndOpenMain later relabels and that the error paths and onDestroy hide. After a
 * successful save the app's data is loaded in stages and MainActivity replaces this screen.
 */
package com.tormevan.betpool.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.model.BetpoolDataLoader;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;

import java.lang.ref.WeakReference;

public class SignUpActivity extends Activity implements View.OnClickListener {
    /**
     * Email from the launching Intent, or null; when non-null it also decides in promptSignUp
     * whether account creation is skipped.
     */
    private String extraEmail = null;
    private EditText username;
    private EditText email;
    private EditText password;
    private EditText phoneNum;
    private LinearLayout loginButton;
    private LinearLayout signupButton;
    private LinearLayout helpButton; // Not used now
    private UIHandler uiHandler;
    private ProgressDialog progressDialog;

    /**
     * Intent extra keys; the password extra is read only when the email extra is present.
     */
    public static final String EXTRA_EMAIL = "com.tormevan.extra.email";
    public static final String EXTRA_PASSWORD = "com.tormevan.extra.password";

    /**
     * Static and holding the activity weakly, so a queued message does not keep a finished
     * activity alive; a message that arrives after the activity is gone is dropped by the null
     * check. Created in onCreate, it runs its messages on the main thread.
     */
    private static class UIHandler extends Handler {
        /**
         * Message codes; handleMessage maps each one to a single private method of the activity.
         */
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_SHOW_WRONG_INPUT = 1002;
        public static final int MSG_SHOW_SIGN_UP_FAILED = 1003;
        public static final int MSG_SHOW_SHOW_MAIN = 1004;
        private WeakReference<SignUpActivity> activityRef;

        public UIHandler(SignUpActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SignUpActivity activity = activityRef.get();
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
                    activity.showWrongInput();
                    break;
                case MSG_SHOW_SIGN_UP_FAILED:
                    // msg.obj must be a String here; every sender passes the error text as the
                    // object.
                    activity.showSignUpFailure ( (String) msg.obj );
                    break;
                case MSG_SHOW_SHOW_MAIN:
                    activity.loadAndOpenMain();
                    break;
            }
        }
    }

    private void showProgressDialog() {
        // A new dialog is made on each show and stored, so hideProgressDialog and loadAndOpenMain
        // act on the latest one.
        progressDialog = new ProgressDialog ( this, R.style.ProgressStyle );
        Utils.showProgressDialog ( progressDialog );
    }
    private void hideProgressDialog() {
        Utils.hideProgressDialog ( progressDialog );
    }

    private void showWrongInput() {
        Utils.showDialog ( this, getString ( R.string.login_email_password_error ) );
    }

    private void showSignUpFailure (String msg) {
        // The localized heading comes first, with the cause on the next line, such as the Firebase
        // error text.
        Utils.showDialog ( this, getString ( R.string.sign_up_failed ) + "\n" + msg );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);

        uiHandler = new UIHandler ( this );

        extraEmail = getIntent ().getStringExtra ( EXTRA_EMAIL );

        username        = (EditText) findViewById(R.id.username);
        password        = (EditText) findViewById(R.id.password);
        email           = (EditText) findViewById(R.id.email);
        phoneNum        = (EditText) findViewById(R.id.phone_num);
        // The password is filled only together with the email, from the same Intent.
        if (extraEmail != null) {
            email.setText ( extraEmail );
            password.setText ( getIntent ().getStringExtra ( EXTRA_PASSWORD ) );
        }

        loginButton         = (LinearLayout) findViewById(R.id.sign_in_button);
        // All three buttons share this activity as click listener; onClick tells them apart by
        // view id.
        loginButton.setOnClickListener(this);

        signupButton       = (LinearLayout) findViewById(R.id.sign_up_button);
        signupButton.setOnClickListener(this);

        helpButton      = (LinearLayout) findViewById(R.id.help_button);
        helpButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog goes with the screen, whether sign-up finished into main or was left.
        hideProgressDialog();
    }

    /**
     * Validates input, shows the progress dialog, then takes one of two async paths that both end
     * by saving the user and posting either MSG_SHOW_SHOW_MAIN or a failure message.
     */
    private void promptSignUp() {
        final String name = username.getText ().toString ();
        final String pass = password.getText ().toString ();
        final String emailStr = email.getText ().toString ();

        // Only emptiness is checked; any empty field shows the input error and returns before the
        // progress dialog appears.
        if (TextUtils.isEmpty ( name ) || TextUtils.isEmpty ( pass ) || TextUtils.isEmpty ( emailStr ) ) {
            uiHandler.sendEmptyMessage ( UIHandler.MSG_SHOW_WRONG_INPUT );
            return;
        }
        // Posted before any async call, so it is handled before any later success or failure
        // message, and progressDialog is set by the time loadAndOpenMain uses it.
        uiHandler.sendEmptyMessage ( UIHandler.MSG_SHOW_PROGRESS );
        if (extraEmail != null && extraEmail.equals ( emailStr )) {
            String uid = null;
            try {
                // getCurrentUser returns null when nobody is signed in; the call on it then
                // throws, the exception is swallowed, and uid stays null.
                uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            } catch (Exception e) {
                // Do nothing
            }
            final BetpoolDataModel model = BetpoolDataModel.getInstance();
            // Replaces the shared model's user with a new one for this uid before saving.
            model.user = new User ( uid );
            model.user.email = emailStr;
            model.user.username = name;
            model.saveUser ( new FirebaseDatabaseListener() {
                @Override
                public void onSuccess() {
                    uiHandler.sendEmptyMessage ( UIHandler.MSG_SHOW_SHOW_MAIN );
                }

                @Override
                public void onFailure(DatabaseError databaseError) {
                    // The hide is queued before the failure message, so the progress dialog is
                    // closed when the error dialog opens.
                    uiHandler.sendEmptyMessage ( UIHandler.MSG_HIDE_PROGRESS );
                    uiHandler.sendMessage ( uiHandler.obtainMessage (
                            UIHandler.MSG_SHOW_SIGN_UP_FAILED, databaseError.getMessage ()
                    ) );
                }
            } );
            return;
        }
        final FirebaseAuth auth = FirebaseAuth.getInstance ();
        // The listener is scoped to this activity, so it is removed when the activity stops and is
        // not called after that.
        auth.createUserWithEmailAndPassword ( emailStr, pass )
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult> () {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.getException () == null) {
                            // Here the model is obtained for the new account's uid and its
                            // existing user is filled in, unlike the branch above, which builds
                            // the User itself.
                            final BetpoolDataModel model = BetpoolDataModel.getInstance (
                                    task.getResult ().getUser ().getUid ()
                            );
                            model.user.email = emailStr;
                            model.user.username = name;
                            model.saveUser ( new FirebaseDatabaseListener() {
                                @Override
                                public void onSuccess() {
                                    uiHandler.sendEmptyMessage ( UIHandler.MSG_SHOW_SHOW_MAIN );
                                }

                                @Override
                                public void onFailure(DatabaseError databaseError) {
                                    uiHandler.sendEmptyMessage ( UIHandler.MSG_HIDE_PROGRESS );
                                    uiHandler.sendMessage ( uiHandler.obtainMessage (
                                            UIHandler.MSG_SHOW_SIGN_UP_FAILED, databaseError.getMessage ()
                                    ) );
                                }
                            } );
                        } else {
                            uiHandler.sendEmptyMessage ( UIHandler.MSG_HIDE_PROGRESS );
                            // A collision means the email already has an account; the user gets a
                            // fixed explanation instead of the Firebase text.
                            if (task.getException () instanceof FirebaseAuthUserCollisionException) {
                                uiHandler.sendMessage ( uiHandler.obtainMessage (
                                        UIHandler.MSG_SHOW_SIGN_UP_FAILED,
                                        "You have already signed up with this.\nIf you have account with this email on the older version, you can sign in with it and set user name, you can be part of new app."
                                ) );
                            } else {
                                uiHandler.sendMessage ( uiHandler.obtainMessage (
                                        UIHandler.MSG_SHOW_SIGN_UP_FAILED,
                                        task.getException ().getMessage ()
                                ) );
                            }
                        }
                    }
                });
    }

    /**
     * Runs after a successful save, while the progress dialog is still showing. Each loader
     * callback names the next stage in that dialog, and the pool stage, the last one reported,
     * opens MainActivity.
     */
    private void loadAndOpenMain() {
        BetpoolDataLoader dataLoader = new BetpoolDataLoader ();
        dataLoader.loadData(new BetpoolDataLoader.BetpoolDataLoaderListener() {

            @Override
            public void onUserLoaded() {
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
                Intent intent = new Intent();
                intent.setClass ( SignUpActivity.this, MainActivity.class );
                startActivity ( intent );
                // Removes this screen from the back stack; onDestroy then hides the dialog.
                finish ();
            }

            @Override
            public void onFetchUserFailed() {
                // Both failure callbacks close the dialog and show a fixed message, leaving the
                // user on this screen to try again.
                uiHandler.sendEmptyMessage( UIHandler.MSG_HIDE_PROGRESS );
                uiHandler.sendMessage ( uiHandler.obtainMessage (
                        UIHandler.MSG_SHOW_SIGN_UP_FAILED,
                        "Error fetching user details."
                ) );
            }

            @Override
            public void onLoadFailed() {
                uiHandler.sendEmptyMessage( UIHandler.MSG_HIDE_PROGRESS );
                uiHandler.sendMessage ( uiHandler.obtainMessage (
                        UIHandler.MSG_SHOW_SIGN_UP_FAILED,
                        "Error loading details data."
                ) );
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                // Returns to the previous screen rather than starting a new sign-in activity.
                onBackPressed();
                break;
            case R.id.sign_up_button:
                promptSignUp();
                break;
            // Any other id, including the help button, does nothing.
            default:
                break;
        }
    }
}
