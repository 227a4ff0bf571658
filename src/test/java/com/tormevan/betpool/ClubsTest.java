/*
 * Robolectric tests of the club screens, run against the shared world fixture. They cover browsing
 * and searching clubs, opening club details and their pools, and join requests with their pushes.
 * They also cover creating and editing clubs, including picking and cropping an icon, managing
 * members and requests, and giving or taking back club coins. Most checks read the fixture
 * database directly after driving the UI. The private helpers at the end lay out list rows and
 * drive the edit and exchange dialogs.
 */
package com.tormevan.betpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.TormevanNotificationModel;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.ClubDetailsActivity;
import com.tormevan.betpool.ui.activity.details.ClubMembersActivity;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.fragment.CreateClubFragment;
import com.tormevan.betpool.ui.fragment.JoinClubFragment;
import com.tormevan.betpool.ui.fragment.MyClubFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * AppTestCase resets the world before every test, so changes made in one test never reach the
 * next.
 */
public class ClubsTest extends AppTestCase {

    /** Carla's create-club form with its name, description and size filled in. */
    private static MainActivity clubForm() {
        // Carla starts with no club, which is why the other tests can check that her user record
        // gains a clubId.
        signIn("carla");
        MainActivity main = show(new CreateClubFragment());
        View root = main.findViewById(R.id.content);
        type(root, R.id.squad_name, "Eagles");
        type(root, R.id.club_description, "New club");
        type(root, R.id.squad_max_players, "8");
        return main;
    }

    @Test
    public void browseSearchAndOpenClubWithItsPools() {
        // Written before sign-in, so the list loads two clubs: the fixture's c1 and this Tigers
        // entry.
        db.writeValue("club/c2", Map.of("id", "c2", "title", "Tigers", "owner", "ben", "maxPlayers", 5));
        signIn("carla");
        MainActivity main = show(new JoinClubFragment());
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // "LIO" still matches "Lions", so the search ignores case, and Tigers drops out, leaving
        // one row.
        type(main.findViewById(R.id.content), R.id.search_text, "LIO");
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Lions", text(row, R.id.team_title));
        assertEquals("Anna", text(row, R.id.team_owner));
        // Shown as members over maximum: c1 has 2 of 3 places taken.
        assertEquals("2/3", text(row, R.id.team_players));
        assertEquals("1", text(row, R.id.match_count));
        list.performItemClick(row, 0, 0);
        // A row tap starts club details with the club id passed as "extra".
        Intent intent = nextStarted();
        assertEquals("c1", intent.getStringExtra("extra"));

        ClubDetailsActivity details = start(ClubDetailsActivity.class, intent);
        View root = details.getWindow().getDecorView();
        assertEquals("Lions", text(root, R.id.team_title));
        assertEquals("500", text(root, R.id.club_coins_total));
        assertEquals("2/3", text(root, R.id.team_players));
        ListView pools = details.findViewById(R.id.list_view);
        assertEquals("Season Pool", ((Pool) pools.getAdapter().getItem(0)).title);
        assertEquals(1, pools.getAdapter().getCount());
        ((TabLayout) details.findViewById(R.id.pool_navigation)).getTabAt(1).select();
        idle();
        assertEquals("Old Cup", ((Pool) pools.getAdapter().getItem(0)).title);
        pools.performItemClick(row(pools, 0), 0, 0);
        // Carla is not in c1, so opening its pool gives the no-member dialog.
        assertEquals(details.getString(R.string.no_club_member), dialogMessage());
    }

    @Test
    public void clubPoolOpensOnlyForItsPlayersInThePool() {
        // Ben belongs to c1, as the members test shows, yet this pool still refuses him with the
        // join prompt and nothing is started.
        signIn("ben");
        ListView pools = start(ClubDetailsActivity.class, new Intent().putExtra("extra", "c1")).findViewById(R.id.list_view);
        pools.performItemClick(row(pools, 0), 0, 0);
        assertEquals(pools.getContext().getString(R.string.join_club_needed_prompt), dialogMessage());
        assertNull(nextStarted());
        // Signing in again switches the user; a new details screen is built so it reads Anna's
        // data.
        signIn("anna");
        pools = start(ClubDetailsActivity.class, new Intent().putExtra("extra", "c1")).findViewById(R.id.list_view);
        pools.performItemClick(row(pools, 0), 0, 0);
        Intent next = nextStarted();
        assertEquals(PoolDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p1", next.getStringExtra("extra"));
    }

    @Test
    public void askToJoinAClubAndAFullClubRefuses() throws Exception {
        // Two tokens for Anna, the owner of Lions, so the test can check that the request reaches
        // each of her devices.
        device("anna", "tokAnna1", "tokAnna2");
        // With maxPlayers 1 and Ben already a player, Tigers is full from the start.
        db.writeValue("club/c2", Map.of("id", "c2", "title", "Tigers", "owner", "ben", "maxPlayers", 1, "playerIds", Map.of("ben", "ben")));
        signIn("carla");
        MainActivity main = show(new JoinClubFragment());
        ListView list = main.findViewById(R.id.list_view);
        type(main.findViewById(R.id.content), R.id.search_text, "Lions");
        View row = row(list, 0);
        row.findViewById(R.id.join_team).performClick();
        idle();
        // The request is stored under pendingIds, keyed and valued by the requester's uid.
        assertEquals("carla", db.readValue("club/c1/pendingIds/carla"));
        assertEquals(main.getString(R.string.join_requested), text(row, R.id.join_label));
        // Pushes arrive on other threads through the cloud-functions replacement, so the test
        // polls instead of just idling.
        waitFor(() -> pushTo("tokAnna1") != null && pushTo("tokAnna2") != null);
        JSONObject data = pushTo("tokAnna1");
        assertEquals(TormevanNotificationModel.NOTIFICATION_ID_CLUB_REQUEST, data.getString("id"));
        assertEquals("c1", data.getString("clubId"));
        assertEquals("carla", data.getString("uid"));

        type(main.findViewById(R.id.content), R.id.search_text, "Tigers");
        row = row(list, 0);
        // The full state is shown on the row before any click. Clicking then formats the club
        // title into the max-reached message and writes no pending entry.
        assertEquals(main.getString(R.string.club_full), text(row, R.id.join_label));
        row.findViewById(R.id.join_team).performClick();
        idle();
        assertEquals(String.format(main.getString(R.string.notification_club_max_reached), "Tigers"), dialogMessage());
        assertNull(db.readValue("club/c2/pendingIds"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createAClubWithItsIcon() throws Exception {
        MainActivity main = clubForm();
        View root = main.findViewById(R.id.content);
        click(main, R.id.select_category);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Soccer", text(root, R.id.category_title));
        pickPhoto(main, R.id.upload_team_icon);
        click(main, R.id.save_button);

        // The new club's key is generated, so it is found through Carla's clubId.
        String id = (String) db.readValue("user/carla/clubId");
        Map<?, ?> club = (Map<?, ?>) db.readValue("club/" + id);
        assertEquals("Eagles", club.get("title"));
        assertEquals("Soccer", club.get("category"));
        // The database hands numbers back as Long, so the typed "8" is compared as 8L.
        assertEquals(8L, club.get("maxPlayers"));
        assertEquals("carla", club.get("owner"));
        assertEquals(Map.of("carla", "carla"), club.get("playerIds"));
        assertTrue(new File(Uri.parse((String) club.get("iconUri")).getPath()).length() > 0);
        assertEquals(main.getString(R.string.submit_squad_success), dialogMessage());
        // Confirming the success dialog switches the content to the new club's own screen, which
        // shows its title.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Eagles", text(main.findViewById(R.id.content), R.id.team_title));
    }

    @Test
    public void createClubRefusesAnIncompleteForm() {
        MainActivity main = clubForm();
        View root = main.findViewById(R.id.content);
        // The first save has no category chosen. The second has a category but no size, and each
        // save is refused.
        click(main, R.id.save_button);
        assertEquals(main.getString(R.string.submit_squad_error), dialogMessage());
        click(main, R.id.select_category);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type(root, R.id.squad_max_players, "");
        click(main, R.id.save_button);
        assertEquals(main.getString(R.string.submit_squad_error), dialogMessage());
        assertNull(db.readValue("user/carla/clubId"));
        // Only the fixture's c1 remains, proving neither refused save wrote a club.
        assertEquals(1, ((Map<?, ?>) db.readValue("club")).size());
    }

    // Leaving the create form while the new club is saved still creates the club
    @Test
    public void createClubLeftWhileSaving() {
        MainActivity main = clubForm();
        click(main, R.id.select_category);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Clicked without idling, so the save is still pending when the fragment is swapped; idle
        // then lets it finish.
        main.findViewById(R.id.save_button).performClick();
        main.replaceFragment(new JoinClubFragment(), "");
        idle();
        assertEquals("Eagles", ((Map<?, ?>) db.readValue("club/" + db.readValue("user/carla/clubId"))).get("title"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editMyClubAndSeeItsPoolsAndLiveCoins() throws Exception {
        signIn("anna");
        MainActivity main = show(new MyClubFragment());
        View root = main.findViewById(R.id.content);
        ListView pools = main.findViewById(R.id.list_view);
        assertEquals(1, pools.getAdapter().getCount());
        assertEquals("Season Pool", ((Pool) pools.getAdapter().getItem(0)).title);
        // Each edit goes through a dialog and is checked both in the database and on screen.
        editInDialog(main, R.id.team_title, "Big Lions");
        editInDialog(main, R.id.team_description, "Roar");
        assertEquals("Big Lions", db.readValue("club/c1/title"));
        assertEquals("Roar", db.readValue("club/c1/description"));
        assertEquals("Big Lions", text(root, R.id.team_title));
        assertEquals("Roar", text(root, R.id.team_description));
        pickPhoto(main, R.id.upload_club_icon);
        assertTrue(((String) db.readValue("club/c1/iconUri")).startsWith("file:"));
        // Written straight to the database with no UI action; the total on screen follows the live
        // value.
        db.writeValue("club/c1/clubCoins", 700);
        idle();
        assertEquals("700", text(root, R.id.club_coins_total));
    }

    // Two pool tab loads that overlap leave no progress dialog open
    @Test
    public void myClubOverlappingLoadsCloseTheirDialogs() {
        signIn("anna");
        TabLayout tabs = show(new MyClubFragment()).findViewById(R.id.pool_navigation);
        // Both tab selections happen before idle, so two pool loads are in flight together.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    // A camera photo that comes back after the club screen was recreated is scanned for the cropper
    @Test
    public void clubCameraPhotoAfterTheScreenWasRecreated() {
        signIn("anna");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().replaceFragment(new MyClubFragment(), "");
        idle();
        click(main.get(), R.id.upload_club_icon);
        // Item 1 is the camera choice; pickPhoto uses item 0 for the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        main.recreate();
        idle();
        // After recreate, the result with request code 1001 and no data goes straight to the new
        // fragment, which has to find the photo without its old in-memory state.
        main.get().getSupportFragmentManager().findFragmentById(R.id.content).onActivityResult(1001, Activity.RESULT_OK, null);
        File photo = main.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        // Exactly one path is scanned: the photo file in the app's Pictures folder.
        assertEquals(Set.of(photo.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void manageMembersAndRequests() {
        db.writeValue("user/dan", Map.of("uid", "dan", "username", "Dan", "type", "player"));
        // Two pending requests: Carla, and Dan, who is written only for this test.
        db.writeValue("club/c1/pendingIds", Map.of("carla", "carla", "dan", "dan"));
        signIn("anna");
        ClubMembersActivity members = members();
        ListView list = members.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // "BE" narrows the two members, Anna and Ben, down to Ben.
        type(members.getWindow().getDecorView(), R.id.search_text, "BE");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ben", text(row(list, 0), R.id.player_name));
        // The search is cleared first, so the requests tab lists both pending users.
        type(members.getWindow().getDecorView(), R.id.search_text, "");
        ((TabLayout) members.findViewById(R.id.tab_navigation)).getTabAt(1).select();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        row(list, "Carla").findViewById(R.id.accept_button).performClick();
        idle();
        // Accepting writes both sides, the club's playerIds and the user's clubId, and removes the
        // request row.
        assertEquals("carla", db.readValue("club/c1/playerIds/carla"));
        assertEquals("c1", db.readValue("user/carla/clubId"));
        assertEquals(1, list.getAdapter().getCount());

        // With Anna, Ben and Carla, c1 now holds its maximum of 3 players, so Dan's accept is
        // refused and nothing is written.
        row(list, "Dan").findViewById(R.id.accept_button).performClick();
        idle();
        assertEquals(String.format(members.getString(R.string.notification_club_max_reached), "Lions"), dialogMessage());
        assertNull(db.readValue("club/c1/playerIds/dan"));
        row(list, "Dan").findViewById(R.id.decline_button).performClick();
        idle();
        // Declining the last request removes the whole pendingIds node and empties the list.
        assertNull(db.readValue("club/c1/pendingIds"));
        assertEquals(0, list.getAdapter().getCount());

        ((TabLayout) members.findViewById(R.id.tab_navigation)).getTabAt(0).select();
        idle();
        assertEquals(3, list.getAdapter().getCount());
        // The owner's own row has no remove button.
        assertEquals(View.GONE, row(list, "Anna").findViewById(R.id.remove_button).getVisibility());
        row(list, "Ben").findViewById(R.id.remove_button).performClick();
        // Removal only happens after the confirmation dialog's positive button; it then clears
        // both the club entry and Ben's clubId.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(db.readValue("club/c1/playerIds/ben"));
        assertNull(db.readValue("user/ben/clubId"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void giveAndTakeBackClubCoins() {
        signIn("anna");
        ClubMembersActivity members = members();
        View row = row(members.findViewById(R.id.list_view), "Ben");
        assertEquals("5", text(row, R.id.member_coin));
        // The positive button gives coins from the club to the member: the club goes from 500 to
        // 400, and Ben from 5 to 105.
        exchange(row, "100", AlertDialog.BUTTON_POSITIVE);
        assertEquals(400L, db.readValue("club/c1/clubCoins"));
        assertEquals(105L, db.readValue("club/c1/coinsMap/ben"));
        assertEquals("105", text(row, R.id.member_coin));
        // Each side of the exchange gets exactly one transaction record.
        assertEquals(1, ((Map<?, ?>) db.readValue("transaction/ben")).size());
        assertEquals(1, ((Map<?, ?>) db.readValue("transaction/anna")).size());
        // The neutral button takes coins back: Ben goes from 105 to 100, and the club from 400 to
        // 405.
        exchange(row, "5", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(405L, db.readValue("club/c1/clubCoins"));
        assertEquals(100L, db.readValue("club/c1/coinsMap/ben"));
        assertEquals("100", text(row, R.id.member_coin));
    }

    @Test
    public void clubCoinsRefuseInvalidAmountsAndTooFewCoins() {
        signIn("anna");
        ClubMembersActivity members = members();
        View row = row(members.findViewById(R.id.list_view), "Ben");
        // A fraction and an empty amount are both invalid, whichever way the exchange goes.
        exchange(row, "2.5", AlertDialog.BUTTON_POSITIVE);
        assertEquals(members.getString(R.string.invalid_coin), dialogMessage());
        exchange(row, "", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(members.getString(R.string.invalid_coin), dialogMessage());
        // Giving 501 exceeds the club's 500, and taking 6 exceeds Ben's 5.
        exchange(row, "501", AlertDialog.BUTTON_POSITIVE);
        assertEquals(members.getString(R.string.not_enough_coin), dialogMessage());
        exchange(row, "6", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(members.getString(R.string.not_enough_coin), dialogMessage());
        // Giving exactly 500 to Anna succeeds and leaves 0. Ben still has 5, so the refused
        // attempts changed nothing.
        exchange(row(members.findViewById(R.id.list_view), "Anna"), "500", AlertDialog.BUTTON_POSITIVE);
        assertEquals(0L, db.readValue("club/c1/clubCoins"));
        assertEquals(5L, db.readValue("club/c1/coinsMap/ben"));
    }

    /** The list's own row at this position, laid out as the screen shows it. */
    private static View row(ListView list, int position) {
        // The list is measured and laid out at 480 by 3000 pixels so it creates its row views.
        // Child indexes equal adapter positions as long as every row fits.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.getChildAt(position);
    }

    private static View row(ListView list, String name) {
        // Checks rows in order by their player name and fails the test if none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (name.equals(text(row, R.id.player_name)))
                return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static ClubMembersActivity members() {
        // Opens Anna's club screen, taps the members entry, and starts the screen it launched.
        click(show(new MyClubFragment()), R.id.members_details);
        return start(ClubMembersActivity.class, nextStarted());
    }

    private static void exchange(View row, String amount, int button) {
        // The positive button gives coins to the row's member, and the neutral button takes coins
        // back.
        row.findViewById(R.id.exchange_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.edit_text)).setText(amount);
        dialog.getButton(button).performClick();
        idle();
    }

    private static void editInDialog(Activity activity, int id, String value) {
        click(activity, id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.edit_text)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

}
