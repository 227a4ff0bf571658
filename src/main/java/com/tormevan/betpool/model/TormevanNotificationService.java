/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a system notification
 * drawn with a custom layout. onMessageReceived handles the message straight away when the shared
 * BetpoolDataModel instance already exists; otherwise it builds the model for the signed-in user
 * and waits for BetpoolDataLoader to reach onPoolLoaded, or opens the login screen when nobody is
 * signed in. processRemoteMessage picks a branch from the "id" data key, looks up users, clubs and
 * pools in the data model, and builds a one-shot PendingIntent to the screen the message concerns.
 * It then hands a RemoteViews from getSimpleNotificationView to showNotification. The static
 * nextId counter supplies both the PendingIntent request codes and the notification ids, so the
 * two never collide across notifications.
 */
package com.tormevan.betpool.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.ui.activity.LoginActivity;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.popup.PoolWinnerPopup;
import com.tormevan.betpool.ui.activity.popup.WeeklyWinnerPopup;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TormevanNotificationService extends FirebaseMessagingService {


    /**
     * Shown to the user as the channel name when showNotification creates the channel on Android O
     * and later.
     */
    public static final String NOTIFICATION_APP_NAME = "com.tormevan.betpool" ;
    /**
     * Channel id used by both the builder and the channel created in showNotification; the two
     * must match, because on Android O and later a notification posted to a channel that does not
     * exist is not shown.
     */
    public static final String NOTIFICATION_CHANNEL = "com.tormevan.betpool.notification.channel" ;





    /**
     * Singleton notification model, fetched lazily in processRemoteMessage and fetched again at
     * the start of each message branch.
     */
    private TormevanNotificationModel notificationModel = null ;
    /**
     * Source of every user, club and pool lookup; set with the signed-in uid in onMessageReceived
     * when no shared instance exists yet, otherwise taken from getInstance() in
     * processRemoteMessage.
     */
    private BetpoolDataModel dataModel = null ;

    /**
     * Request codes and notification ids, distinct for every notification. Seeded from the clock so
     * that a new process doesn't reuse those of notifications still shown.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis()) ;



    /**
     * The message is shown only once the data model can answer lookups: either at once, or after
     * the loader reaches onPoolLoaded. All failure callbacks of the loader are empty, so a failed
     * load ends without any notification and without an error being reported.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A null static instance means no model has been built in this process yet, so cached
        // users, clubs and pools cannot be looked up and processing the message now would fail.
        if(BetpoolDataModel.sInstance != null)
        {
            processRemoteMessage(remoteMessage) ;
        }
        else
        {
            String uid = null ;
            // getCurrentUser() returns null when nobody is signed in; the resulting
            // NullPointerException is swallowed here and leaves uid null, which sends the user to
            // the login screen instead of showing the message.
            try
            {
                uid = FirebaseAuth.getInstance().getCurrentUser().getUid() ;
            }
            catch (Exception ignored){}

            if(uid == null)
            { showLoginActivity() ; }
            else
            {
                // Data model not ready yet: load it first, then handle the message once pools are loaded
                dataModel = BetpoolDataModel.getInstance(uid) ;
                // Only onPoolLoaded does any work; the stage callbacks before it exist just to
                // satisfy the listener interface, since processing needs users, clubs and pools to
                // be loaded first.
                new BetpoolDataLoader().loadData(new BetpoolDataLoader.BetpoolDataLoaderListener()
                {
                    @Override
                    public void onLoadFailed() { }

                    @Override
                    public void onFetchUserFailed() { }

                    @Override
                    public void onUserLoaded() { }

                    @Override
                    public void onSeasonLoaded() { }

                    @Override
                    public void onLeagueLoaded() { }

                    @Override
                    public void onTeamLoaded() { }

                    @Override
                    public void onClubLoaded() {}

                    @Override
                    public void onMatchLoaded() {}

                    @Override
                    public void onPoolLoaded()
                    {
                        // The final remoteMessage parameter is captured here so the same message
                        // is handled once loading has got this far.
                        processRemoteMessage(remoteMessage) ;
                    }


                });
            }
        }
    }


    /**
     * Used when a message arrives but nobody is signed in, so the message itself is dropped.
     */
    private void showLoginActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this,LoginActivity.class);
        // A Service is not an Activity context, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK; without the flag startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }





    /**
     * Exactly one branch runs, chosen by the "id" value; an id that matches none of them shows
     * nothing. A payload without an "id" key makes data.get return null, and the equals call then
     * throws NullPointerException.
     */
    private void processRemoteMessage(RemoteMessage remoteMessage)
    {
        if(notificationModel == null) { notificationModel = TormevanNotificationModel.getInstance() ;  }
        // May already hold the uid-specific instance set in onMessageReceived, in which case it is
        // kept.
        if(dataModel == null) { dataModel = BetpoolDataModel.getInstance() ; }

        if(remoteMessage.getData() != null)
        {
            // All fields arrive as strings; the ids in them are resolved against the data model's
            // cache rather than carried in the payload.
            final Map<String,String> data = remoteMessage.getData() ;

            // Chat message: tapping opens MainActivity redirected to the pool chat, with the
            // conversation id under the "extra" key.
            if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_CHAT))
            {
                String senderUid = data.get("senderUid") ;
                String convId = data.get("convId") ;
                String messageText = data.get("message") ;

                notificationModel = TormevanNotificationModel.getInstance() ;


                Intent intent = new Intent(this, MainActivity.class);
                // With SINGLE_TOP, a MainActivity already on top of its task gets the intent
                // through onNewIntent instead of being created again.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(MainActivity.EXTRA_REDIRECT_TO_POOL_CHAT,true);
                intent.putExtra("extra",convId);
                // FLAG_ONE_SHOT lets the tap intent fire only once. Each notification gets its own
                // request code, so an untapped earlier one keeps its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);


                // A sender missing from the cache still gets a notification, titled with the
                // "unknown" string; since the photo URI is then null, the default player photo is
                // shown.
                User sender = dataModel.getUser(senderUid) ;
                String senderName =  sender != null ? sender.username : getString(R.string.unknown) ;

                // The title is the sender format string filled with the sender name, the message
                // text becomes the body, and the null subtitle hides that row.
                this.showNotification(
                        this,pendingIntent,
                        getSimpleNotificationView(
                            this,String.format(getString(R.string.notification_message_sender),senderName),null,messageText,
                                (sender != null ? sender.photoUri : null) ,
                                R.drawable.player_photo_default
                        )
                );

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_CLUB_REQUEST))
            {

                String clubId = data.get("clubId") ;
                String uid = data.get("uid") ;

                Club club = dataModel.getClub(clubId) ;
                User user = dataModel.getUser(uid) ;

                notificationModel = TormevanNotificationModel.getInstance() ;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_MEMBERS,true);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);


                if(club != null && user != null)
                {
                    this.showNotification
                            (
                                this,pendingIntent,
                                getSimpleNotificationView(this,club.title,null,String.format(getString(R.string.notification_club_request),user.username),
                                        user.photoUri, R.drawable.player_photo_default)
                            );
                }

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_CLUB_ACCEPT))
            {

                String clubId = data.get("clubId") ;
                String uid = data.get("uid") ;

                Club club = dataModel.getClub(clubId) ;
                User user = dataModel.getUser(uid) ;

                notificationModel = TormevanNotificationModel.getInstance() ;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_TAB,true);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);


                if(club != null && user != null)
                {
                    this.showNotification
                            (
                                this,pendingIntent,
                                getSimpleNotificationView(this,club.title,null,String.format(getString(R.string.notification_club_accepted),club.title),
                                        club.iconUri ,R.drawable.club_icon_default)
                            );
                }

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_CLUB_REJECT))
            {

                String clubId = data.get("clubId") ;
                String uid = data.get("uid") ;

                Club club = dataModel.getClub(clubId) ;
                User user = dataModel.getUser(uid) ;

                notificationModel = TormevanNotificationModel.getInstance() ;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_TAB,true);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);


                if(club != null && user != null)
                {
                    this.showNotification
                            (
                                    this,pendingIntent,
                                    getSimpleNotificationView(this,club.title,null,String.format(getString(R.string.notification_club_rejected),club.title),
                                            club.iconUri ,R.drawable.club_icon_default)
                            );
                }

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_CLUB_REMOVE))
            {



                String clubId = data.get("clubId") ;
                String uid = data.get("uid") ;

                Club club = dataModel.getClub(clubId) ;
                User user = dataModel.getUser(uid) ;

                notificationModel = TormevanNotificationModel.getInstance() ;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_TAB,true);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);


                if(club != null && user != null)
                {
                    this.showNotification
                            (   this,pendingIntent,
                                    getSimpleNotificationView(this,club.title,null,String.format(getString(R.string.notification_club_removed),club.title),
                                            club.iconUri ,R.drawable.club_icon_default)
                            );
                }

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_POOL_ENDED))
            {


                final String poolId = data.get("poolId") ;
                final String uid = data.get("uid") ;

                notificationModel = TormevanNotificationModel.getInstance() ;


                // Tapping goes straight to PoolWinnerPopup, which receives the pool id under
                // "extra".
                Intent intent = new Intent(this, PoolWinnerPopup.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("extra",poolId);
                // Declared final so the anonymous listener below can capture it.
                final PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);

                dataModel.loadPool(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess()
                    {
                        Pool pool = dataModel.getPool(poolId) ;
                        User user = dataModel.getUser(uid) ;
                        // The club comes from the pool's clubId; when the pool is missing, the
                        // check below rejects the message anyway because pool is null.
                        Club club = dataModel.getClub((pool != null ? pool.clubId : null)) ;


                        // Only the pool and its club must exist; the user looked up above plays no
                        // part in the view or the condition.
                        if(pool != null && club != null)
                        {
                            showNotification
                                    (
                                            TormevanNotificationService.this,pendingIntent,
                                            getSimpleNotificationView(TormevanNotificationService.this,pool.title,null
                                                    ,String.format(getString(R.string.notification_pool_ended),pool.title),
                                                    club.iconUri ,R.drawable.club_icon_default)
                                    );
                        }
                    }

                    @Override
                    public void onFailure(DatabaseError databaseError) { }
                });

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_NEW_POOL))
            {
                final String poolId = data.get("poolId") ;
                final String uid = data.get("uid") ;

                notificationModel = TormevanNotificationModel.getInstance() ;


                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(MainActivity.EXTRA_REDIRECT_TO_POOL_DETAIL,true);
                intent.putExtra("extra",poolId);

                final PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);

                dataModel.loadPool(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess()
                    {
                        Pool pool = dataModel.getPool(poolId) ;
                        User user = dataModel.getUser(uid) ;
                        Club club = dataModel.getClub((pool != null ? pool.clubId : null)) ;


                        if(pool != null && club != null)
                        {
                            showNotification
                                    (TormevanNotificationService.this,pendingIntent,
                                            getSimpleNotificationView(TormevanNotificationService.this,pool.title,null
                                                    ,String.format(getString(R.string.notification_new_pool),pool.title,club.title),
                                                    club.iconUri ,R.drawable.club_icon_default)
                                    );
                        }
                    }

                    @Override
                    public void onFailure(DatabaseError databaseError) {}
                });

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_WEEK_STARTED))
            {
                final String poolId = data.get("poolId") ;
                final String uid = data.get("uid") ;

                notificationModel = TormevanNotificationModel.getInstance() ;


                Intent intent = new Intent(this, WeeklyWinnerPopup.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("poolId", poolId);
                intent.putExtra("uid", uid);

                // The values are parsed in order, and the first one that is missing or not a
                // number throws, which skips the rest. For example, "amount"="50" with no
                // "timestamp" puts amount 50 but neither timestamp nor point; the notification is
                // still shown.
                try
                {
                    intent.putExtra("amount",Integer.parseInt(data.get("amount")));
                    intent.putExtra("timestamp",Long.parseLong(data.get("timestamp")));
                    intent.putExtra("point",Integer.parseInt(data.get("point")));
                }
                catch (Exception e) { e.printStackTrace(); }

                final PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);

                dataModel.loadPool(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess()
                    {
                        Pool pool = dataModel.getPool(poolId) ;
                        User user = dataModel.getUser(uid) ;
                        // Same pool-then-club lookup as the pool-ended branch, done after loadPool
                        // succeeds.
                        Club club = dataModel.getClub((pool != null ? pool.clubId : null)) ;


                        if(pool != null && club != null)
                        {
                            // Unlike a missing pool or club, a missing user does not suppress the
                            // notification; its name falls back to the "unknown" string.
                            String username = user != null ? user.username : getString(R.string.unknown) ;
                            showNotification
                                    (
                                            TormevanNotificationService.this,pendingIntent,
                                            getSimpleNotificationView(TormevanNotificationService.this,pool.title,null
                                                    ,String.format(getString(R.string.notification_pool_new_week),pool.title,username),
                                                    club.iconUri ,R.drawable.club_icon_default)
                                    );
                        }
                    }

                    @Override
                    public void onFailure(DatabaseError databaseError) {}
                });

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_CLUB_MAX_REACHED))
            {
                final String clubId = data.get("clubId") ;
                final String uid = data.get("uid") ;

                notificationModel = TormevanNotificationModel.getInstance() ;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_TAB,true);
                final PendingIntent pendingIntent = PendingIntent.getActivity(this, nextId.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);

                dataModel.loadClub(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess()
                    {
                        Club club = dataModel.getClub(clubId) ;
                        User user = dataModel.getUser(uid) ;

                        // Only the club must exist; the user lookup above is not used.
                        if(club != null)
                        {

                            showNotification
                                    (TormevanNotificationService.this,pendingIntent,
                                        getSimpleNotificationView(TormevanNotificationService.this,club.title,null,
                                                String.format(getString(R.string.notification_club_max_reached),club.title),
                                                club.iconUri ,R.drawable.club_icon_default)
                                    );
                        }


                    }

                    @Override
                    public void onFailure(DatabaseError databaseError) {}
                });

            }
            else if(data.get("id").equals(TormevanNotificationModel.NOTIFICATION_ID_DAY_PREDICTIONS))
            {

            }
        }
    }





    /**
     * Every notification is posted with an id of its own, so a new one stacks beside those
     * already shown.
     */
    public void showNotification(Context context, PendingIntent pendingIntent, RemoteViews view)
    {
        // The default notification sound goes to the builder and, on Android O and later, to the
        // channel, which is what decides sound there.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ;

        // Auto-cancel removes the notification when it is tapped. The vibration pattern alternates
        // off and on in milliseconds: wait 1s, buzz 1s, pause 1s, buzz 1s, pause 1s. On Android O
        // and later the channel's settings take the place of the builder's sound and vibration.
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.app_icon)
                .setSound(uri)
                .setAutoCancel(true)
                .setVibrate( new long[]{1000, 1000, 1000, 1000, 1000})
                .setContentIntent(pendingIntent);

        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        // The custom layout replaces the standard title and text as the notification's collapsed
        // content.
        builder.setContent(view);


        NotificationManager manager = ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE));
        // The channel is created before every notify. Calling createNotificationChannel again with
        // the same id is allowed and keeps any settings the user has changed, so repeating it does
        // no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_APP_NAME, NotificationManager.IMPORTANCE_HIGH);
            // Null audio attributes are passed, so the channel plays the default notification
            // sound with the platform's default attributes.
            notificationChannel.setSound(uri,null);
            manager.createNotificationChannel(notificationChannel);
        }
        // A fresh id for each notification, taken from the same counter as the request codes.
        manager.notify(nextId.incrementAndGet(), builder.build());
    }



    /**
     * Fills the tormevan_simple_notification layout with a title, an optional subtitle, a message
     * and an icon. The icon is set only when res is non-zero: a non-null photoUrl is parsed and
     * used, otherwise res is shown. For example, a club with no iconUri shows club_icon_default.
     */
    public RemoteViews getSimpleNotificationView(Context context, String title, String subtitle, String message, String photoUrl, int res)
    {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.tormevan_simple_notification);

        remoteView.setTextViewText(R.id.title,title);
        remoteView.setTextViewText(R.id.subtitle,subtitle);
        // A null subtitle is hidden with GONE, so it takes up no space. Every caller in this class
        // passes null, so the subtitle row is always hidden.
        remoteView.setViewVisibility(R.id.subtitle,subtitle == null ? View.GONE : View.VISIBLE);
        remoteView.setTextViewText(R.id.message,message);


        if(res != 0)
        {
            if(photoUrl != null)
            {
                // Uri.parse does not check the string, so a malformed URL only shows up when the
                // notification host tries to load the image.
                remoteView.setImageViewUri(R.id.icon, Uri.parse(photoUrl));
            }
            else
            {
                remoteView.setImageViewResource(R.id.icon,res);
            }
        }
        return remoteView;
    }


}
