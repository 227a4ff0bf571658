/*
 * Robolectric tests of the store, community statistics, profile, transaction history and tutorial
 * screens. Each test seeds the test database, signs in a fixture user, and shows a fragment inside
 * MainActivity or starts an activity. It drives the screen with clicks, typed text, tab selections
 * and dialog picks, then reads back database paths or the rows of the screen's list_view. The
 * private helpers at the end wrap the dialog steps and turn list rows into space-joined strings,
 * so whole lists can be compared at once.
 */
package com.tormevan.betpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.TransactionListActivity;
import com.tormevan.betpool.ui.activity.details.TutorialActivity;
import com.tormevan.betpool.ui.activity.details.TutorialQuestionActivity;
import com.tormevan.betpool.ui.fragment.JoinClubFragment;
import com.tormevan.betpool.ui.fragment.ProfileFragment;
import com.tormevan.betpool.ui.fragment.StatisticsFragment;
import com.tormevan.betpool.ui.fragment.StoreFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StoreStatisticsProfileTest extends AppTestCase {

    @Test
    public void storeAddsBoughtCoinsOnlyWhenPaid() {
        signIn("anna");
        StoreFragment store = new StoreFragment();
        MainActivity main = show(store);
        // The billing stub answers every launched purchase as cancelled, so confirming a buy alone
        // must leave the count at its starting 3 and store no transaction.
        buy(main, R.id.coins_bronze_buy);
        assertEquals(3L, db.readValue("user/anna/goldenCoin"));
        assertNull(db.readValue("transaction/anna"));

        // The billing service hands a paid purchase to the store's listener.
        store.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase("2_betpool_coin_package_bronze")));
        // A ticket package pays into the user's club, not the user. Club c1 ends at 1500 with a
        // stored transfer of 1000, so it held 500 before.
        store.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase("2_betpool_ticket_package_bronze")));
        // The reads below come only after the looper is idled, so the work the listener posted has
        // run by then.
        idle();
        // The starting 3 coins plus the bronze coin package's 250 give 253.
        assertEquals(253L, db.readValue("user/anna/goldenCoin"));
        assertEquals(1500L, db.readValue("club/c1/clubCoins"));
        // Each stored transaction is reduced to its to, toId and amount fields and collected into
        // a set, so the order of the keys under transaction/anna does not matter.
        Set<String> stored = ((Map<?, ?>) db.readValue("transaction/anna")).values().stream()
                .map(t -> ((Map<?, ?>) t).get("to") + " " + ((Map<?, ?>) t).get("toId") + " " + ((Map<?, ?>) t).get("amount"))
                .collect(Collectors.toSet());
        assertEquals(Set.of("type_user anna 250", "type_club c1 1000"), stored);
    }

    @Test
    public void rewardedVideoAddsGoldenCoins() {
        signIn("anna");
        MainActivity main = show(new StoreFragment());
        // One rewarded video takes anna from 3 to 4 golden coins.
        click(main, R.id.betpool_play_ad_video);
        assertEquals(4L, db.readValue("user/anna/goldenCoin"));
    }

    // An ad reward that comes after the user left the store is still added
    @Test
    public void rewardAfterLeavingTheStoreIsStillAdded() {
        signIn("anna");
        MainActivity main = show(new StoreFragment());
        // The click skips the helper, and the fragment is replaced before idle(). Anything the
        // click posted to the main looper therefore runs only after the store is gone.
        main.findViewById(R.id.betpool_play_ad_video).performClick();
        main.replaceFragment(new JoinClubFragment(), "");
        idle();
        assertEquals(4L, db.readValue("user/anna/goldenCoin"));
    }

    @Test
    public void communityStatisticsAllByTeamByLeagueAndSearch() throws Exception {
        // Seeds a second league l2 with team t3, a finished match m5 that t3 won, and a bet by ben
        // on t3, giving ben one win in one bet. Anna's "1 1" row comes from the fixture data.
        db.writeValue("team/t3", Map.of("id", "t3", "title", "Greens", "leagueId", "l2"));
        db.writeValue("league/l2", Map.of("id", "l2", "title", "Cup", "category", "Soccer"));
        db.writeValue("match/m5", Map.of("id", "m5", "leagueId", "l2", "teamA", "t3", "teamB", "t2", "status", "Match Finished", "winner", "t3"));
        db.writeValue("pool/p1/bets/b2", Map.of("id", "b2", "uid", "ben", "matchId", "m5", "winner", "t3", "teamA", "t3", "teamB", "t2", "leagueId", "l2"));
        signIn("ben");
        MainActivity main = show(new StatisticsFragment());
        View root = main.getWindow().getDecorView();
        settle();
        assertEquals(List.of("Anna 1 1", "Ben 1 1"), rows(root, R.id.name, R.id.win, R.id.total));
        // The search ignores case, so "BE" keeps only Ben.
        type(root, R.id.search_text, "BE");
        assertEquals(List.of("Ben 1 1"), rows(root, R.id.name, R.id.win, R.id.total));
        type(root, R.id.search_text, "");

        // Ben's single bet, b2, is on a match between t3 and t2, so picking t1 on the team tab
        // leaves only anna's row.
        tab(root, R.id.tab_navigation, 1);
        settle();
        // The dialog item index is taken from the model's teamList, so this relies on the dialog
        // listing teams in that list's order.
        pick(main, R.id.select_team, BetpoolDataModel.getInstance().teamList.indexOf(BetpoolDataModel.getInstance().getTeam("t1")));
        assertEquals(List.of("Anna 1 1"), rows(root, R.id.name, R.id.win, R.id.total));

        tab(root, R.id.tab_navigation, 2);
        settle();
        // Only ben's bet is in l2, so on the league tab his row alone remains.
        pick(main, R.id.select_league, BetpoolDataModel.getInstance().leagueList.indexOf(BetpoolDataModel.getInstance().getLeague("l2")));
        assertEquals(List.of("Ben 1 1"), rows(root, R.id.name, R.id.win, R.id.total));
    }

    @Test
    public void profileShowsMyRecordAndStatisticsByTeamLeagueAndSport() throws Exception {
        // A second bet for anna on m2 makes her played count 2. Won stays 1 and lost stays 0, so
        // one of her two bets counts as neither won nor lost.
        db.writeValue("pool/p1/bets/b2", Map.of("id", "b2", "uid", "anna", "matchId", "m2", "winner", "t2", "teamA", "t2", "teamB", "t1", "leagueId", "l1"));
        signIn("anna");
        MainActivity main = show(new ProfileFragment());
        View root = main.getWindow().getDecorView();
        assertEquals("Anna", text(root, R.id.username));
        assertEquals("Lions", text(root, R.id.team_name));
        // The counts arrive after the fragment is shown, so the test polls until played reads 2
        // before checking the others.
        waitFor(() -> text(root, R.id.bets_played).equals("2"));
        assertEquals("1", text(root, R.id.bets_won));
        assertEquals("0", text(root, R.id.bets_lost));
        settle();
        // Each row is name, wins and total. With two bets in league l1 and one of them won, every
        // row reads 1 of 2, and the sport tab shows its name in capitals.
        assertEquals(List.of("Blues 1 2", "Reds 1 2"), rows(root, R.id.name, R.id.win, R.id.total));
        tab(root, R.id.tab_navigation, 1);
        settle();
        assertEquals(List.of("Test League 1 2"), rows(root, R.id.name, R.id.win, R.id.total));
        tab(root, R.id.tab_navigation, 2);
        settle();
        assertEquals(List.of("SOCCER 1 2"), rows(root, R.id.name, R.id.win, R.id.total));
    }

    // Statistics that come after the user left the profile are dropped and their progress dialog closes
    @Test
    public void profileLeftBeforeItsStatisticsCome() throws Exception {
        signIn("anna");
        MainActivity main = start(MainActivity.class);
        main.replaceFragment(new ProfileFragment(), "");
        // Running the pending transaction now attaches the profile and lets it start its load
        // before it is replaced.
        main.getSupportFragmentManager().executePendingTransactions();
        main.replaceFragment(new JoinClubFragment(), "");
        settle();
        // Passes only once every dialog shown so far, including the profile's progress dialog, has
        // closed.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void editLocationRefusesEmptyAndSavesText() {
        signIn("carla");
        MainActivity main = show(new ProfileFragment());
        assertEquals("0.00%", text(main.getWindow().getDecorView(), R.id.bets_ratio)); // no bets yet
        // An empty location writes nothing, so the path stays null. The later text reaches both
        // the database and the profile's location view.
        editLocation(main, "");
        assertNull(db.readValue("user/carla/location"));
        editLocation(main, "Oslo");
        assertEquals("Oslo", db.readValue("user/carla/location"));
        assertEquals("Oslo", text(main.getWindow().getDecorView(), R.id.user_location));
    }

    @Test
    public void changePhotoPicksCropsAndSaves() throws Exception {
        signIn("anna");
        MainActivity main = show(new ProfileFragment());
        pickPhoto(main, R.id.upload_user_icon);
        String stored = (String) db.readValue("user/anna/photoUri");
        // The stored photoUri must match the model's and name a non-empty file, which shows the
        // picked image was written to disk.
        assertEquals(BetpoolDataModel.getInstance().user.photoUri, stored);
        assertTrue(new File(Uri.parse(stored).getPath()).length() > 0);
    }

    @Test
    public void transactionHistoryShowsStoreAndPoolPrizeRows() {
        Transaction store = Transaction.getStoreTransaction("anna", 250, 0.99f, true);
        Transaction prize = Transaction.getPoolPrizeTransaction("p1", "anna", 50, Transaction.NOTE_POOL_PRIZE_WINNER_1);
        // Ids are set by hand so that each transaction map is written at its own key under
        // transaction/anna.
        store.id = "x1";
        prize.id = "x2";
        db.writeValue("transaction/anna/x1", store.getDataMap());
        db.writeValue("transaction/anna/x2", prize.getDataMap());
        signIn("anna");
        MainActivity main = show(new ProfileFragment());
        click(main, R.id.open_transaction);
        // The history screen is started from the exact intent the profile asked to start, so it
        // receives the same extras.
        TransactionListActivity list = start(TransactionListActivity.class, nextStarted());
        List<String> rows = rows(list.getWindow().getDecorView(), R.id.title, R.id.subtitle, R.id.points);
        // Rows are sorted because the test does not rely on the list's order.
        Collections.sort(rows);
        // Each row is title, subtitle and points. The 0.99f price shows as CA$0.99, and both
        // amounts appear with a leading +.
        assertEquals(List.of("Golden coins bought Anna bought 250 golden coins for CA$0.99 + 250",
                "Pool prize Season Pool: Anna won 50 club coins for first place + 50"), rows);
    }

    @Test
    public void tutorialsListAndQuestionsExpandToAnswers() {
        signIn("ben");
        TutorialActivity tutorials = start(TutorialActivity.class);
        View root = tutorials.getWindow().getDecorView();
        assertEquals(List.of("Betting"), rows(root, R.id.tutorial_text));
        ListView list = root.findViewById(R.id.list_view);
        // A click on a freshly built first row starts the question screen for that tutorial.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TutorialQuestionActivity questions = start(TutorialQuestionActivity.class, nextStarted());
        View qRoot = questions.getWindow().getDecorView();
        assertEquals("Betting", questions.getTitle().toString());
        assertEquals(List.of("How do I bet?"), rows(qRoot, R.id.tutorial_text));
        ListView qList = qRoot.findViewById(R.id.list_view);
        qList.performItemClick(qList.getAdapter().getView(0, null, qList), 0, 0);
        // Clicking a question adds its answer as a new row right after it, so one row becomes two.
        assertEquals(List.of("How do I bet?", "Pick a team."), rows(qRoot, R.id.tutorial_text));
    }

    // A question screen whose tutorial is not cached (as when it is recreated alone) closes
    @Test
    public void tutorialQuestionsOfAnUncachedTutorialClose() {
        signIn("ben");
        TutorialQuestionActivity questions = start(TutorialQuestionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TutorialQuestionActivity.class).putExtra("extra", "tu1"));
        assertTrue(questions.isFinishing());
    }

    /**
     * Opens the buy dialog, confirms it, and idles the main looper so callbacks posted by the
     * billing stub run before the database is read.
     */
    private static void buy(MainActivity main, int id) {
        click(main, id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the location dialog, types into its edit_text, confirms, and idles so the save is
     * finished before the test checks it.
     */
    private static void editLocation(MainActivity main, String location) {
        click(main, R.id.profile_edit_location);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.getWindow().getDecorView(), R.id.edit_text, location);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens a selector dialog, clicks the item at the given index, and settles so the list is
     * rebuilt for that pick.
     */
    private static void pick(MainActivity main, int selector, int item) throws InterruptedException {
        click(main, selector);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        settle();
    }

    private static void tab(View root, int id, int position) {
        ((TabLayout) root.findViewById(id)).getTabAt(position).select();
    }

    /**
     * Builds every adapter item afresh with no recycled view and joins the texts of the given ids
     * with spaces. For example, name, win and total give a row such as "Ben 1 1". An empty adapter
     * gives an empty list.
     */
    private static List<String> rows(View root, int... ids) {
        ListView list = root.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int id : ids) texts.add(text(row, id));
            rows.add(String.join(" ", texts));
        }
        return rows;
    }
}
