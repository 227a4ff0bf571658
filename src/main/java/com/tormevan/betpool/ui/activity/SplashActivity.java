/*
 * Decides on launch where the user goes. With no signed-in Firebase user it plays a three-second
 * progress animation and then opens LoginActivity; otherwise it loads the app's data in stages and
 * opens MainActivity. Loader callbacks post messages to UIHandler, which updates the progress bar
 * and label, shows the error dialog or switches screens on the main thread. A failure to fetch the
 * user falls back to the sign-in animation, while any other load failure shows a dialog whose OK
 * button closes this screen.
 */
package com.tormevan.betpool.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.tormevan.betpool.R;
import com.tormevan.betpool.model.BetpoolDataLoader;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {

    private ProgressBar progressBar;
    private TextView progressTitle;
    private BetpoolDataModel dataModel;
    private UIHandler uiHandler;
    private ValueAnimator valueAnimator;
    /**
     * Length of the sign-in progress animation.
     */
    private static final long DURATION = 3000; // ms

    /**
     * Static and holding the activity weakly, so queued or delayed messages do not keep a
     * destroyed splash alive; they are dropped once it is gone.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SET_PROGRESS = 1000;
        public static final int MSG_SHOW_NET_ERROR = 1001;
        public static final int MSG_SHOW_MAIN_SCREEN = 1002;
        public static final int MSG_SHOW_SIGN_IN = 1003;
        private WeakReference<SplashActivity> activityRef;

        public UIHandler(SplashActivity activity) {
            this.activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SET_PROGRESS:
                    // arg1 carries the bar value and obj carries the label text.
                    activity.updateProgress ( msg.arg1, (String) msg.obj );
                    break;
                case MSG_SHOW_NET_ERROR:
                    activity.showNetErrorDialog ();
                    break;
                case MSG_SHOW_MAIN_SCREEN:
                    activity.showMainActivity ();
                    break;
                case MSG_SHOW_SIGN_IN:
                    activity.openSignIn();
                    break;
            }
        }
    };

    private void updateProgress(int progress, String typeName) {
        progressBar.setProgress ( progress );
        progressTitle.setText ( typeName );
    }

    private void showNetErrorDialog() {
        new AlertDialog.Builder ( this )
                .setMessage ( R.string.splash_load_data_failed )
                .setPositiveButton ( R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The only way out of the error path; no retry is offered.
                        finish ();
                    }
                }).create().show();
    }

    private void showMainActivity() {
        Intent intent = new Intent();
        intent.setClass ( this, MainActivity.class );
        startActivity ( intent );
        finish ();
    }

    private void showLoginActivity() {
        Intent intent = new Intent();
        intent.setClass ( this, LoginActivity.class );
        // finish only marks this activity to close, so the startActivity that follows still runs.
        finish ();
        startActivity ( intent );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title must be removed before setContentView, so these calls come first.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_activity);

        uiHandler = new UIHandler ( this );
        progressBar = (ProgressBar) findViewById ( R.id.progress_bar );
        progressBar.setProgress ( 0 );

        progressTitle = (TextView) findViewById ( R.id.progress_title );

        String uid = null;
        try {
            // With nobody signed in, getCurrentUser returns null, the call on it throws, and uid
            // stays null, which leads to sign-in.
            uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        } catch (Exception e) {
            // Do nothing
        }
        if (uid == null) {
            openSignIn();
        } else {
            // The model is bound to this uid before the loader starts.
            dataModel = BetpoolDataModel.getInstance (uid);
            loadInfo ();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the sign-in animation stops it without its end, so login does not open
        // after the user left.
        if (valueAnimator != null) {
            valueAnimator.removeAllListeners();
            valueAnimator.cancel();
        }
    }

    private void openSignIn() {
        // Progress runs from 0 to 100 over DURATION, once; the login screen opens from the end
        // listener, not from the last update.
        valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(DURATION);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                progressBar.setProgress ( value );
            }
        });
        valueAnimator.setRepeatCount(0);
        valueAnimator.addListener ( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator also calls onAnimationEnd after a cancel, so this would fire on cancel
                // too unless the listeners are removed first.
                showLoginActivity ();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        } );
        valueAnimator.start();
    }

    private void loadInfo() {
        // Each stage callback sets the bar to a fixed value and names the next stage: user 20,
        // teams 40, seasons 60, matches 80, leagues 85, clubs 90, pools 100.
        new BetpoolDataLoader ().loadData ( new BetpoolDataLoader.BetpoolDataLoaderListener() {
            @Override
            public void onUserLoaded() {
                uiHandler.sendMessage ( uiHandler.obtainMessage(
                        UIHandler.MSG_SET_PROGRESS, 20, 0, "Loading Teams ..."
                ) );
            }

            @Override
            public void onTeamLoaded() {
                uiHandler.sendMessage ( uiHandler.obtainMessage(
                        UIHandler.MSG_SET_PROGRESS, 40, 0, "Loading Seasons ..."
                ) );
            }

            @Override
            public void onSeasonLoaded() {
                uiHandler.sendMessage ( uiHandler.obtainMessage(
                        UIHandler.MSG_SET_PROGRESS, 60, 0, "Loading Matches ..."
                ) );
            }

            @Override
            public void onMatchLoaded() {
                uiHandler.sendMessage ( uiHandler.obtainMessage(
                        UIHandler.MSG_SET_PROGRESS, 80, 0, "Loading Leagues ..."
                ) );
            }

            @Override
            public void onLeagueLoaded() {
                uiHandler.sendMessage ( uiHandler.obtainMessage(
                        UIHandler.MSG_SET_PROGRESS, 85, 0, "Loading Clubs ..."
                ) );
            }

            @Override
            public void onClubLoaded() {
                uiHandler.sendMessage ( uiHandler.obtainMessage(
                        UIHandler.MSG_SET_PROGRESS, 90, 0, "Loading Pools ..."
                ) );
            }

            @Override
            public void onPoolLoaded() {
                uiHandler.sendMessage ( uiHandler.obtainMessage(
                        UIHandler.MSG_SET_PROGRESS, 100, 0, "Loading Completed"
                ) );
                // The 500 ms delay lets the full bar and the completed label show before
                // MainActivity replaces this screen.
                uiHandler.sendEmptyMessageDelayed ( UIHandler.MSG_SHOW_MAIN_SCREEN, 500 );
            }

            @Override
            public void onLoadFailed() {
                uiHandler.sendEmptyMessage ( UIHandler.MSG_SHOW_NET_ERROR );
            }

            @Override
            public void onFetchUserFailed() {
                // Posting through the handler runs openSignIn on the main thread; the animation
                // then ends in LoginActivity.
                uiHandler.sendEmptyMessage ( UIHandler.MSG_SHOW_SIGN_IN );
            }
        });
    }
}
