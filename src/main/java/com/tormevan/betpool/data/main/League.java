/*
 * Describes a league with its seasons and teams and converts it to and from database maps.
 * getDataMap stores each id list as a map from each id to itself. fromMap rebuilds the lists from
 * those map keys and leaves a list empty when its map is absent.
 */
package com.tormevan.betpool.data.main;

import java.util.ArrayList;
import java.util.HashMap;

public class League {

    public String id;
    public String title;
    public String api_title;
    public String country;
    public String country_code;
    public String iconUri;
    public String category;

    public ArrayList<String> seasons;
    public ArrayList<String> teams;

    /**
     * Starts with empty season and team lists, so ids can be added before any other field is set.
     */
    public League(String id) {
        this.id = id;
        seasons = new ArrayList<>();
        teams = new ArrayList<>();
    }

    public HashMap<String, Object> getDataMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("title", title);
        map.put("api_title", api_title);
        map.put("country", country);
        map.put("country_code", country_code);
        map.put("iconUri", iconUri);
        map.put("category", category);

        // Keying by id turns seasons ["s1","s2"] into {s1=s1, s2=s2}, and a repeated id is stored
        // once.
        HashMap<String, Object> seasonsMap = new HashMap<>();
        for(String seasonId : seasons) {
            seasonsMap.put(seasonId, seasonId);
        }
        map.put("seasons", seasonsMap);

        HashMap<String, Object> teamsMap = new HashMap<>();
        for(String teamId : teams) {
            teamsMap.put(teamId, teamId);
        }
        map.put("teams", teamsMap);

        return map;

    }

    public static League fromMap(HashMap<String, Object> map) {

        String leagueId = (String) map.get("id");
        League league = new League(leagueId);

        league.title = (String) map.get("title");
        league.api_title = (String) map.get("api_title");
        league.country = (String) map.get("country");
        league.country_code = (String) map.get("country_code");
        league.iconUri = (String) map.get("iconUri");
        league.category = (String) map.get("category");

        HashMap<String, String> seasonsMap = (HashMap<String, String>) map.get("seasons");
        league.seasons = new ArrayList<>();
        if(seasonsMap != null) {
            // The order of the rebuilt list follows HashMap key iteration, not the order in which
            // seasons were written.
            for (String key : seasonsMap.keySet()) {
                league.seasons.add(key);
            }
        }

        // Teams are read the same way; a missing teams entry yields an empty list.
        HashMap<String, String> teamsMap = (HashMap<String, String>) map.get("teams");
        league.teams = new ArrayList<>();
        if(teamsMap != null) {
            for (String key : teamsMap.keySet()) {
                league.teams.add(key);
            }
        }
        return league;
    }

}
