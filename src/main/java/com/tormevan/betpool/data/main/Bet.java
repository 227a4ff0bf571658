/*
 * Holds one user's bet on a match and converts it to and from the string-keyed maps used for
 * database storage. getNewDataMap is for a first write, getDataMap is for rewriting an existing
 * bet, and fromMap rebuilds a Bet from a map read back, filling absent timestamps with -1.
 */
package com.tormevan.betpool.data.main;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;

public class Bet {

    public static final String STATUS_ONGOING = "ongoing";
    public static final String STATUS_CORRECT = "correct";
    public static final String STATUS_WRONG = "wrong";

    public String uid;
    public String id;
    public String matchId;
    public String leagueId;
    public String seasonId;
    public String teamA;
    public String teamB;
    public String winner;
    public String status;
    public long startDate;
    public long matchStartDate;
    public long endDate;

    public Bet(String id) {
        this.id = id;
        status = STATUS_ONGOING;
    }

    public HashMap<String, Object> getNewDataMap() {
        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("uid", uid);
        map.put("teamA", teamA);
        map.put("teamB", teamB);
        map.put("winner", winner);
        map.put("matchId", matchId);
        map.put("leagueId", leagueId);
        map.put("seasonId", seasonId);
        map.put("status", status);
        map.put("matchStartDate", matchStartDate);
        // ServerValue.TIMESTAMP is a Firebase placeholder that the server replaces with its own
        // time on write, so startDate needs no local clock. No endDate key is written here.
        map.put("startDate", ServerValue.TIMESTAMP);

        return map;
    }

    public HashMap<String, Object> getDataMap() {
        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("uid", uid);
        map.put("teamA", teamA);
        map.put("teamB", teamB);
        map.put("winner", winner);
        map.put("matchId", matchId);
        map.put("leagueId", leagueId);
        map.put("seasonId", seasonId);
        map.put("status", status);
        map.put("matchStartDate", matchStartDate);
        // Here startDate is the stored long, so a bet read back by fromMap keeps its original
        // start time instead of taking a new server stamp.
        map.put("startDate", startDate);
        map.put("endDate", endDate);

        return map;
    }

    public static Bet fromMap(HashMap<String, Object> map) {
        String id = (String) map.get("id");
        Bet bet = new Bet(id);

        bet.uid = (String) map.get("uid");
        bet.teamA = (String) map.get("teamA");
        bet.teamB = (String) map.get("teamB");
        bet.winner = (String) map.get("winner");
        bet.matchId = (String) map.get("matchId");
        bet.leagueId = (String) map.get("leagueId");
        bet.seasonId = (String) map.get("seasonId");
        bet.status = (String) map.get("status");

        // Parsing through toString accepts a Long, an Integer or a numeric String alike. For
        // example, a stored 1500L becomes "1500" and then 1500. A missing key leaves the sentinel
        // -1.
        if(map.containsKey("matchStartDate")) bet.matchStartDate = Long.parseLong(map.get("matchStartDate").toString());
        else bet.matchStartDate = -1;

        if(map.containsKey("startDate")) bet.startDate = Long.parseLong(map.get("startDate").toString());
        else bet.startDate = -1;

        if(map.containsKey("endDate")) bet.endDate = Long.parseLong(map.get("endDate").toString());
        else bet.endDate = -1;

        return bet;
    }

}
