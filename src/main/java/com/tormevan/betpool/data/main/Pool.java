/*
 * Holds one betting pool as it is stored in the Firebase Realtime Database, and converts it to and
 * from the nested maps the database reads and writes. getDataMap and getNewDataMap flatten the
 * fields and turn the user, match, bet and winner lists into maps keyed by id. fromMap rebuilds
 * those lists from the map keys and values. getStatus, hasRawMatch and the week methods look up
 * matches, seasons and the signed-in user in the shared BetpoolDataModel singleton, so that model
 * must be loaded before they are called. The week methods snap each date to the start of its week
 * and then count whole weeks between the two dates.
 */
package com.tormevan.betpool.data.main;

import com.google.firebase.database.ServerValue;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Pool {

    /**
     * Status codes returned by getStatus, which produces only EMPTY, ONGOING, JOINED and FINISHED.
     */
    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_ONGOING = 1;
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_POSTPONED = 4;
    public static final int STATUS_CANCELED = 5;

    public String id;
    public String title;
    /**
     * Creation time in milliseconds. getNewDataMap has the server fill it in, and
     * getAvailableWeeksCount counts weeks from it.
     */
    public long timestamp;

    public String leagueId;
    /**
     * Season bounds in milliseconds. getStatus treats the pool as finished once the current time
     * passes seasonEnd.
     */
    public long seasonStart;
    public long seasonEnd;
    public String seasonId;
    public String clubId;

    /**
     * Coin amounts default to 0, both in the constructor and in fromMap when a key is absent.
     */
    public int entryCoin;
    public int initCoin;
    public int betCoin;
    public String winner1;
    public int winnerCoin1;
    public String winner2;
    public int winnerCoin2;
    public String winner3;
    public int winnerCoin3;
    public int weekCoin;

    /**
     * When set, getStatus returns STATUS_FINISHED whatever state the matches are in.
     */
    public boolean finished;
    /**
     * Uids of member users. getStatus and hasRawMatch test the signed-in user's uid against this
     * list.
     */
    public ArrayList<String> users;
    public ArrayList<String> matches;
    public ArrayList<Bet> bets;
    public ArrayList<WinnerRecord> winners;

    /**
     * All lists start empty rather than null, so serializing or checking status works on a pool
     * with no data yet; title and the other ids stay null until assigned.
     */
    public Pool(String id) {
        this.id = id;
        entryCoin = 0;
        initCoin = 0;
        betCoin = 0;
        winnerCoin1 = 0;
        winnerCoin2 = 0;
        winnerCoin3 = 0;
        weekCoin = 0;
        finished = false;
        users = new ArrayList<>();
        matches = new ArrayList<>();
        winners = new ArrayList<>();
        bets = new ArrayList<>();
    }

    /**
     * Builds the database map, copying the stored timestamp as it is.
     */
    public HashMap<String, Object> getDataMap() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("title", title);
        result.put("leagueId", leagueId);
        result.put("seasonId", seasonId);
        result.put("clubId", clubId);
        result.put("winner1", winner1);
        result.put("winner2", winner2);
        result.put("winner3", winner3);
        result.put("timestamp", timestamp);
        result.put("seasonStart", seasonStart);
        result.put("seasonEnd", seasonEnd);
        result.put("entryCoin", entryCoin);
        result.put("initCoin", initCoin);
        result.put("betCoin", betCoin);
        result.put("winnerCoin1", winnerCoin1);
        result.put("winnerCoin2", winnerCoin2);
        result.put("winnerCoin3", winnerCoin3);
        result.put("weekCoin", weekCoin);
        result.put("finished", finished);

        // Users are written as uid to uid entries, so the database holds them as keys and a
        // repeated uid collapses into one entry; fromMap reads back only the keys.
        HashMap<String, String> userMap = new HashMap<>();
        for (String uid: users) {
            userMap.put(uid, uid);
        }
        result.put("users", userMap);
        HashMap<String, String> matchMap = new HashMap<>();
        for (String mId: matches) {
            matchMap.put(mId, mId);
        }
        result.put("matches", matchMap);
        // Bets are keyed by bet id and each is serialized through Bet.getDataMap; two bets with
        // the same id leave only the later one in the map.
        HashMap<String, HashMap<String, Object>> bMap = new HashMap<>();
        for (Bet b: bets) {
            bMap.put(b.id, b.getDataMap());
        }
        result.put("bets", bMap);
        // Winners are keyed by winnerId, so each winner appears at most once.
        HashMap<String, HashMap<String, Object>> wMap = new HashMap<>();
        for (WinnerRecord w: winners) {
            wMap.put(w.winnerId, w.getDataMap());
        }
        result.put("winners", wMap);
        return result;
    }

    /**
     * Same map as getDataMap, except that timestamp is ServerValue.TIMESTAMP, a placeholder the
     * Firebase server replaces with its own time at write, so the creation time does not depend on
     * the device clock.
     */
    public HashMap<String, Object> getNewDataMap() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("title", title);
        result.put("leagueId", leagueId);
        result.put("seasonId", seasonId);
        result.put("clubId", clubId);
        result.put("winner1", winner1);
        result.put("winner2", winner2);
        result.put("winner3", winner3);
        result.put("timestamp", ServerValue.TIMESTAMP);
        result.put("seasonStart", seasonStart);
        result.put("seasonEnd", seasonEnd);
        result.put("entryCoin", entryCoin);
        result.put("initCoin", initCoin);
        result.put("betCoin", betCoin);
        result.put("winnerCoin1", winnerCoin1);
        result.put("winnerCoin2", winnerCoin2);
        result.put("winnerCoin3", winnerCoin3);
        result.put("weekCoin", weekCoin);
        result.put("finished", finished);

        HashMap<String, String> userMap = new HashMap<>();
        for (String uid: users) {
            userMap.put(uid, uid);
        }
        result.put("users", userMap);
        HashMap<String, String> matchMap = new HashMap<>();
        for (String mId: matches) {
            matchMap.put(mId, mId);
        }
        result.put("matches", matchMap);
        HashMap<String, HashMap<String, Object>> bMap = new HashMap<>();
        for (Bet b: bets) {
            bMap.put(b.id, b.getDataMap());
        }
        result.put("bets", bMap);
        HashMap<String, HashMap<String, Object>> wMap = new HashMap<>();
        for (WinnerRecord w: winners) {
            wMap.put(w.winnerId, w.getDataMap());
        }
        result.put("winners", wMap);
        return result;
    }

    /**
     * Strings are cast directly and stay null when missing. Numbers go through toString and then a
     * parse, so both Long values from the database and numeric strings are accepted, and a missing
     * key gives 0 or false. The value must be a whole number in range: "2.5" throws
     * NumberFormatException.
     */
    public static Pool fromMap(HashMap<String, Object> map) {
        String id = (String) map.get("id");
        Pool pool = new Pool(id);
        pool.title = (String) map.get("title");
        pool.leagueId = (String) map.get("leagueId");
        pool.seasonId = (String) map.get("seasonId");
        pool.clubId = (String) map.get("clubId");
        pool.winner1 = (String) map.get("winner1");
        pool.winner2 = (String) map.get("winner2");
        pool.winner3 = (String) map.get("winner3");
        if (map.containsKey("entryCoin"))
            pool.entryCoin = Integer.parseInt(map.get("entryCoin").toString());
        else
            pool.entryCoin = 0;

        if (map.containsKey("initCoin"))
            pool.initCoin = Integer.parseInt(map.get("initCoin").toString());
        else
            pool.initCoin = 0;

        if (map.containsKey("betCoin"))
            pool.betCoin = Integer.parseInt(map.get("betCoin").toString());
        else
            pool.betCoin = 0;

        if (map.containsKey("winnerCoin1"))
            pool.winnerCoin1 = Integer.parseInt(map.get("winnerCoin1").toString());
        else
            pool.winnerCoin1 = 0;

        if (map.containsKey("winnerCoin2"))
            pool.winnerCoin2 = Integer.parseInt(map.get("winnerCoin2").toString());
        else
            pool.winnerCoin2 = 0;

        if (map.containsKey("winnerCoin3"))
            pool.winnerCoin3 = Integer.parseInt(map.get("winnerCoin3").toString());
        else
            pool.winnerCoin3 = 0;

        if (map.containsKey("weekCoin"))
            pool.weekCoin = Integer.parseInt(map.get("weekCoin").toString());
        else
            pool.weekCoin = 0;

        if (map.containsKey("finished"))
            pool.finished = Boolean.parseBoolean(map.get("finished").toString());
        else
            pool.finished = false;

        if (map.containsKey("timestamp"))
            pool.timestamp = Long.parseLong(map.get("timestamp").toString());
        else
            pool.timestamp = 0L;
        if (map.containsKey("seasonStart"))
            pool.seasonStart = Long.parseLong(map.get("seasonStart").toString());
        else
            pool.seasonStart = 0L;
        if (map.containsKey("seasonEnd"))
            pool.seasonEnd = Long.parseLong(map.get("seasonEnd").toString());
        else
            pool.seasonEnd = 0L;

        // Bets are rebuilt from the map's values, so their order follows HashMap iteration rather
        // than write order, and list positions are not stable across reads.
        if (map.containsKey("bets")) {
            pool.bets = new ArrayList<>();
            HashMap<String, HashMap<String, Object>> bMap = (HashMap<String, HashMap<String, Object>>)map.get("bets");
            for (HashMap<String, Object> bData: bMap.values()) {
                Bet b = Bet.fromMap(bData);
                pool.bets.add(b);
            }
        }
        else {
            pool.bets = new ArrayList<>();
        }
        if (map.containsKey("winners")) {
            pool.winners = new ArrayList<>();
            HashMap<String, HashMap<String, Object>> wMap = (HashMap<String, HashMap<String, Object>>)map.get("winners");
            for (HashMap<String, Object> wData: wMap.values()) {
                WinnerRecord w = WinnerRecord.fromMap(wData);
                pool.winners.add(w);
            }
        }
        else {
            pool.winners = new ArrayList<>();
        }

        // A missing "users" or "matches" entry yields an empty list rather than null.
        HashMap<String, String> userMap = (HashMap<String, String>)map.get("users");
        pool.users = new ArrayList<>();
        if (userMap != null) {
            for (String k: userMap.keySet())
                pool.users.add(k);
        }
        HashMap<String, String> matchMap = (HashMap<String, String>)map.get("matches");
        pool.matches = new ArrayList<>();
        if (matchMap != null) {
            for (String k: matchMap.keySet())
                pool.matches.add(k);
        }
        return pool;
    }

    /**
     * Order matters: finished is checked before membership, and membership before bets. A member
     * of a pool whose seasonEnd has passed therefore sees STATUS_FINISHED, not STATUS_JOINED.
     */
    public int getStatus() {
        // This local shadows the field and starts true. Only a known, unfinished match clears it.
        // Matches missing from the model are skipped, so a pool with no matches counts as
        // finished.
        boolean finished = true;
        for (String mId: matches) {
            Match m = BetpoolDataModel.getInstance().getMatch(mId);
            if (m != null) {
                if (!m.status.equals(Match.STATUS_FINISHED))
                    finished = false;
            }
        }
        boolean joined = false;
        if (users.contains(BetpoolDataModel.getInstance().user.uid))
            joined = true;
        if (finished || this.finished || Utils.getCurTime() > seasonEnd)
            return STATUS_FINISHED;
        else if (joined)
            return STATUS_JOINED;
        // Reached only when the pool is not finished and the signed-in user is not a member. The
        // result is EMPTY while there are no bets and ONGOING otherwise.
        if (bets.size() == 0)
            return STATUS_EMPTY;
        else
            return STATUS_ONGOING;
    }

    /**
     * Counts the weeks from the week the pool was created up to the week the season ends, both
     * included; returns 0 when the season is not in the model.
     */
    public int getAvailableWeeksCount() {
        int result = 0;
        Season season = BetpoolDataModel.getInstance().getSeason(seasonId);
        if (season != null) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(timestamp);
            // Truncates to midnight and then moves to the locale's first day of the same week, so
            // both ends are week starts and the difference is close to a whole number of weeks.
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.clear(Calendar.MINUTE);
            startCal.clear(Calendar.SECOND);
            startCal.clear(Calendar.MILLISECOND);
            startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(season.end);
            endCal.set(Calendar.HOUR_OF_DAY, 0);
            endCal.clear(Calendar.MINUTE);
            endCal.clear(Calendar.SECOND);
            endCal.clear(Calendar.MILLISECOND);
            endCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
            // Example: ends three weeks apart give 3.0, rounded to 3, plus 1 gives 4. Rounding
            // also absorbs a daylight-saving hour: three weeks minus one hour is about 2.994,
            // which still rounds to 3.
            long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
            result = (int) Math.round(diff / 604800000.0) + 1;
        }
        return result;
    }

    /**
     * Counts the same way as getAvailableWeeksCount but from season.start, giving the whole
     * season's length in weeks.
     */
    public int getSeasonWeeksCount() {
        int result = 0;
        Season season = BetpoolDataModel.getInstance().getSeason(seasonId);
        if (season != null) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(season.start);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.clear(Calendar.MINUTE);
            startCal.clear(Calendar.SECOND);
            startCal.clear(Calendar.MILLISECOND);
            startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(season.end);
            endCal.set(Calendar.HOUR_OF_DAY, 0);
            endCal.clear(Calendar.MINUTE);
            endCal.clear(Calendar.SECOND);
            endCal.clear(Calendar.MILLISECOND);
            endCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
            long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
            result = (int) Math.round(diff / 604800000.0) + 1;
        }
        return result;
    }

    /**
     * Returns the current week, numbered from 1 at the season's first week, as a Week that starts
     * at that week's first day and runs one week. Returns null when the season is not loaded.
     */
    public Season.Week getCurWeek() {
        Season season = BetpoolDataModel.getInstance().getSeason(seasonId);
        if (season != null) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(season.start);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.clear(Calendar.MINUTE);
            startCal.clear(Calendar.SECOND);
            startCal.clear(Calendar.MILLISECOND);
            startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());

            Calendar endCal = Calendar.getInstance();
            // endCal starts at the current time; only once the season is over is it moved back to
            // season.end, which pins the index at the last week.
            if (Utils.getCurTime() > season.end)
                endCal.setTimeInMillis(season.end);
            endCal.set(Calendar.HOUR_OF_DAY, 0);
            endCal.clear(Calendar.MINUTE);
            endCal.clear(Calendar.SECOND);
            endCal.clear(Calendar.MILLISECOND);
            endCal.set(Calendar.DAY_OF_WEEK, endCal.getFirstDayOfWeek());

            long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
            // Example: a current week starting two weeks after the season's first week start gives
            // a diff of 2 weeks, so the index is 3.
            int w = (int) Math.round(diff / 604800000.0) + 1;
            Utils.getDateTimeString(season.start);
            Utils.getDateTimeString(endCal.getTimeInMillis());
            Season.Week week = new Season.Week(w, endCal.getTimeInMillis(), endCal.getTimeInMillis() + 604800000);
            return week;
        }
        else {
            return null;
        }
    }

    /**
     * Numbers the week that contains matchTime, with the same counting and null result as
     * getCurWeek().
     */
    public Season.Week getCurWeek(long matchTime) {
        Season season = BetpoolDataModel.getInstance().getSeason(seasonId);
        if (season != null) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(season.start);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.clear(Calendar.MINUTE);
            startCal.clear(Calendar.SECOND);
            startCal.clear(Calendar.MILLISECOND);
            startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());

            Calendar endCal = Calendar.getInstance();
            if (Utils.getCurTime() > season.end)
                endCal.setTimeInMillis(season.end);
            // matchTime sets the point being counted, so a match one week before the season's
            // first week gives -1 + 1 = index 0.
            endCal.setTimeInMillis(matchTime);
            endCal.set(Calendar.HOUR_OF_DAY, 0);
            endCal.clear(Calendar.MINUTE);
            endCal.clear(Calendar.SECOND);
            endCal.clear(Calendar.MILLISECOND);
            endCal.set(Calendar.DAY_OF_WEEK, endCal.getFirstDayOfWeek());

            long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
            int w = (int) Math.round(diff / 604800000.0) + 1;
            Utils.getDateTimeString(endCal.getTimeInMillis());
            Season.Week week = new Season.Week(w, endCal.getTimeInMillis(), endCal.getTimeInMillis() + 604800000);
            return week;
        }
        else {
            return null;
        }
    }

    /**
     * Returns true only when the signed-in user is a member, the pool's season equals the match's
     * season, and that user has no bet in this pool on the match.
     */
    public boolean hasRawMatch(Match match) {
        boolean result = true;
        BetpoolDataModel d = BetpoolDataModel.getInstance();
        if (!users.contains(d.user.uid))
            result = false;
        else if (seasonId == null || !seasonId.equals(match.seasonId))
            result = false;

        // Bets with a null matchId or uid are skipped. Any bet by this user on the match returns
        // false at once.
        for (Bet bet: bets) {
            if (bet.matchId != null) {
                if (bet.matchId.equals(match.id) && bet.uid != null && bet.uid.equals(d.user.uid))
                    return false;
            }
        }
        return result;
    }

    /**
     * Linear search that returns the first bet matching both ids, or null. Unlike hasRawMatch it
     * does not skip null fields, so each bet is expected to carry matchId and uid.
     */
    public Bet getBet(String matchId, String uid) {
        for (Bet b: bets) {
            if (b.matchId.equals(matchId) && b.uid.equals(uid))
                return b;
        }
        return null;
    }

    /**
     * One ranked winner with rank, points and coin amount, stored under winnerId in the pool's
     * winners map.
     */
    public static class WinnerRecord {
        public String winnerId;
        public int rank;
        public int point;
        public int amount;

        public HashMap<String, Object> getDataMap() {
            HashMap<String, Object> result = new HashMap<>();
            result.put("winnerId", winnerId);
            result.put("rank", rank);
            result.put("point", point);
            result.put("amount", amount);
            return result;
        }

        /**
         * Missing numeric fields become 0; numbers are parsed through toString, as in
         * Pool.fromMap.
         */
        public static WinnerRecord fromMap(HashMap<String, Object> map) {
            WinnerRecord w = new WinnerRecord();
            w.winnerId = (String) map.get("winnerId");
            if (map.containsKey("rank"))
                w.rank = Integer.parseInt(map.get("rank").toString());
            else
                w.rank = 0;
            if (map.containsKey("point"))
                w.point = Integer.parseInt(map.get("point").toString());
            else
                w.point = 0;
            if (map.containsKey("amount"))
                w.amount = Integer.parseInt(map.get("amount").toString());
            else
                w.amount = 0;
            return w;
        }

    }

}
