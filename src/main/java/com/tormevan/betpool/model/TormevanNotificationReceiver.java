/*
 * Handles the hour-prediction alarms scheduled by TormevanNotificationModel.checkMatchPrediction
 * and shows a reminder naming the two teams. When the alarm starts a process with no data model in
 * memory, it reloads the signed-in user's data first, or opens the login screen if nobody is
 * signed in.
 */
package com.tormevan.betpool.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.google.firebase.auth.FirebaseAuth;
import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Team;
import com.tormevan.betpool.ui.activity.LoginActivity;

public class TormevanNotificationReceiver extends BroadcastReceiver {

    private BetpoolDataModel dataModel;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Every other broadcast action is ignored.
        if (intent.getAction().equals(TormevanNotificationModel.NOTIFICATION_ID_HOUR_PREDICTIONS)) {

            // A null static instance means the app's data is not in memory, for example after the
            // process was killed before the alarm rang.
            if (BetpoolDataModel.sInstance == null) {
                String uid = null;

                // When no user is signed in, getCurrentUser returns null and the call throws; the
                // exception is swallowed so uid stays null and the login branch runs.
                try {
                    uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                } catch (Exception e) {
                }

                if (uid == null) {  // show login activity
                    showLoginActivity(context);
                } else {
                    dataModel = BetpoolDataModel.getInstance(uid);

                    BetpoolDataLoader dataLoader = new BetpoolDataLoader();
                    // Of all the loader callbacks only onPoolLoaded acts, so the reminder is built
                    // once pool loading reports completion; if loading fails nothing is shown.
                    dataLoader.loadData(new BetpoolDataLoader.BetpoolDataLoaderListener() {
                        @Override
                        public void onUserLoaded() {
                        }

                        @Override
                        public void onLeagueLoaded() {
                        }

                        @Override
                        public void onSeasonLoaded() {
                        }

                        @Override
                        public void onTeamLoaded() {
                        }

                        @Override
                        public void onMatchLoaded() {
                        }

                        @Override
                        public void onPoolLoaded() {
                            TormevanNotificationReceiver.this.processRemoteMessage(context, intent);
                        }

                        @Override
                        public void onClubLoaded() {
                        }

                        @Override
                        public void onFetchUserFailed() {
                        }

                        @Override
                        public void onLoadFailed() {
                        }
                    });
                }
            } else {
                dataModel = BetpoolDataModel.getInstance();
                processRemoteMessage(context, intent);
            }
        }
    }

    private void showLoginActivity(final Context context) {
        Intent loginIntent = new Intent();
        loginIntent.setClass(context, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
    }

    /**
     * Reads the match id the alarm carried, looks up the match and both teams in the loaded model,
     * and shows the reminder only when both teams are found.
     */
    private void processRemoteMessage(final Context context, final Intent intent) {
        String action = intent.getAction();

        if (action.equals(TormevanNotificationModel.NOTIFICATION_ID_HOUR_PREDICTIONS)) {
            String matchId = intent.getStringExtra("extra");
            Match match = dataModel.getMatch(matchId);

            Team teamA = dataModel.getTeam(match.teamA);
            Team teamB = dataModel.getTeam(match.teamB);

            if (teamA != null && teamB != null) {
                // The lead time in the text is the literal "1 hour".
                RemoteViews views = TormevanNotificationModel.getSimpleNotificationView(context, context.getString(R.string.notification_pending_predictions),
                        null, String.format(context.getString(R.string.notification_match_predictions), "1 hour", teamA.title, teamB.title), null, 0);
                TormevanNotificationModel.showNotification(context, null, views);
            }
        }
    }
}
