/*
 * Robolectric tests of how the app moves between screens and raises notifications. They cover the
 * bottom tab bar, redirect extras sent to MainActivity, device token registration, push messages
 * handled by TormevanNotificationService, and alarm reminders handled by
 * TormevanNotificationReceiver. Notifications are checked by applying their custom content view
 * into a throwaway layout and reading the intent saved in the tap PendingIntent through
 * Robolectric shadows. Screens opened by a test are read with nextStarted(). Two tests set
 * BetpoolDataModel.sInstance to null to run a path with no loaded model.
 */
package com.tormevan.betpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.TormevanNotificationModel;
import com.tormevan.betpool.model.TormevanNotificationReceiver;
import com.tormevan.betpool.model.TormevanNotificationService;
import com.tormevan.betpool.ui.activity.LoginActivity;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.ClubMembersActivity;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.activity.popup.PoolWinnerPopup;
import com.tormevan.betpool.ui.fragment.JoinClubFragment;
import com.tormevan.betpool.ui.fragment.MyClubFragment;
import com.tormevan.betpool.ui.fragment.PoolFragment;
import com.tormevan.betpool.ui.fragment.ProfileFragment;
import com.tormevan.betpool.ui.fragment.StatisticsFragment;
import com.tormevan.betpool.ui.fragment.StoreFragment;
import com.tormevan.betpool.ui.fragment.details.PoolChatFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NavigationAndNotificationTest extends AppTestCase {
    /**
     * Used for system services and for building intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The screen shown is the fragment placed in R.id.content.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Reads the arguments as alternating key and value; for example, ("id", "x", "uid", "y") gives
     * two data entries. An odd count throws on the last key.
     */
    private static RemoteMessage message(String... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2)
            b.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(b);
    }

    private Notification lastNotification() {
        // Takes the most recently posted notification and throws if none has been posted.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    private String shownText(int id) {
        // Applies the notification's RemoteViews into a new FrameLayout so the text checked is the
        // text the user would see.
        return text(lastNotification().contentView.apply(app, new FrameLayout(app)), id);
    }

    private Intent tapIntent() {
        // The intent that tapping the notification would start.
        return shadowOf(lastNotification().contentIntent).getSavedIntent();
    }


    @Test
    public void bottomBarsMoveThroughTheFiveScreens() throws Exception {
        signIn("anna");
        MainActivity main = start(MainActivity.class);
        assertTrue(shown(main) instanceof PoolFragment);
        // Visits tabs 0, 1, 3, 4 and then 2, ending back on the pools tab. screens and titles line
        // up index by index; for example, i = 2 selects tab 3 and expects StatisticsFragment.
        int[] tabs = {0, 1, 3, 4, 2};
        Class<?>[] screens = {StoreFragment.class, JoinClubFragment.class, StatisticsFragment.class, ProfileFragment.class, PoolFragment.class};
        int[] titles = {R.string.store, R.string.club, R.string.statistics, R.string.profile, R.string.bet_pools};
        for (int i = 0; i < tabs.length; i++) {
            ((TabLayout) shown(main).getView().findViewById(R.id.bottom_tab)).getTabAt(tabs[i]).select();
            settle();
            assertEquals(screens[i], shown(main).getClass());
            assertEquals(main.getString(titles[i]), main.getTitle().toString());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bottomBarLabelsReadWholeAt360dp() {
        signIn("anna");
        MainActivity main = start(MainActivity.class);
        TabLayout bar = shown(main).getView().findViewById(R.id.bottom_tab);
        // Titles in tab order, which differs from the visiting order in the previous test.
        int[] titles = {R.string.store, R.string.club, R.string.bet_pools, R.string.statistics, R.string.profile};
        assertEquals(titles.length, bar.getTabCount());
        int whole = 0;
        for (int i = 0; i < titles.length; i++) {
            TabLayout.TabView tab = bar.getTabAt(i).view;
            for (int c = 0; c < tab.getChildCount(); c++)
                if (tab.getChildAt(c) instanceof TextView && tab.getChildAt(c).isShown()) {
                    TextView label = (TextView) tab.getChildAt(c);
                    assertEquals(main.getString(titles[i]), label.getText().toString());
                    assertEquals(1, label.getLineCount());
                    assertEquals(0, label.getLayout().getEllipsisCount(0));
                    whole++;
                }
        }
        // The number of visible labels must equal the five tabs.
        assertEquals(titles.length, whole);
    }

    @Test
    public void notificationExtrasOpenTheirScreens() {
        signIn("carla");
        // Opens MainActivity with the chat redirect flag and pool p1.
        Intent chat = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_REDIRECT_TO_POOL_CHAT, true).putExtra("extra", "p1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, chat).setup();
        idle();
        // MainActivity forwards to PoolDetailsActivity with the pool id, and that activity then
        // opens on the chat fragment.
        Intent next = nextStarted();
        assertEquals("p1", next.getStringExtra("extra"));
        PoolDetailsActivity details = start(PoolDetailsActivity.class, next);
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PoolChatFragment);

        // The running activity receives a new intent that asks for pool p2's details.
        main.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_REDIRECT_TO_POOL_DETAIL, true).putExtra("extra", "p2"));
        next = nextStarted();
        assertEquals(PoolDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p2", next.getStringExtra("extra"));
        // The default here is true, so this passes only if the forwarded intent carries the chat
        // flag explicitly set to false.
        assertFalse(next.getBooleanExtra(MainActivity.EXTRA_REDIRECT_TO_POOL_CHAT, true));

        main.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_MEMBERS, true));
        assertEquals(ClubMembersActivity.class.getName(), nextStarted().getComponent().getClassName());

        db.writeValue("user/carla/clubId", "c1"); // the club owner accepts her join request
        main.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_TAB, true));
        idle();
        // With clubId set, the club tab shows MyClubFragment rather than JoinClubFragment.
        assertTrue(shown(main.get()) instanceof MyClubFragment);
        assertEquals(main.get().getString(R.string.club), main.get().getTitle().toString());
    }

    @Test
    public void mainRegistersThisDeviceOnlineTakesItsTokenFromOthersAndGoesOffline() {
        // This device's instance id and token are fetched first, so the same token can be planted
        // under ben.
        Task<InstanceIdResult> id = FirebaseInstanceId.getInstance().getInstanceId();
        idle();
        String token = id.getResult().getToken();
        device("ben", token, "tokBen");
        signIn("anna");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(true, db.readValue("deviceToken/anna/online"));
        assertEquals(id.getResult().getId(), db.readValue("deviceToken/anna/tokenList/" + token + "/id"));
        // Once anna's MainActivity starts, ben keeps only tokBen, and the shared token now sits
        // under anna.
        assertEquals(Set.of("tokBen"), ((Map<?, ?>) db.readValue("deviceToken/ben/tokenList")).keySet());
        // Destroying the activity marks anna offline.
        main.destroy();
        idle();
        assertEquals(false, db.readValue("deviceToken/anna/online"));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensItsScreen() {
        signIn("anna");
        TormevanNotificationService service = Robolectric.buildService(TormevanNotificationService.class).create().get();
        // A club join request from carla for club c1. The title shows the club's name and the
        // message shows carla's name.
        service.onMessageReceived(message("id", TormevanNotificationModel.NOTIFICATION_ID_CLUB_REQUEST, "clubId", "c1", "uid", "carla"));
        assertEquals("Lions", shownText(R.id.title));
        assertEquals("Carla wants to join your club.", shownText(R.id.message));
        assertEquals(MainActivity.class.getName(), tapIntent().getComponent().getClassName());
        assertTrue(tapIntent().getBooleanExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_MEMBERS, false));

        // A second notification is shown beside the first, and each opens its own screen.
        service.onMessageReceived(message("id", TormevanNotificationModel.NOTIFICATION_ID_CHAT, "senderUid", "ben", "convId", "p1", "message", "Hi"));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        Set<String> opens = new HashSet<>();
        for (Notification n : shown) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            opens.add(tap.getBooleanExtra(MainActivity.EXTRA_REDIRECT_TO_CLUB_MEMBERS, false) + " " + tap.getStringExtra("extra"));
        }
        // One tap intent opens club members with no pool extra. The other carries p1 without the
        // members flag.
        assertEquals(Set.of("true null", "false p1"), opens);
    }

    @Test
    public void pushWhileTheAppIsClosedAsksToSignInOrLoadsFirst() {
        // Nobody is signed in when the first message arrives.
        TormevanNotificationService service = Robolectric.buildService(TormevanNotificationService.class).create().get();
        RemoteMessage ended = message("id", TormevanNotificationModel.NOTIFICATION_ID_POOL_ENDED, "poolId", "p2", "uid", "anna");
        service.onMessageReceived(ended);
        idle();
        // With no user, the message leads to the sign-in screen instead of a notification.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // After signing in, the same message yields a pool-ended notification that opens
        // PoolWinnerPopup for p2.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@test.io", "pw-anna");
        service.onMessageReceived(ended);
        idle();
        assertEquals("The pool Old Cup has ended.", shownText(R.id.message));
        assertEquals(PoolWinnerPopup.class.getName(), tapIntent().getComponent().getClassName());
        assertEquals("p2", tapIntent().getStringExtra("extra"));
    }

    @Test
    public void remindersCountTodaysOpenPredictionsAndRingBeforeLaterMatches() {
        long now = System.currentTimeMillis();
        // m3 is moved to now, and anna's bet b3 covers it in p1.
        db.writeValue("match/m3/start", now);
        db.writeValue("pool/p1/bets/b3", Map.of("id", "b3", "uid", "anna", "matchId", "m3", "winner", "t1", "teamA", "t1",
                "teamB", "t2", "leagueId", "l1", "seasonId", "s1", "matchStartDate", now));
        signIn("anna");
        start(MainActivity.class);
        // m3 is today: open in p2, already bet in p1
        assertEquals("You have 1 predictions to make today.", shownText(R.id.message));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size()); // m2 and m4; m1 is over, m3 starts within 2 h
        // The earliest alarm is scheduled two hours before m2's start.
        ShadowAlarmManager.ScheduledAlarm first = scheduled.stream().min(Comparator.comparingLong(a -> a.triggerAtTime)).get();
        assertEquals((long) db.readValue("match/m2/start") - 2 * 3600000, first.triggerAtTime);

        // The model is cleared, so handling the alarm starts with no loaded model.
        BetpoolDataModel.sInstance = null;
        alarms.fireAlarm(first);
        idle();
        assertEquals("Blues vs Reds starts in 1 hour. Make your prediction!", shownText(R.id.message));

        // Signed out and with the model cleared, the receiver given the alarm's own intent sends
        // the user to sign in.
        FirebaseAuth.getInstance().signOut();
        BetpoolDataModel.sInstance = null;
        new TormevanNotificationReceiver().onReceive(app, shadowOf(first.operation).getSavedIntent());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
