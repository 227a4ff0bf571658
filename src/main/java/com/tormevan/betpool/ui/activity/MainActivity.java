/*
 * Hosts the main fragments and turns notification intents into navigation. At creation it
 * registers the device for notifications, ignoring the outcome, and runs the day and match
 * prediction checks. On a fresh start it shows the pools fragment, then handles the launching
 * intent. Later intents delivered to the running activity go through the same redirect step.
 * Picker and cropper results are forwarded to whichever fragment currently fills R.id.content. The
 * notification model is released in onDestroy.
 */
package com.tormevan.betpool.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.model.TormevanNotificationModel;
import com.tormevan.betpool.ui.activity.details.ClubMembersActivity;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.fragment.JoinClubFragment;
import com.tormevan.betpool.ui.fragment.MyClubFragment;
import com.tormevan.betpool.ui.fragment.PoolFragment;

/**
 * Hosts the main fragments in R.id.content; each fragment's bottom bar swaps them through
 * replaceFragment. Notification taps arrive here with an EXTRA_REDIRECT_TO_* flag and "extra".
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Boolean extras, each selecting one redirect target. They are tested in order chat, detail,
     * members, club tab, and the first one set wins.
     */
    public static final String EXTRA_REDIRECT_TO_POOL_CHAT = "com.tormevan.betpool.EXTRA_REDIRECT_TO_POOL_CHAT";
    public static final String EXTRA_REDIRECT_TO_POOL_DETAIL = "com.tormevan.betpool.EXTRA_REDIRECT_TO_POOL_DETAIL";
    public static final String EXTRA_REDIRECT_TO_CLUB_MEMBERS = "com.tormevan.betpool.EXTRA_REDIRECT_TO_CLUB_MEMBERS";
    public static final String EXTRA_REDIRECT_TO_CLUB_TAB = "com.tormevan.betpool.EXTRA_REDIRECT_TO_CLUB_TAB";

    private TormevanNotificationModel notificationModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        notificationModel = TormevanNotificationModel.getInstance();
        // Both callbacks are empty, so a failed registration is not shown and changes nothing.
        notificationModel.registerDevice(this, new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
            }
        });
        notificationModel.checkDayPrediction(this);
        notificationModel.checkMatchPrediction(this);

        // On recreation the fragment manager restores the shown fragment, and skipping redirect
        // keeps a notification from opening its screen a second time.
        if (savedInstanceState == null) {
            replaceFragment(new PoolFragment(), getString(R.string.bet_pools));
            redirect(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent sees the newest notification, not the one that first
        // launched the activity.
        setIntent(intent);
        redirect(intent);
    }

    private void redirect(Intent intent) {
        // The id the notification refers to; PoolDetailsActivity reads it as the pool id.
        String extra = intent.getStringExtra("extra");
        if (intent.getBooleanExtra(EXTRA_REDIRECT_TO_POOL_CHAT, false)
                || intent.getBooleanExtra(EXTRA_REDIRECT_TO_POOL_DETAIL, false)) {
            Intent details = new Intent(this, PoolDetailsActivity.class);
            details.putExtra("extra", extra);
            // Only the chat flag is copied. A detail-only intent arrives with it false, which lets
            // the details screen tell the two cases apart.
            details.putExtra(EXTRA_REDIRECT_TO_POOL_CHAT, intent.getBooleanExtra(EXTRA_REDIRECT_TO_POOL_CHAT, false));
            startActivity(details);
        } else if (intent.getBooleanExtra(EXTRA_REDIRECT_TO_CLUB_MEMBERS, false)) {
            // No "extra" is passed on here.
            startActivity(new Intent(this, ClubMembersActivity.class));
        } else if (intent.getBooleanExtra(EXTRA_REDIRECT_TO_CLUB_TAB, false)) {
            // The club may have changed since the user was loaded: read it again before choosing.
            final BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
            dataModel.loadUser(new FirebaseDatabaseListener() {
                @Override
                public void onSuccess() {
                    // A null clubId shows the join list; any club id shows the user's own club.
                    replaceFragment(dataModel.user.clubId == null ? new JoinClubFragment() : new MyClubFragment(),
                            getString(R.string.club));
                }

                @Override
                public void onFailure(DatabaseError databaseError) {
                    // On a failed read, the choice is made from the user data already loaded.
                    onSuccess();
                }
            });
        }
    }

    public void replaceFragment(Fragment fragment, String title) {
        // The title is set before the transaction, which commits asynchronously and replaces
        // whatever fragment held R.id.content.
        setTitle(title);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /**
     * Image pick (1001) and crop (203) are started for this activity; the fragment shown reads them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment currently in R.id.content receives the result. If the content was
        // swapped while the picker was open, the new fragment gets it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        notificationModel.onDestroy();
    }
}
