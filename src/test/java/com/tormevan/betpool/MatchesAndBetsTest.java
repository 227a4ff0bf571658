/*
 * Robolectric tests of the pool screens. Each test writes matches, bets, leagues, seasons or pools
 * into the database, signs a user in, and opens MainActivity with a PoolFragment or a
 * PoolDetailsActivity. It then drives the screen by clicks and dialog choices, and checks either
 * the match ids held by the list adapter or the records written back. The helpers build records,
 * pick a day in the horizontal calendar, and fetch a laid-out list row. Ids such as m1–m4, t1, t2,
 * l1, s1, p1, p2 and the global pool are read without being written here, so each test expects
 * them to exist when it starts.
 */
package com.tormevan.betpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.fragment.PoolFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MatchesAndBetsTest extends AppTestCase {
    /**
     * H is one hour in milliseconds and D is one day. Match times are offsets in these units; for
     * example, now + 30 * H lies 108,000,000 ms ahead.
     */
    private static final long H = 3600000L, D = 24 * H;
    /**
     * Captured once per instance, so every offset in a test refers to the same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Writes a full match at match/<id>. teamA is always "t1" and end is always start plus two
     * hours. winner is added only when non-null, because Map.of rejects null values.
     */
    private void putMatch(String id, String league, String season, String teamB, long start, String status, String winner) {
        // Copied into a HashMap because the map from Map.of is immutable, and put would throw on
        // it.
        Map<String, Object> m = new HashMap<>(Map.of("id", id, "leagueId", league, "seasonId", season, "teamA", "t1",
                "teamB", teamB, "start", start, "end", start + 2 * H, "status", status));
        if (winner != null) m.put("winner", winner);
        db.writeValue("match/" + id, m);
    }

    /**
     * The bet id is both the key under pool/<pool>/bets and the record's own id field.
     */
    private void putBet(String pool, String id, String uid, String match, String winner) {
        db.writeValue("pool/" + pool + "/bets/" + id, Map.of("id", id, "uid", uid, "matchId", match, "winner", winner));
    }

    /** Start of the calendar week n weeks from this one. */
    private static long week(int n) {
        // Moves back to the locale's first day of the week, or stays if today is that day, then
        // adds n weeks and takes local midnight. For example, with Monday-first weeks on a
        // Thursday, week(0) is this Monday 00:00 and week(-1) is the Monday before.
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek()))
                .plusWeeks(n).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Clicks the horizontal calendar's day of the given time. */
    private static void pickDay(Activity a, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // The label must equal the calendar cell text exactly: short weekday name, a newline, then
        // the day of the month, such as "Tue\n14" in an English locale.
        String label = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + "\n" + c.get(Calendar.DAY_OF_MONTH);
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.calendarView)).getChildAt(0);
        // Cells before index 29 are never compared, so only a cell from that index on can be
        // clicked.
        for (int i = 29; i < row.getChildCount(); i++)
            if (label.equals(((TextView) row.getChildAt(i)).getText().toString())) {
                row.getChildAt(i).performClick();
                // Runs idle() before returning, so callers read the list after the click has been
                // handled.
                idle();
                return;
            }
        // Reached only when no cell from index 29 on carries the label; the test then fails and
        // names the label it looked for.
        throw new AssertionError("no day " + label);
    }

    /**
     * Reads the adapter rather than the child views, so rows scrolled out of view are included, in
     * adapter order. Every item is cast to Match.
     */
    private static List<String> shown(Activity a) {
        ListView list = a.findViewById(R.id.list_view);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Match) list.getAdapter().getItem(i)).id);
        return ids;
    }

    /** The list row of a match, as the user sees it. */
    private static View row(Activity a, String matchId) {
        ListView list = a.findViewById(R.id.list_view);
        // Lays the list out 20000 px tall so the rows exist as children. The child index is the
        // adapter position minus the first visible position. An id not shown gives indexOf -1 and
        // so no row.
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(shown(a).indexOf(matchId) - list.getFirstVisiblePosition());
    }

    /**
     * Robolectric's most recent AlertDialog. When several dialogs open in turn, callers always act
     * on the newest one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void browseTheDaysMatchesByCalendarAndLeague() {
        // A second league, Cup, whose season runs from ten days ago to sixty days ahead, so its
        // matches fall inside it.
        db.writeValue("league/l2", Map.of("id", "l2", "title", "Cup", "category", "Soccer"));
        db.writeValue("season/s2", Map.of("id", "s2", "leagueId", "l2", "title", "Cup 2026", "start", now - 10 * D, "end", now + 60 * D));
        // m5 starts at the day's start and m6 ten hours later on the same day. m7 is one day
        // later, so picking this day lists only m5 and m6.
        long day = Utils.getDayStart(now + 3 * D);
        putMatch("m5", "l1", "s1", "t2", day, "Not Started", null);
        putMatch("m6", "l2", "s2", "t2", day + 10 * H, "Not Started", null);
        putMatch("m7", "l2", "s2", "t2", day + D, "Not Started", null);
        signIn("ben");
        MainActivity main = show(new PoolFragment());
        pickDay(main, day);
        assertEquals(List.of("m5", "m6"), shown(main));
        assertEquals("Cup 2026", text(row(main, "m6"), R.id.season_title));
        assertEquals("Reds", text(row(main, "m6"), R.id.teamA_title));

        click(main, R.id.league_filter);
        ListView items = dialog().getListView();
        // The Cup entry is searched for by title because its position in the dialog depends on the
        // list order.
        int cup = 0;
        while (!"Cup".equals(items.getAdapter().getItem(cup))) cup++;
        shadowOf(dialog()).clickOnItem(cup);
        idle();
        assertEquals(List.of("m6"), shown(main));
        assertEquals("Cup", text(main.findViewById(android.R.id.content), R.id.league_title));

        click(main, R.id.league_filter);
        // Item 0 clears the filter, which restores both matches and the no_filter label.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(List.of("m5", "m6"), shown(main));
        assertEquals(main.getString(R.string.no_filter), text(main.findViewById(android.R.id.content), R.id.league_title));
    }

    @Test
    public void placeAFirstBetOnAMatch() throws Exception {
        signIn("ben");
        MainActivity main = show(new PoolFragment());
        // Tomorrow, the day on which m2 is expected in the list.
        pickDay(main, now + 24 * H);
        row(main, "m2").findViewById(R.id.bet_button).performClick();
        idle();
        // The first choice stores winner t2, which the row later shows as Blues.
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> db.readValue("pool/global/bets") != null);
        // Bet keys are generated on write, so the only bet is taken through values() rather than
        // by key.
        Map<?, ?> bet = (Map<?, ?>) ((Map<?, ?>) db.readValue("pool/global/bets")).values().iterator().next();
        assertEquals("ben", bet.get("uid"));
        assertEquals("m2", bet.get("matchId"));
        assertEquals("t2", bet.get("winner"));
        // Lets the row rebind with the new bet before its text is read.
        idle();
        assertEquals("Blues", text(row(main, "m2"), R.id.bet_result));
    }

    @Test
    public void betLocksRefuse() {
        // m5 is cancelled, m6 already has a winner, and m7 names a team tx; each should refuse a
        // bet for a different reason.
        putMatch("m5", "l1", "s1", "t2", now + 30 * H, "Match Cancelled", null);
        putMatch("m6", "l1", "s1", "t2", now + 30 * H, "Not Started", "t1");
        putMatch("m7", "l1", "s1", "tx", now + 30 * H, "Not Started", null);
        signIn("ben");
        MainActivity main = show(new PoolFragment());
        pickDay(main, now + 30 * H);
        // Pairs each match with its expected refusal. m4 is not written here and must read as
        // postponed.
        String[][] refusals = {{"m4", main.getString(R.string.bet_unavailable_postponed)},
                {"m5", main.getString(R.string.bet_unavailable_canceled)},
                {"m6", main.getString(R.string.bet_unavailable)},
                {"m7", main.getString(R.string.bet_invalid_team)}};
        for (String[] r : refusals) {
            row(main, r[0]).findViewById(R.id.bet_button).performClick();
            idle();
            // r[0] is the assertion message, so a failure names the match.
            assertEquals(r[0], r[1], dialogMessage());
        }
        // Half an hour from now falls on today, where m3 must refuse with the plain unavailable
        // message.
        pickDay(main, now + H / 2);
        row(main, "m3").findViewById(R.id.bet_button).performClick();
        idle();
        assertEquals(main.getString(R.string.bet_unavailable), dialogMessage());
        // None of the refused taps may have created a bet in the global pool.
        assertNull(db.readValue("pool/global/bets"));
    }

    @Test
    public void changeABetForOneGoldenCoin() throws Exception {
        // m5 takes m2's start time so both appear on the same calendar day.
        long start = (Long) db.readValue("match/m2/start");
        // anna already holds bet g1 picking t2, so tapping m2 offers a paid change instead of a
        // first bet.
        putBet("global", "g1", "anna", "m2", "t2");
        putMatch("m5", "l1", "s1", "t2", start, "Not Started", null);
        signIn("anna");
        MainActivity main = show(new PoolFragment());
        pickDay(main, start);
        assertEquals("Blues", text(row(main, "m2"), R.id.bet_result));
        row(main, "m2").findViewById(R.id.bet_button).performClick();
        idle();
        // The prompt is formatted with a cost of 1 coin.
        assertEquals(String.format(main.getString(R.string.bet_change_coin_prompt), 1), dialogMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Item 2 stores the winner as "draw".
        shadowOf(dialog()).clickOnItem(2);
        waitFor(() -> "draw".equals(db.readValue("pool/global/bets/g1/winner")));
        waitFor(() -> db.readValue("transaction/anna") != null);
        // One coin spent leaves anna with 2.
        assertEquals(2L, db.readValue("user/anna/goldenCoin"));
        // The coin transaction points at bet g1 through toId.
        Map<?, ?> t = (Map<?, ?>) ((Map<?, ?>) db.readValue("transaction/anna")).values().iterator().next();
        assertEquals("g1", t.get("toId"));
        assertEquals(main.getString(R.string.draw), text(row(main, "m2"), R.id.bet_result));
        // The tapped bet changes even when the list rebinds its row to another match before the coin is spent
        View row = row(main, "m2");
        row.findViewById(R.id.bet_button).performClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(dialog()).clickOnItem(0);
        ((ListView) main.findViewById(R.id.list_view)).getAdapter().getView(shown(main).indexOf("m5"), row, null);
        waitFor(() -> "t2".equals(db.readValue("pool/global/bets/g1/winner")));
    }

    @Test
    public void poolMatchesWeekByWeekWithCorrectPicks() throws Exception {
        // m5 is at this week's start and m6 sixty hours later in the same week. m7 is in the next
        // week and m8 in the previous one.
        long week = week(0);
        putMatch("m5", "l1", "s1", "t2", week, "Match Finished", "t1");
        putMatch("m6", "l1", "s1", "t2", week + 60 * H, "Match Finished", "t2");
        putMatch("m7", "l1", "s1", "t2", week(1) + 36 * H, "Not Started", null);
        putMatch("m8", "l1", "s1", "t2", week(-1) + 36 * H, "Match Finished", "t1");
        db.writeValue("pool/p1/matches", Map.of("m5", "m5", "m6", "m6", "m7", "m7", "m8", "m8"));
        // anna's picks are right on m5 and m8 and wrong on m6. ben's bet on m6 must not count
        // toward her totals.
        putBet("p1", "x5", "anna", "m5", "t1");
        putBet("p1", "x6", "anna", "m6", "t1");
        putBet("p1", "x8", "anna", "m8", "t1");
        putBet("p1", "y5", "ben", "m6", "t2");
        signIn("anna");
        PoolDetailsActivity details = start(PoolDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PoolDetailsActivity.class).putExtra("extra", "p1"));
        // Waits until the latest dialog closes before touching the tabs.
        waitFor(() -> !dialog().isShowing());
        ((TabLayout) details.findViewById(R.id.tab_navigation)).getTabAt(2).view.performClick();
        idle();
        View root = details.findViewById(android.R.id.content);
        String picks = details.getString(R.string.matches_text);
        // This week is week 3, so week(-2) is the season's first week.
        assertEquals("Week 03", text(root, R.id.week_title));
        assertEquals(Utils.getSimpleDateString(week), text(root, R.id.week_start));
        // Two finished matches this week, of which anna picked one right: m5 right and m6 wrong
        // give 1/2.
        assertEquals(String.format(picks, "1/2"), text(root, R.id.matches_text));
        assertEquals(List.of("m5", "m6"), shown(details));
        click(details, R.id.forward_week);
        assertEquals("Week 04", text(root, R.id.week_title));
        // Next week holds only m7, which is not finished, giving 0/1.
        assertEquals(String.format(picks, "0/1"), text(root, R.id.matches_text));
        assertEquals(List.of("m7"), shown(details));
        click(details, R.id.backward_week);
        click(details, R.id.backward_week);
        // From week 4, two steps back reach week 2, where m8 was picked right: 1/1.
        assertEquals(String.format(picks, "1/1"), text(root, R.id.matches_text));
        assertEquals(List.of("m8"), shown(details));
        click(details, R.id.backward_week);
        click(details, R.id.backward_week);
        // Two more steps from week 2 still read Week 01, so going back stops at the first week.
        assertEquals("Week 01", text(root, R.id.week_title));
    }

    // Leaving the pool's matches before they are loaded drops the load, and the details tab opens
    @Test
    public void poolMatchesLeftBeforeTheyLoad() throws Exception {
        signIn("anna");
        PoolDetailsActivity details = start(PoolDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PoolDetailsActivity.class).putExtra("extra", "p1"));
        settle();
        ((TabLayout) details.findViewById(R.id.tab_navigation)).getTabAt(2).select();
        details.getSupportFragmentManager().executePendingTransactions();
        ((TabLayout) details.findViewById(R.id.tab_navigation)).getTabAt(0).select();
        settle();
        // The prize total of pool p1 appears, showing that the details tab rendered after the
        // pending load was abandoned.
        assertEquals("100", text(details.findViewById(android.R.id.content), R.id.total_pool_prize));
    }

    @Test
    public void poolRulesCurrentWeekStatusAndRawMatch() {
        // The season starts two days after week(-8) and ends one day after week(-3). It therefore
        // spans the six weeks starting week(-8) through week(-3), and its current week is the
        // last, week 6, because the season is over.
        db.writeValue("season/s2", Map.of("id", "s2", "leagueId", "l1", "title", "Old", "start", week(-8) + 2 * D, "end", week(-3) + D));
        // ben is p3's only listed user, and its seasonEnd is one day ahead. p4 holds only m1.
        db.writeValue("pool/p3", Map.of("id", "p3", "clubId", "c1", "seasonId", "s2", "seasonEnd", now + D, "users", Map.of("ben", "ben"), "matches", Map.of("m2", "m2")));
        db.writeValue("pool/p4", Map.of("id", "p4", "clubId", "c1", "seasonId", "s1", "seasonEnd", now + D, "matches", Map.of("m1", "m1")));
        putBet("p3", "z1", "ben", "m2", "t1");
        BetpoolDataModel model = signIn("anna");
        Pool p1 = model.getPool("p1"), p3 = model.getPool("p3");
        assertEquals(6, p3.getSeasonWeeksCount());
        assertEquals(6, p3.getCurWeek().index);
        assertEquals(week(-3), p3.getCurWeek().start);

        assertEquals(Pool.STATUS_JOINED, p1.getStatus());
        assertEquals(Pool.STATUS_ONGOING, p3.getStatus());
        assertEquals(Pool.STATUS_FINISHED, model.getPool("p2").getStatus());
        assertEquals(Pool.STATUS_FINISHED, model.getPool("p4").getStatus());
        // After m2 is added to p4 and the pools are reloaded, p4's status becomes EMPTY instead of
        // FINISHED.
        db.writeValue("pool/p4/matches/m2", "m2");
        model.loadPool(new Result());
        idle();
        assertEquals(Pool.STATUS_EMPTY, model.getPool("p4").getStatus());

        // m2 counts as a raw match of p1 but m1 does not. p3 lists m2 yet hasRawMatch is still
        // false for it.
        assertTrue(p1.hasRawMatch(model.getMatch("m2")));
        assertFalse(p1.hasRawMatch(model.getMatch("m1")));
        assertFalse(p3.hasRawMatch(model.getMatch("m2")));
    }
}
