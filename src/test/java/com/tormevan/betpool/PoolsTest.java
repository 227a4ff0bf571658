/*
 * Robolectric tests of the pool list and the screens reached from it: browsing and searching
 * ongoing and finished pools, joining with an entry fee, the season and weekly leaderboard, pool
 * details statistics, week counts across a clock change, and the single-pool screen. Rows are read
 * only after list forces a layout, because a ListView has no child views until then. The helpers
 * pools and podium read that layout into short strings that the assertions compare whole. rivals
 * seeds two bets for Ben, so the leaderboard and details tests see known points.
 */
package com.tormevan.betpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity1;
import com.tormevan.betpool.ui.activity.details.PoolLeaderboardActivity;
import com.tormevan.betpool.ui.fragment.PoolFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class PoolsTest extends AppTestCase {
    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000.
     */
    private static final long WEEK = 604800000L;

    private static void tab(View root, int tabs, int i) {
        ((TabLayout) root.findViewById(tabs)).getTabAt(i).select();
        idle();
    }

    /** The list as drawn on a 1080x1920 screen. */
    private static ListView list(View root) {
        // A fixed 1080x1920 measure and layout makes the ListView create its child rows; only rows
        // that fit on that screen are counted.
        ListView list = root.findViewById(R.id.list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Title and status of each pool row. */
    private static String pools(View root) {
        ListView list = list(root);
        StringBuilder b = new StringBuilder();
        // An empty list gives "", which the search assertions expect.
        for (int i = 0; i < list.getChildCount(); i++)
            b.append(i == 0 ? "" : ", ").append(text(list.getChildAt(i), R.id.pool_title)).append(' ').append(text(list.getChildAt(i), R.id.status));
        return b.toString();
    }

    /** Names and points of the leaderboard's first two places. */
    private static String podium(Activity board) {
        // The first row carries the first two places, so an empty board gives "".
        View top = list(board.getWindow().getDecorView()).getChildAt(0);
        return top == null ? "" : text(top, R.id.first_name) + " " + text(top, R.id.first_points) + ", "
                + text(top, R.id.second_name) + " " + text(top, R.id.second_points);
    }

    /** Clicks a week arrow n times, each time until its points are in. */
    private static void week(Activity board, int arrow, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            click(board, arrow);
            settle();
        }
    }

    /**
     * Every bet is on l1/s1 between t1 and t2, and winner is the team picked.
     */
    private static Map<String, Object> bet(String id, String uid, String match, String winner) {
        return Map.of("id", id, "uid", uid, "matchId", match, "winner", winner, "teamA", "t1", "teamB", "t2", "leagueId", "l1", "seasonId", "s1");
    }

    /** Ben in pool p1: season Ben 2, Anna 1; week 1 Ben 1, Anna 0; week 2 both 1; the current week none. */
    private void rivals() {
        long start = (Long) db.readValue("season/s1/start");
        // Moving m1 one week past the season start puts Ben's losing bet in week 2, while m5 at
        // the start, won by t2, counts for week 1.
        db.writeValue("match/m1/start", start + WEEK);
        db.writeValue("match/m5", Map.of("id", "m5", "leagueId", "l1", "seasonId", "s1", "teamA", "t1", "teamB", "t2",
                "start", start, "end", start + 7200000, "status", "Match Finished", "winner", "t2"));
        db.writeValue("pool/p1/users/ben", "ben");
        db.writeValue("pool/p1/bets/b2", bet("b2", "ben", "m1", "t1"));
        db.writeValue("pool/p1/bets/b3", bet("b3", "ben", "m5", "t2"));
    }

    @Test
    public void browseAndSearchOngoingAndFinishedPools() {
        // Carla's club c2 owns p3, and p4 belongs to Anna's club. With seasonEnd at
        // Long.MAX_VALUE, both pools count as ongoing.
        db.writeValue("club/c2", Map.of("id", "c2", "title", "Tigers", "owner", "carla", "playerIds", Map.of("carla", "carla")));
        db.writeValue("pool/p3", Map.of("id", "p3", "title", "Tigers Pool", "clubId", "c2", "seasonId", "s1", "seasonEnd", Long.MAX_VALUE, "matches", Map.of("m2", "m2")));
        db.writeValue("pool/p4", Map.of("id", "p4", "title", "Autumn Pool", "clubId", "c1", "seasonId", "s1", "seasonEnd", Long.MAX_VALUE, "matches", Map.of("m2", "m2")));
        signIn("anna");
        View root = show(new PoolFragment()).getWindow().getDecorView();
        // Tab 1 lists only the ongoing pools of the user's club, so Tigers Pool from c2 is absent.
        tab(root, R.id.pool_navigation, 1);
        assertEquals("Autumn Pool Open, Season Pool Joined", pools(root));
        assertEquals(View.GONE, list(root).getChildAt(1).findViewById(R.id.join_now).getVisibility());
        tab(root, R.id.pool_navigation, 2);
        assertEquals("Old Cup Finished", pools(root));
        // The search text stays applied when the tab changes and matches regardless of case. So
        // "SEASON" finds nothing among finished pools but keeps Season Pool on tab 1, and "cup"
        // then hides it.
        type(root, R.id.search_text, "SEASON");
        assertEquals("", pools(root));
        tab(root, R.id.pool_navigation, 1);
        assertEquals("Season Pool Joined", pools(root));
        type(root, R.id.search_text, "cup");
        assertEquals("", pools(root));
    }

    @Test
    public void joinPoolPaysTheEntryFromClubCoins() {
        // Ben starts with 10 coins, and the entry takes all of them, leaving 0.
        db.writeValue("club/c1/coinsMap/ben", 10);
        signIn("ben");
        View root = show(new PoolFragment()).getWindow().getDecorView();
        tab(root, R.id.pool_navigation, 1);
        assertEquals("Season Pool Ongoing", pools(root));
        // Clicking the row of a pool not yet joined shows the join prompt instead of opening the
        // details.
        list(root).performItemClick(list(root).getChildAt(0), 0, 0);
        assertEquals(root.getContext().getString(R.string.join_club_needed_prompt), dialogMessage());
        View join = list(root).getChildAt(0).findViewById(R.id.join_now);
        assertEquals(View.VISIBLE, join.getVisibility());
        join.performClick();
        idle();
        assertEquals("ben", db.readValue("pool/p1/users/ben"));
        assertEquals(0L, db.readValue("club/c1/coinsMap/ben"));
        // Joining writes one transaction record under Ben and one under Anna.
        assertEquals(1, ((Map<?, ?>) db.readValue("transaction/ben")).size());
        assertEquals(1, ((Map<?, ?>) db.readValue("transaction/anna")).size());
        assertEquals(View.GONE, join.getVisibility());
        // Once Ben has joined, the same row click opens the details with the pool id under
        // "extra".
        list(root).performItemClick(list(root).getChildAt(0), 0, 0);
        Intent details = nextStarted();
        assertEquals(PoolDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("p1", details.getStringExtra("extra"));
    }

    @Test
    public void joinRefusedWithTooFewCoins() {
        // Ben keeps his seeded 5 coins, and the refused join adds no membership.
        signIn("ben");
        View root = show(new PoolFragment()).getWindow().getDecorView();
        tab(root, R.id.pool_navigation, 1);
        list(root).getChildAt(0).findViewById(R.id.join_now).performClick();
        idle();
        assertEquals(root.getContext().getString(R.string.not_enough_coin), dialogMessage());
        assertNull(db.readValue("pool/p1/users/ben"));
        assertEquals(5L, db.readValue("club/c1/coinsMap/ben"));
        assertEquals("Season Pool Ongoing", pools(root));
    }

    @Test
    public void leaderboardForTheSeasonAndWeekByWeek() throws Exception {
        rivals();
        signIn("anna");
        View root = show(new PoolFragment()).getWindow().getDecorView();
        tab(root, R.id.pool_navigation, 1);
        list(root).getChildAt(0).findViewById(R.id.open_leaderboard).performClick();
        PoolLeaderboardActivity board = start(PoolLeaderboardActivity.class, nextStarted());
        waitFor(() -> "Ben 2, Anna 1".equals(podium(board)));
        tab(board.getWindow().getDecorView(), R.id.tab_navigation, 1);
        settle();
        // Five presses of the back arrow land on Week 01. Pressing forward as many times as the
        // season has weeks ends on its last week, titled with the two-digit count.
        week(board, R.id.backward_week, 5);
        assertEquals("Week 01", text(board.getWindow().getDecorView(), R.id.week_title));
        assertEquals("Ben 1, Anna 0", podium(board));
        week(board, R.id.forward_week, 1);
        assertEquals("Ben 1, Anna 1", podium(board));
        int weeks = BetpoolDataModel.getInstance().getPool("p1").getSeasonWeeksCount();
        week(board, R.id.forward_week, weeks);
        assertEquals("Week " + Utils.get2DigitsStr(weeks), text(board.getWindow().getDecorView(), R.id.week_title));
        assertEquals(View.INVISIBLE, board.findViewById(R.id.icon_layout_05).getVisibility());
    }

    @Test
    public void leaderboardShowsNetworkErrorWhenTheFunctionFails() throws Exception {
        signIn("anna");
        // With the pool node deleted, the leaderboard call fails; the network error dialog shows,
        // and the list still has a first row naming Anna.
        db.writeValue("pool/p1", null);
        PoolLeaderboardActivity board = start(PoolLeaderboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PoolLeaderboardActivity.class).putExtra("extra", "p1"));
        waitFor(() -> board.getString(R.string.network_error).equals(dialogMessage()));
        assertEquals("Anna", text(list(board.getWindow().getDecorView()).getChildAt(0), R.id.first_name));
    }

    @Test
    public void poolDetailsShowPrizesMyPointsAndRanks() throws Exception {
        rivals();
        signIn("anna");
        View root = show(new PoolFragment()).getWindow().getDecorView();
        tab(root, R.id.pool_navigation, 1);
        list(root).performItemClick(list(root).getChildAt(0), 0, 0);
        PoolDetailsActivity details = start(PoolDetailsActivity.class, nextStarted());
        View v = details.getWindow().getDecorView();
        // Ben's two season points put Anna second overall. The test waits for that value before it
        // reads the other fields.
        waitFor(() -> "2".equals(text(v, R.id.overall_rank)));
        assertEquals("1 1 1", text(v, R.id.total_points) + " " + text(v, R.id.current_week_rank) + " " + text(v, R.id.total_weeks_won));
        assertEquals("100 50 30 20 10", text(v, R.id.total_pool_prize) + " " + text(v, R.id.prize_gold) + " "
                + text(v, R.id.prize_silver) + " " + text(v, R.id.prize_copper) + " " + text(v, R.id.prize_trophy));
        // Two of the club's three members are in the pool.
        assertEquals("2/3", text(v, R.id.club_members));
    }

    // A season spanning a spring clock change still counts whole weeks, in the pool and in the season
    @Test
    public void weekCountsAcrossASpringClockChange() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched so the season spans a spring clock change, and the finally
        // block restores it for later tests. The span runs 40 days minus the lost hour, which
        // still counts as 6 whole weeks (40 / 7 rounded up). The pool starts one week later, so it
        // has 5 available weeks.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Calendar day = Calendar.getInstance();
            day.set(2026, Calendar.MARCH, 1, 12, 0);
            db.writeValue("season/s1/start", day.getTimeInMillis());
            db.writeValue("pool/p1/timestamp", day.getTimeInMillis() + WEEK);
            day.set(2026, Calendar.APRIL, 10, 12, 0);
            db.writeValue("season/s1/end", day.getTimeInMillis());
            BetpoolDataModel model = signIn("anna");
            Pool pool = model.getPool("p1");
            assertEquals(6, model.getSeason("s1").getWeeksCount());
            assertEquals(6, pool.getSeasonWeeksCount());
            assertEquals(5, pool.getAvailableWeeksCount());
            assertEquals(6, pool.getCurWeek().index);
            assertEquals(6, pool.getCurWeek(day.getTimeInMillis()).index);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // The single pool screen opened before its pool is cached fills its header from the reload
    @Test
    public void singlePoolScreenWaitsForAnUncachedPool() throws Exception {
        signIn("anna");
        // Dropping p1 from the cache makes the screen open without its pool. After settle, the
        // header shows the reloaded title and match count.
        BetpoolDataModel.getInstance().poolList.removeIf(p -> p.id.equals("p1"));
        PoolDetailsActivity1 a = start(PoolDetailsActivity1.class, new Intent(RuntimeEnvironment.getApplication(), PoolDetailsActivity1.class).putExtra("extra", "p1"));
        settle();
        assertEquals("Season Pool 4", text(a.getWindow().getDecorView(), R.id.pool_title) + " " + text(a.getWindow().getDecorView(), R.id.matches));
    }
}
