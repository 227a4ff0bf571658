/*
 * Holds one fixture's teams, scores, status and times, built from a stored map and written back by
 * getDataMap. Numeric fields fall back to sentinels when their key is absent, and getDataMap
 * writes those sentinels as they are, so a round trip keeps them. The checked field is not
 * serialized.
 */
package com.tormevan.betpool.data.main;

import java.util.HashMap;

public class Match {

    public static final String STATUS_NOT_STARTED = "Not Started";
    public static final String STATUS_FINISHED = "Match Finished";
    public static final String STATUS_POSTPONED = "Match Postponed";
    public static final String STATUS_CANCELED = "Match Cancelled";
    public static final String STATUS_UNDEFINED = "Time to be defined";

    public static final String HOME_A = "a";
    public static final String HOME_B = "b";
    public static final String HOME_NONE = "n";

    public String id;
    public int api_id;
    public String leagueId;
    public String seasonId;
    public String teamA;
    public String teamB;
    public String teamATitle;
    public String teamBTitle;
    public String round;
    public String status;
    public String halftime_score;
    public String final_score;
    public String penalty;
    public long start;
    public long end;
    public int teamAScore;
    public int teamBScore;
    public String home;
    public String winner;

    /**
     * Local flag only: the constructor does not read it and getDataMap does not write it.
     */
    public boolean checked = false;

    /**
     * Numbers are parsed from toString, so Long, Integer or numeric String values all work. For
     * example, a stored 2L gives "2" and then 2. A missing api_id gives 0.
     */
    public Match(HashMap<String, Object> map) {
        this.id = (String) map.get("id");
        if(map.containsKey("api_id")) this.api_id = Integer.parseInt(map.get("api_id").toString());
        else this.api_id = 0;

        this.leagueId = (String) map.get("leagueId");
        this.seasonId = (String) map.get("seasonId");
        this.teamA = (String) map.get("teamA");
        this.teamB = (String) map.get("teamB");
        this.teamATitle = (String) map.get("teamATitle");
        this.teamBTitle = (String) map.get("teamBTitle");
        this.final_score = (String) map.get("final_score");
        this.halftime_score = (String) map.get("halftime_score");
        this.penalty = (String) map.get("penalty");
        this.round = (String) map.get("round");
        this.status = (String) map.get("status");
        this.home = (String) map.get("home");
        this.winner = (String) map.get("winner");

        // A missing start or end leaves -1, so -1 stands for no stored value.
        if(map.containsKey("start")) this.start = Long.parseLong(map.get("start").toString());
        else this.start = -1;

        if(map.containsKey("end")) this.end = Long.parseLong(map.get("end").toString());
        else this.end = -1;

        // Scores default to -1 when absent, which keeps a match with no stored score distinct from
        // a real score of 0.
        if(map.containsKey("teamAScore")) this.teamAScore = Integer.parseInt(map.get("teamAScore").toString());
        else this.teamAScore = -1;

        if(map.containsKey("teamBScore")) this.teamBScore = Integer.parseInt(map.get("teamBScore").toString());
        else this.teamBScore = -1;
    }

    /**
     * Writes every field under the key the constructor reads, so new Match(m.getDataMap())
     * rebuilds an equal match apart from checked. Integers go in as Integer and longs as Long.
     */
    public HashMap<String, Object> getDataMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("api_id", api_id);
        map.put("leagueId", leagueId);
        map.put("seasonId", seasonId);
        map.put("teamA", teamA);
        map.put("teamB", teamB);
        map.put("teamATitle", teamATitle);
        map.put("teamBTitle", teamBTitle);
        map.put("final_score", final_score);
        map.put("halftime_score", halftime_score);
        map.put("penalty", penalty);
        map.put("round", round);
        map.put("status", status);
        map.put("teamAScore", teamAScore);
        map.put("teamBScore", teamBScore);
        map.put("start", start);
        map.put("end", end);
        map.put("home", home);
        map.put("winner", winner);

        return map;

    }

}
