/*
 * Robolectric tests that drive a pool through its life: finishing it and paying winners, showing
 * the winners and weekly-winner popups, the pool chat, and creating pools from the club screen and
 * the Create Pool pickers. Each test seeds the fake database through db.writeValue and then drives
 * the real activities. It waits on asynchronous work with waitFor, settle or idle, and then
 * asserts on views, dialog messages, values read back with db.readValue, and push payloads
 * captured per device token through pushTo. The tests also read records they never write, such as
 * season s1 and club c1's starting balance of 500 coins. The helpers openPool, openChat,
 * openNewPool and fill hold the navigation steps that several tests share.
 */
package com.tormevan.betpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolChatModel;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.TormevanNotificationService;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.CreatePoolActivity;
import com.tormevan.betpool.ui.activity.details.NewPoolActivity;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.activity.popup.PoolWinnerPopup;
import com.tormevan.betpool.ui.activity.popup.WeeklyWinnerPopup;
import com.tormevan.betpool.ui.fragment.MyClubFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class PoolLifecycleTest extends AppTestCase {

    /** Signs in, opens Main (which registers this device and loads the tokens), then the pool screen until its details are in. */
    private static PoolDetailsActivity openPool(String uid, String poolId) throws InterruptedException {
        signIn(uid);
        start(MainActivity.class);
        // The pool id goes under the "extra" key, the same key the pools list puts on the details
        // intent in PoolsTest.
        PoolDetailsActivity a = start(PoolDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PoolDetailsActivity.class).putExtra("extra", poolId));
        settle();
        return a;
    }


    /**
     * Walks the tree depth-first and records the text of every TextView, including subclasses such
     * as buttons and edit fields, parents before children. An empty TextView adds "". This lets a
     * test find a string in a list without knowing its row layout.
     */
    private static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collectTexts(v, out);
        return out;
    }

    /**
     * Returns the alert dialog Robolectric saw created most recently, or null if none. The picker
     * helpers and the create-confirmation step both rely on that dialog being the one just opened.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void ownerFinishesPoolWinnersArePaidAndMembersNotified() throws Exception {
        // Ben becomes a second member with a device token, so the pool-ended push sent to the
        // other members can be captured for him.
        db.writeValue("pool/p1/users/ben", "ben");
        device("ben", "tk-finish-ben");
        PoolDetailsActivity a = openPool("anna", "p1");
        assertEquals(View.VISIBLE, a.findViewById(R.id.finish_pool).getVisibility());
        click(a, R.id.finish_pool);
        // Finishing is asynchronous, so the test waits for both the push to Ben and the winners
        // button before it checks the stored results.
        waitFor(() -> pushTo("tk-finish-ben") != null && a.findViewById(R.id.pool_winners).getVisibility() == View.VISIBLE);
        assertEquals(true, db.readValue("pool/p1/finished"));
        assertEquals(50L, ((Map<?, ?>) db.readValue("pool/p1/winners/anna")).get("amount"));
        assertEquals(100L, db.readValue("club/c1/coinsMap/anna"));
        // Once the pool is finished, the finish button is hidden and only the winners button
        // stays.
        assertEquals(View.GONE, a.findViewById(R.id.finish_pool).getVisibility());
        JSONObject data = pushTo("tk-finish-ben");
        assertEquals("com.tormevan.betpool.notification.pool_ended", data.getString("id"));
        assertEquals("p1", data.getString("poolId"));
    }

    @Test
    public void refusedFinishShowsItsError() throws Exception {
        PoolDetailsActivity a = openPool("anna", "p1");
        // The pool is marked finished after the screen has loaded but before the click, so the
        // finish request is refused. The error dialog shows, and no winners node is written.
        db.writeValue("pool/p1/finished", true);
        click(a, R.id.finish_pool);
        String error = a.getString(R.string.finish_pool_error);
        waitFor(() -> error.equals(dialogMessage()));
        assertNull(db.readValue("pool/p1/winners"));
    }

    // Leaving the pool details while its finish is pending still finishes the pool and closes every progress dialog
    @Test
    public void finishAnsweredAfterLeavingTheDetails() throws Exception {
        PoolDetailsActivity a = openPool("anna", "p1");
        // Counting the dialogs already shown lets the wait pass only after the finish has shown at
        // least one new dialog and every shown dialog has closed again.
        int shown = ShadowDialog.getShownDialogs().size();
        // The tab switch comes straight after the click, so the user leaves the details view while
        // the finish is still pending.
        a.findViewById(R.id.finish_pool).performClick();
        ((TabLayout) a.findViewById(R.id.tab_navigation)).getTabAt(2).select();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(true, db.readValue("pool/p1/finished"));
    }

    // The winners button of a finished pool opens the winners popup
    @Test
    public void finishedPoolShowsItsWinnersPopup() throws Exception {
        // The ranks are 1, 2 and 4, so the list holds both podium rows and a row outside the top
        // three, which the recycling check needs.
        db.writeValue("pool/p2/winners", Map.of("ben", Map.of("winnerId", "ben", "rank", 1, "point", 3, "amount", 40),
                "anna", Map.of("winnerId", "anna", "rank", 2, "point", 1, "amount", 20),
                "carla", Map.of("winnerId", "carla", "rank", 4, "point", 1, "amount", 5)));
        PoolDetailsActivity a = openPool("ben", "p2");
        assertEquals(View.GONE, a.findViewById(R.id.finish_pool).getVisibility());
        click(a, R.id.pool_winners);
        // The click only records the started intent; the test starts the popup itself from that
        // intent, so it checks the exact extras passed.
        Intent next = nextStarted();
        assertEquals(PoolWinnerPopup.class.getName(), next.getComponent().getClassName());
        PoolWinnerPopup popup = start(PoolWinnerPopup.class, next);
        ListView list = popup.findViewById(R.id.list_view);
        // Collecting the rows into a TreeSet sorts them, so the assertion does not depend on the
        // adapter's order.
        TreeSet<String> rows = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.username) + " " + text(row, R.id.week_points) + " " + text(row, R.id.tickets));
        }
        assertEquals("[Anna 1 20, Ben 3 40, Carla 1 5]", rows.toString());
        // A row recycled from a top-three winner for a fourth-ranked one drops the badge and background
        int top = 0, fourth = 0;
        // After the loop, fourth holds the index of the rank-4 record and top holds the last other
        // index.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Pool.WinnerRecord) list.getAdapter().getItem(i)).rank == 4) fourth = i; else top = i;
        // The top winner's view is passed back as convertView, the way ListView recycles rows, so
        // the fourth row must clear what the top row set.
        View row = list.getAdapter().getView(fourth, list.getAdapter().getView(top, null, list), list);
        assertNull(((ImageView) row.findViewById(R.id.winner_icon)).getDrawable());
        assertNull(row.findViewById(R.id.winner_layout).getBackground());
    }

    // The winners popup of a pool not yet cached closes, and the reload that caches it changes nothing
    @Test
    public void winnersPopupOfAnUncachedPoolCloses() {
        signIn("ben");
        // Removing p2 from the cached list makes the popup start without its pool; it finishes
        // itself, and the reload caches p2 again with its stored title.
        BetpoolDataModel.getInstance().poolList.removeIf(p -> p.id.equals("p2"));
        PoolWinnerPopup popup = start(PoolWinnerPopup.class, new Intent(RuntimeEnvironment.getApplication(), PoolWinnerPopup.class).putExtra("extra", "p2"));
        idle();
        assertTrue(popup.isFinishing());
        assertEquals("Old Cup", BetpoolDataModel.getInstance().getPool("p2").title);
    }

    // The new-week notification's intent opens a popup that finds its pool
    @Test
    public void newWeekNotificationOpensWeeklyWinnerPopup() {
        signIn("anna");
        // The bundle stands for an FCM data payload, so every value is a string. The timestamp
        // equals the season start, which is why the label is checked for week 1.
        Bundle message = new Bundle();
        message.putString("id", "com.tormevan.betpool.notification.new_week_started");
        message.putString("poolId", "p1");
        message.putString("uid", "ben");
        message.putString("amount", "10");
        message.putString("timestamp", String.valueOf(db.readValue("season/s1/start")));
        message.putString("point", "3");
        Robolectric.setupService(TormevanNotificationService.class).onMessageReceived(new RemoteMessage(message));
        idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test takes the content PendingIntent of the first posted notification and reads its
        // saved intent through the shadow, so the popup starts with exactly what a tap would
        // deliver.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        WeeklyWinnerPopup popup = start(WeeklyWinnerPopup.class, tap);
        View root = popup.getWindow().getDecorView();
        assertEquals("Ben", text(root, R.id.username));
        assertEquals(String.format(popup.getString(R.string.week_winner), 1), text(root, R.id.week_label));
        assertEquals("3", text(root, R.id.week_points));
        assertEquals("10", text(root, R.id.tickets));
    }

    /**
     * Tab 1 is the chat tab. Idling lets the chat view bind before the message list is looked up.
     */
    private static View openChat(PoolDetailsActivity a) {
        ((TabLayout) a.findViewById(R.id.tab_navigation)).getTabAt(1).select();
        idle();
        return a.findViewById(R.id.messagesList);
    }

    @Test
    public void poolChatShowsMessagesAndSendsOne() throws Exception {
        Map<String, Object> hello = Map.of("id", "-m1", "text", "Hello pool", "createdAt", 1000L, "user", Map.of("id", "ben", "name", "Ben"));
        // The seeded dialog carries both members with read timestamps of 0 and one message that is
        // also its lastMessage.
        db.writeValue("chat/p1", Map.of("id", "p1", "poolChat", true, "messages", Map.of("-m1", hello), "lastMessage", hello,
                "users", Map.of("anna", Map.of("id", "anna", "name", "Anna", "timestamp", 0L), "ben", Map.of("id", "ben", "name", "Ben", "timestamp", 0L))));
        device("ben", "tk-chat-ben");
        PoolDetailsActivity a = openPool("anna", "p1");
        View list = openChat(a);
        assertTrue(texts(list).contains("Hello pool"));
        assertEquals(1, BetpoolChatModel.getInstance().getDialog("p1").getMessages().size());
        // The input bar's first child is the text field and its second is the send button, which
        // stays disabled while the field is empty.
        ViewGroup input = a.findViewById(R.id.input);
        assertFalse(input.getChildAt(1).isEnabled());
        ((TextView) input.getChildAt(0)).setText("Good luck");
        assertTrue(input.getChildAt(1).isEnabled());
        input.getChildAt(1).performClick();
        idle();
        assertEquals("Good luck", ((Map<?, ?>) db.readValue("chat/p1/lastMessage")).get("text"));
        assertTrue(texts(list).contains("Good luck"));
        waitFor(() -> pushTo("tk-chat-ben") != null);
        assertEquals("Good luck", pushTo("tk-chat-ben").getString("message"));
        // Once Anna has left the chat tab, a new message no longer marks it read for her.
        ((TabLayout) a.findViewById(R.id.tab_navigation)).getTabAt(0).select();
        settle();
        // Anna's timestamp is reset first, so the later check can only pass if the incoming
        // lastMessage leaves it untouched.
        db.writeValue("chat/p1/users/anna/timestamp", 0L);
        db.writeValue("chat/p1/lastMessage", Map.of("id", "-m3", "text", "Thanks", "createdAt", 2000L, "user", Map.of("id", "ben", "name", "Ben")));
        idle();
        assertEquals(0L, db.readValue("chat/p1/users/anna/timestamp"));
    }

    @Test
    public void firstOpenOfPoolChatCreatesItsDialogWithTheMembers() throws Exception {
        // No chat/p1 node is seeded here, so opening the chat tab has to create it, with poolChat
        // true and one user entry per pool member.
        db.writeValue("pool/p1/users/ben", "ben");
        PoolDetailsActivity a = openPool("anna", "p1");
        openChat(a);
        assertEquals(true, db.readValue("chat/p1/poolChat"));
        assertEquals("[anna, ben]", new TreeSet<>(((Map<?, ?>) db.readValue("chat/p1/users")).keySet()).toString());
    }

    /**
     * Anna signs in and uses the club screen's create button to open NewPoolActivity. She then
     * picks the first league and the first season from their list dialogs. Idling lets the picks
     * apply before fill is called.
     */
    private static NewPoolActivity openNewPool() {
        signIn("anna");
        MainActivity main = show(new MyClubFragment());
        click(main, R.id.create_pool);
        Intent next = nextStarted();
        assertEquals(NewPoolActivity.class.getName(), next.getComponent().getClassName());
        NewPoolActivity a = start(NewPoolActivity.class, next);
        click(a, R.id.select_league);
        shadowOf(latestDialog()).clickOnItem(0);
        click(a, R.id.select_season);
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        return a;
    }

    /**
     * Values are typed as text, so empty strings and out-of-range numbers reach the activity's own
     * checks. Bad input ends in an error dialog; good input ends in a confirmation dialog whose
     * positive button the caller presses.
     */
    private static void fill(NewPoolActivity a, String fee, String weekly, String total) {
        View root = a.getWindow().getDecorView();
        type(root, R.id.pool_title, "Spring Cup");
        type(root, R.id.fee_to_register, fee);
        type(root, R.id.pool_prize_weekly_coins, weekly);
        type(root, R.id.pool_prize_coins, total);
        click(a, R.id.confirm);
    }

    @Test
    public void ownerCreatesPoolFromClubScreen() {
        NewPoolActivity a = openNewPool();
        fill(a, "10", "5", "200");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // The weekly prize is set aside once for every available week, and the rest is split
        // 60/30/10 into the three winner prizes, truncated to int. With 6 weeks, rest = 200 - 30 =
        // 170, giving 102, 51 and 17.
        int weeks = BetpoolDataModel.getInstance().getSeason("s1").getAvailableWeeksCount();
        int rest = 200 - 5 * weeks;
        // The new pool's key is generated, so the pool is found by its title.
        Map<?, ?> pools = (Map<?, ?>) db.readValue("pool");
        Map<?, ?> pool = null;
        for (Object p : pools.values())
            if ("Spring Cup".equals(((Map<?, ?>) p).get("title")))
                pool = (Map<?, ?>) p;
        assertEquals("c1 s1 10 5 " + (int) (rest * 0.6f) + " " + (int) (rest * 0.3f) + " " + (int) (rest * 0.1f),
                pool.get("clubId") + " " + pool.get("seasonId") + " " + pool.get("entryCoin") + " " + pool.get("weekCoin") + " "
                        + pool.get("winnerCoin1") + " " + pool.get("winnerCoin2") + " " + pool.get("winnerCoin3"));
        long initCoin = (Long) pool.get("initCoin");
        // The club pays initCoin out of its starting 500 coins, and the pool id is stored as both
        // key and value under the club's poolIds.
        assertEquals(500L - initCoin, db.readValue("club/c1/clubCoins"));
        assertEquals(pool.get("id"), db.readValue("club/c1/poolIds/" + pool.get("id")));
        assertEquals(Map.of("anna", "anna"), pool.get("users"));
    }

    @Test
    public void newPoolChecksRefuseBadInput() {
        db.writeValue("league/l2", Map.of("id", "l2", "title", "Hoops", "category", "Basketball"));
        db.writeValue("club/c1/open_squad", false);
        NewPoolActivity a = openNewPool();
        click(a, R.id.select_league);
        // The extra league does not raise the picker's item count, which stays at one.
        assertEquals(1, shadowOf(latestDialog()).getItems().length);
        latestDialog().dismiss();
        // Each refused fill leaves a message dialog. An empty fee and a zero fee both give the
        // confirm error. A total of 5 is below the weekly prizes over the season, which gives the
        // prize error. A total of 1000 is above the club's 500 coins.
        fill(a, "", "5", "200");
        assertEquals(a.getString(R.string.confirm_pool_error), dialogMessage());
        fill(a, "10", "5", "5");
        assertEquals(a.getString(R.string.pool_prize_error), dialogMessage());
        // Weekly prizes past the int range are still more than the total
        fill(a, "10", "300000000", "100");
        assertEquals(a.getString(R.string.pool_prize_error), dialogMessage());
        fill(a, "0", "5", "200");
        assertEquals(a.getString(R.string.confirm_pool_error), dialogMessage());
        fill(a, "10", "5", "1000");
        assertEquals(a.getString(R.string.pool_prize_club_coin_error), dialogMessage());
        // After every refusal the database still holds only its two seeded pools, and the club
        // coins are unchanged.
        assertEquals(2, ((Map<?, ?>) db.readValue("pool")).size());
        assertEquals(500L, db.readValue("club/c1/clubCoins"));
    }

    // Create Pool's pickers offer the loaded leagues and seasons, and each pick rebuilds the titles and matches
    @Test
    public void createPoolPickersRebuildTitlesAndMatches() throws Exception {
        // League l3 has no seasons. Season s3 belongs to l1, shares s1's dates and has one match.
        db.writeValue("league/l3", Map.of("id", "l3", "title", "Cup", "category", "Soccer"));
        db.writeValue("season/s3", Map.of("id", "s3", "leagueId", "l1", "title", "Spring 2026", "start", db.readValue("season/s1/start"),
                "end", db.readValue("season/s1/end"), "matches", Map.of("m3", "m3")));
        signIn("anna");
        CreatePoolActivity a = start(CreatePoolActivity.class);
        settle();
        View root = a.getWindow().getDecorView();
        Spinner leagues = a.findViewById(R.id.league_picker), seasons = a.findViewById(R.id.season_picker);
        // The two leagues are the seeded l1 and the added l3. Picking season index 1 selects s3,
        // which shows its title and one match. Picking l3 shows "None" and an empty match list.
        assertEquals(2, leagues.getCount());
        seasons.setSelection(1);
        idle();
        assertEquals("Test League Spring 2026 1", text(root, R.id.league_title) + " " + text(root, R.id.season_title) + " "
                + ((ListView) a.findViewById(R.id.list_view)).getCount());
        leagues.setSelection(1);
        idle();
        assertEquals("Cup None 0", text(root, R.id.league_title) + " " + text(root, R.id.season_title) + " "
                + ((ListView) a.findViewById(R.id.list_view)).getCount());
    }
}
