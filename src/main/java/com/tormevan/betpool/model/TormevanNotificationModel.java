/*
 * Keeps a per-user registry of device push tokens in the Firebase Realtime Database node
 * "deviceToken", sends data-only push messages to the devices in that registry through the FCM
 * HTTP endpoint, and builds the app's local prediction reminders. registerDevice must run first:
 * it fetches this device's instance id and token, then registerToken loads the whole registry,
 * strips this token from other users' entries, and writes the current user's entry back with
 * online set to true. The in-memory tokenList is filled by loadTokenData or listenTokenData and
 * read by every send helper through getDeviceToken. Local reminders go through showNotification,
 * either at once (checkDayPrediction) or via alarms that TormevanNotificationReceiver later
 * handles (checkMatchPrediction).
 */
package com.tormevan.betpool.model;

import android.app.Activity;
import android.app.AlarmManager;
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.TormevanDeviceToken;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

public class TormevanNotificationModel {

    /**
     * These strings serve two roles: the chat, club and pool ones go into the "id" field of
     * outgoing push data, while the hour-prediction one is the Intent action that scheduled alarms
     * fire and TormevanNotificationReceiver matches on.
     */
    public static final String NOTIFICATION_ID_WEEK_STARTED = "com.tormevan.betpool.notification.new_week_started";
    public static final String NOTIFICATION_ID_DAY_PREDICTIONS = "com.tormevan.betpool.notification.day_predictions";
    public static final String NOTIFICATION_ID_HOUR_PREDICTIONS = "com.tormevan.betpool.notification.hour_predictions";

    public static final String NOTIFICATION_ID_CHAT = "com.tormevan.betpool.notification.chat";
    public static final String NOTIFICATION_ID_POOL_ENDED = "com.tormevan.betpool.notification.pool_ended";
    public static final String NOTIFICATION_ID_NEW_POOL = "com.tormevan.betpool.notification.new_pool";
    public static final String NOTIFICATION_ID_CLUB_MAX_REACHED = "com.tormevan.betpool.notification.club_max_reached";
    public static final String NOTIFICATION_ID_CLUB_REQUEST = "com.tormevan.betpool.notification.club_request";
    public static final String NOTIFICATION_ID_CLUB_REMOVE = "com.tormevan.betpool.notification.club_remove";
    public static final String NOTIFICATION_ID_CLUB_ACCEPT = "com.tormevan.betpool.notification.club_accept";
    public static final String NOTIFICATION_ID_CLUB_REJECT = "com.tormevan.betpool.notification.club_reject";

    public static final String POST_FCM_URL = API.url("https://fcm.googleapis.com/fcm/send");
    public static final String POST_FCM_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * Sent as the Authorization header on every request made by postFCMNotification.
     */
    public static final String POST_FCM_AUTHORIZATION = "key=YOUR_FCM_SERVER_KEY";

    /**
     * Both are set only by registerDevice; deviceToken is what identifies this device inside other
     * users' token lists and is sent as the sender token in chat messages.
     */
    public String deviceId;
    public String deviceToken;

    /**
     * One entry per user under the "deviceToken" node; null until loadTokenData or listenTokenData
     * has run, so getDeviceToken, getUserOnline and the send helpers depend on one of them having
     * been called first.
     */
    public ArrayList<TormevanDeviceToken> tokenList;

    private BetpoolDataModel dataModel;

    private static TormevanNotificationModel sInstance;

    /**
     * The singleton is created lazily, but dataModel is re-read on every call, so a
     * BetpoolDataModel replaced after logout or login is picked up the next time this is fetched.
     */
    public static TormevanNotificationModel getInstance() {
        if (sInstance == null)
            sInstance = new TormevanNotificationModel();

        sInstance.dataModel = BetpoolDataModel.getInstance();
        return sInstance;
    }

    /**
     * Before dropping the singleton, removes this device's token from the current user's entry so
     * that user stops receiving pushes here; the removal is skipped when no token was registered
     * or no user is loaded.
     */
    public static void clearInstance() {
        if (sInstance != null && sInstance.deviceToken != null && BetpoolDataModel.getInstance() != null && BetpoolDataModel.getInstance().user != null) {
            DatabaseReference deviceTokenRef = FirebaseDatabase.getInstance().getReference("deviceToken");
            deviceTokenRef.child(BetpoolDataModel.getInstance().user.uid).child("tokenList").child(sInstance.deviceToken).removeValue();
        }

        sInstance = null;
    }

    /**
     * Reads the whole registry once, rebuilds tokenList from it, then prunes this device's token
     * from other users via checkTokens. tokenList is replaced with an empty list before the read
     * returns, so lookups made meanwhile find nothing.
     */
    private void loadTokenData(final FirebaseDatabaseListener listener) {
        tokenList = new ArrayList<>();

        DatabaseReference deviceTokenRef = FirebaseDatabase.getInstance().getReference("deviceToken");
        deviceTokenRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                try {
                    // The node's value is a map keyed by user id whose values are each user's map;
                    // a value of any other shape makes a cast throw and is reported as
                    // onFailure(null).
                    HashMap tokenMaps = (HashMap) dataSnapshot.getValue();
                    if (tokenMaps != null) {
                        for (Object obj : tokenMaps.values()) {
                            HashMap map = (HashMap) obj;
                            TormevanDeviceToken token = TormevanDeviceToken.fromMap(map);
                            tokenList.add(token);
                        }

                        // Pruning only runs when the node holds data; an empty node still ends in
                        // onSuccess with an empty tokenList.
                        TormevanNotificationModel.this.checkTokens();
                    }

                    listener.onSuccess();
                } catch (Exception e) {
                    listener.onFailure(null);
                }
            }

            @Override
            public void onCancelled(@NonNull final DatabaseError databaseError) {
                listener.onFailure(databaseError);
            }
        });
    }

    /**
     * Removes this device's token from every other user's list, both in the database and in the
     * local copy, so a device used by several accounts over time only notifies the account that
     * last registered it.
     */
    private void checkTokens() {
        if (tokenList == null)
            return;

        final DatabaseReference deviceTokenRef = FirebaseDatabase.getInstance().getReference("deviceToken");

        for (TormevanDeviceToken token : tokenList) {
            // The current user's own entry keeps this token; dataModel.user must be loaded, since
            // its uid is read for every entry.
            if (token.uid.equals(dataModel.user.uid))
                continue;

            // Matches are gathered first and removed afterwards, because removing from
            // token.tokenList while the loop above iterates it would throw
            // ConcurrentModificationException.
            ArrayList<TormevanDeviceToken.DeviceInfo> removeList = new ArrayList<>();

            for (TormevanDeviceToken.DeviceInfo info : token.tokenList) {
                if (info.token.equals(this.deviceToken))
                    removeList.add(info);
            }

            for (TormevanDeviceToken.DeviceInfo rem : removeList) {
                deviceTokenRef.child(token.uid).child("tokenList").child(rem.token).removeValue();
                token.tokenList.remove(rem);
            }
        }
    }

    /**
     * Unlike loadTokenData this keeps listening: every change to the registry rebuilds tokenList
     * and calls onSuccess, and no pruning is done. The returned listener must be handed to
     * clearTokenListener to stop the updates.
     */
    public ValueEventListener listenTokenData(final FirebaseDatabaseListener listener) {
        ValueEventListener valueListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                try {
                    // A fresh list per event, so users removed from the database also disappear
                    // locally instead of lingering from an earlier snapshot.
                    TormevanNotificationModel.this.tokenList = new ArrayList<>();

                    HashMap tokenMaps = (HashMap) dataSnapshot.getValue();
                    if (tokenMaps != null) {
                        for (Object obj : tokenMaps.values()) {
                            HashMap map = (HashMap) obj;
                            TormevanDeviceToken token = TormevanDeviceToken.fromMap(map);
                            tokenList.add(token);
                        }
                    }

                    listener.onSuccess();
                } catch (Exception e) {
                    listener.onFailure(null);
                }
            }

            @Override
            public void onCancelled(@NonNull final DatabaseError databaseError) {
                listener.onFailure(databaseError);
            }
        };

        DatabaseReference deviceTokenRef = FirebaseDatabase.getInstance().getReference("deviceToken");
        deviceTokenRef.addValueEventListener(valueListener);

        return valueListener;
    }

    /**
     * Works only with the exact listener object returned by listenTokenData, since both attach to
     * the same "deviceToken" reference.
     */
    public void clearTokenListener(final ValueEventListener listener) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("deviceToken");
        ref.removeEventListener(listener);
    }

    /**
     * The activity argument is not used. On success the id and token are stored on the singleton
     * before registerToken runs, because registerToken and checkTokens compare against
     * deviceToken.
     */
    public void registerDevice(final Activity activity, final FirebaseDatabaseListener listener) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {

            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    InstanceIdResult result = task.getResult();
                    deviceId = result.getId();
                    deviceToken = result.getToken();

                    registerToken(listener);
                } else {
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * Runs after loadTokenData has filled tokenList and already pruned this token once; the loop
     * below repeats the removal in the database only, then merges this device into the current
     * user's entry.
     */
    private void registerToken(final FirebaseDatabaseListener listener) {
        loadTokenData(new FirebaseDatabaseListener() {

            @Override
            public void onSuccess() {
                DatabaseReference deviceTokenRef = FirebaseDatabase.getInstance().getReference("deviceToken");

                // clear token if someone uses this token
                for (TormevanDeviceToken token : tokenList) {
                    if (token.uid.equals(dataModel.user.uid))
                        continue;

                    if (token.hasToken(deviceToken))
                        deviceTokenRef.child(token.uid).child("tokenList").child(deviceToken).removeValue();
                }

                // A user with no stored entry, such as on first login, gets a new one with an
                // empty device list.
                TormevanDeviceToken userToken = getDeviceToken(dataModel.user.uid);

                if (userToken == null) {
                    userToken = new TormevanDeviceToken();
                    userToken.uid = dataModel.user.uid;
                    userToken.tokenList = new ArrayList<>();
                }

                // hasToken keeps the same device from being listed twice when it registers again.
                if (!userToken.hasToken(deviceToken)) {
                    TormevanDeviceToken.DeviceInfo info = new TormevanDeviceToken.DeviceInfo();
                    info.id = deviceId;
                    info.token = deviceToken;
                    userToken.tokenList.add(info);
                }

                userToken.online = true;

                // setValue replaces the user's whole node with the merged map, so devices listed
                // only in the database and not in the loaded copy would be dropped; the caller's
                // listener hears the write's outcome.
                deviceTokenRef.child(dataModel.user.uid).setValue(userToken.getDataMap()).addOnCompleteListener(new OnCompleteListener<Void>() {

                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            listener.onSuccess();
                        else
                            listener.onFailure(null);
                    }
                });
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                listener.onFailure(databaseError);
            }
        });
    }

    /**
     * Marks the current user offline but keeps their tokens, so pushes still reach this device;
     * getUserOnline on other devices reads this flag once their tokenList is refreshed.
     */
    public void onDestroy() {
        DatabaseReference deviceTokenRef = FirebaseDatabase.getInstance().getReference("deviceToken");
        deviceTokenRef.child(dataModel.user.uid).child("online").setValue(false);
    }

    /**
     * Linear search of tokenList by uid; returns null for a user with no registered devices, which
     * makes every send helper below send nothing.
     */
    public TormevanDeviceToken getDeviceToken(final String uid) {
        for (TormevanDeviceToken token : tokenList) {
            if (token.uid.equals(uid))
                return token;
        }

        return null;
    }

    /**
     * An unknown uid counts as offline.
     */
    public boolean getUserOnline(final String uid) {
        for (TormevanDeviceToken token : tokenList) {
            if (token.uid.equals(uid))
                return token.online;
        }

        return false;
    }

    /**
     * Fans one chat message out to every device of the recipient, one HTTP request per device.
     */
    public void sendChatNotification(final Context context, final String uid, final String convId, final String message) {
        TormevanDeviceToken token = getDeviceToken(uid);

        if (token != null) {
            for (TormevanDeviceToken.DeviceInfo info : token.tokenList)
                sendChatNotification(context, convId, info, message);
        }
    }

    /**
     * Builds a data-only FCM message (no "notification" block), so the receiving app decides how
     * to display it; the sender's uid, device id and token travel with the conversation id and
     * text. JSON or encoding errors are printed and the message is dropped.
     */
    public void sendChatNotification(final Context context, final String convId, final TormevanDeviceToken.DeviceInfo info, final String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("to", info.token);
            json.put("content_available", true);
            json.put("priority", "high");

            JSONObject data = new JSONObject();
            data.put("id", NOTIFICATION_ID_CHAT);
            data.put("senderUid", dataModel.user.uid);
            data.put("senderDeviceId", deviceId);
            data.put("senderDeviceToken", deviceToken);
            data.put("convId", convId);
            data.put("message", message);

            json.put("data", data);

            StringEntity entity = new StringEntity(json.toString());
            postFCMNotification(context, entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four club wrappers differ only in the two flags passed to sendClubNotification, which
     * pick the message id: remove is (true, true), accept (true, false), request (false, false)
     * and reject (false, true).
     */
    public void sendClubRemoveNotification(final Context context, final String uid, final String clubId) {
        TormevanDeviceToken token = getDeviceToken(uid);

        if (token != null) {
            for (TormevanDeviceToken.DeviceInfo info : token.tokenList)
                sendClubNotification(context, clubId, info, uid, true, true);
        }
    }

    public void sendClubAcceptNotification(final Context context, final String uid, final String clubId) {
        TormevanDeviceToken token = getDeviceToken(uid);

        if (token != null) {
            for (TormevanDeviceToken.DeviceInfo info : token.tokenList)
                sendClubNotification(context, clubId, info, uid, true, false);
        }
    }

    public void sendClubRequestNotification(final Context context, final String uid, final String clubId) {
        TormevanDeviceToken token = getDeviceToken(uid);

        if (token != null) {
            for (TormevanDeviceToken.DeviceInfo info : token.tokenList)
                sendClubNotification(context, clubId, info, uid, false, false);
        }
    }

    public void sendClubRejectedNotification(final Context context, final String uid, final String clubId) {
        TormevanDeviceToken token = getDeviceToken(uid);

        if (token != null) {
            for (TormevanDeviceToken.DeviceInfo info : token.tokenList)
                sendClubNotification(context, clubId, info, uid, false, true);
        }
    }

    public void sendClubNotification(final Context context, final String clubId, final TormevanDeviceToken.DeviceInfo info, final String uid, final boolean isApproval, final boolean isRemoval) {
        try {
            JSONObject json = new JSONObject();
            json.put("to", info.token);
            json.put("content_available", true);
            json.put("priority", "high");

            JSONObject data = new JSONObject();
            // All four flag combinations are covered, so "id" is always set.
            if (isApproval && isRemoval)
                data.put("id", NOTIFICATION_ID_CLUB_REMOVE);
            else if (isApproval && !isRemoval)
                data.put("id", NOTIFICATION_ID_CLUB_ACCEPT);
            else if (!isApproval && !isRemoval)
                data.put("id", NOTIFICATION_ID_CLUB_REQUEST);
            else if (!isApproval && isRemoval)
                data.put("id", NOTIFICATION_ID_CLUB_REJECT);

            data.put("clubId", clubId);

            // A join request carries the sender's uid (the current user) so the recipient knows
            // who asked; every other club message carries the target uid passed in.
            if (isApproval || isRemoval)
                data.put("uid", uid);
            else
                data.put("uid", dataModel.user.uid);

            json.put("data", data);

            StringEntity entity = new StringEntity(json.toString());
            postFCMNotification(context, entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pool wrappers follow the same pattern: isNewPool true sends the new-pool id, false the
     * pool-ended id, to each device of the given user.
     */
    public void sendPoolCreatedNotification(final Context context, final String uid, final String poolId) {
        TormevanDeviceToken token = getDeviceToken(uid);

        if (token != null) {
            for (TormevanDeviceToken.DeviceInfo info : token.tokenList)
                sendPoolNotification(context, poolId, info, uid, true);
        }
    }

    public void sendPoolEndedNotification(final Context context, final String uid, final String poolId) {
        TormevanDeviceToken token = getDeviceToken(uid);

        if (token != null) {
            for (TormevanDeviceToken.DeviceInfo info : token.tokenList)
                sendPoolNotification(context, poolId, info, uid, false);
        }
    }

    /**
     * Same envelope as the chat and club messages; the uid field here is always the recipient's
     * uid as passed in.
     */
    public void sendPoolNotification(final Context context, final String poolId, final TormevanDeviceToken.DeviceInfo info, final String uid, final boolean isNewPool) {
        try {
            JSONObject json = new JSONObject();
            json.put("to", info.token);
            json.put("content_available", true);
            json.put("priority", "high");

            JSONObject data = new JSONObject();
            if (isNewPool)
                data.put("id", NOTIFICATION_ID_NEW_POOL);
            else
                data.put("id", NOTIFICATION_ID_POOL_ENDED);

            data.put("poolId", poolId);
            data.put("uid", uid);

            json.put("data", data);

            StringEntity entity = new StringEntity(json.toString());
            postFCMNotification(context, entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new client is created per request and the post is asynchronous; the response handlers only
     * defer to the library defaults, so callers never learn whether delivery succeeded.
     */
    public void postFCMNotification(final Context context, final StringEntity entity) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", POST_FCM_AUTHORIZATION);

        client.post(context, POST_FCM_URL, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Counts (match, pool) pairs where the pool contains the match and the match starts today,
     * then shows one summary notification with that number.
     */
    public void checkDayPrediction(final Context context) {
        // day prediction
        ArrayList<Match> matchList = dataModel.matchList;

        int count = 0;

        // A match in two pools counts twice: two of today's matches, one of them in two pools,
        // give a count of 3.
        for (Match match : matchList) {
            for (Pool pool : dataModel.poolList) {
                if (pool.hasRawMatch(match) && Utils.isToday(match.start))
                    count++;
            }
        }

        if (count > 0) {
            RemoteViews views = getSimpleNotificationView(context, context.getString(R.string.notification_pending_predictions),
                    null, String.format(context.getString(R.string.notification_today_predictions), count), null, 0);
            showNotification(context, null, views);
        }
    }

    /**
     * Schedules one alarm per pending pool match, firing two hours before kick-off, that
     * TormevanNotificationReceiver turns into a reminder.
     */
    public void checkMatchPrediction(final Context context) {
        // hour prediction
        ArrayList<Match> matchList = dataModel.matchList;
        HashMap<String, Match> rawList = new HashMap<>();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (Match match : matchList) {
            for (Pool pool : dataModel.poolList) {
                // Only matches starting more than two hours from now (2 * 3600000 ms) qualify, so
                // the alarm time is always in the future; keying rawList by match id keeps one
                // alarm per match even when several pools share it.
                if (pool.hasRawMatch(match) && match.start > Utils.getCurTime() + 2 * 3600000) {
                    rawList.put(match.id, match);
                }
            }
        }

        Collection<Match> collection = rawList.values();
        for (final Match match : collection) {
            // set hour prediction
            Intent notification = new Intent(NOTIFICATION_ID_HOUR_PREDICTIONS);
            notification.putExtra("extra", match.id);

            // The request code comes from the start time and the action is the same for every
            // alarm, so two matches starting at the same moment share one PendingIntent;
            // FLAG_UPDATE_CURRENT then keeps the later match id and the second set replaces the
            // first alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) match.start, notification, PendingIntent.FLAG_UPDATE_CURRENT);
            // Example: a match starting at now + 3 h passes the filter above and rings at now + 1
            // h, waking the device if asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, match.start - 2 * 3600000, pendingIntent);
        }
    }

    /**
     * Builds a notification from a custom RemoteViews layout with the default notification sound
     * and a vibration pattern of alternating one-second waits and buzzes.
     */
    public static void showNotification(final Context context, PendingIntent intent, RemoteViews notificationView) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, TormevanNotificationService.NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.app_icon)
                .setSound(uri)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setContentIntent(intent);

        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).setContent(notificationView);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification is not shown unless its channel exists, so the channel
        // is created on every call; re-creating an existing channel does not reset settings the
        // user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(TormevanNotificationService.NOTIFICATION_CHANNEL, TormevanNotificationService.NOTIFICATION_APP_NAME, importance);
            mChannel.setSound(uri, null);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The fixed id 0 means each new notification replaces the one currently shown instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Fills the shared simple layout; a null subtitle hides that row, and with resourceId 0, as
     * every caller here passes, the icon keeps the layout's default image.
     */
    public static RemoteViews getSimpleNotificationView(final Context context, final String title, final String subtitle, final String message, final String extra, final int resourceId) {
        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.tormevan_simple_notification);

        // title
        smallView.setTextViewText(R.id.title, title);
        // subtitle
        smallView.setTextViewText(R.id.subtitle, subtitle);
        smallView.setViewVisibility(R.id.subtitle, subtitle == null ? View.GONE : View.VISIBLE);
        // message
        smallView.setTextViewText(R.id.message, message);
        // icon
        if (resourceId != 0) {
            // When an icon is requested, a non-null extra is parsed as an image URI and takes
            // precedence over the resource id.
            if (extra != null)
                smallView.setImageViewUri(R.id.icon, Uri.parse(extra));
            else
                smallView.setImageViewResource(R.id.icon, resourceId);
        }

        return smallView;
    }
}
