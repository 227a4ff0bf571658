/*
 * Holds a team within a league, converted to and from a database map using the same keys in both
 * directions.
 */
package com.tormevan.betpool.data.main;

import java.util.HashMap;

public class Team {

    public String id;
    public String title;
    public String description;
    public String leagueId;
    public int api_id;
    public String iconUri;

    public Team(String id) {
        this.id = id;
    }

    public HashMap<String, Object> getDataMap() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("api_id", api_id);
        result.put("title", title);
        result.put("description", description);
        result.put("leagueId", leagueId);
        result.put("iconUri", iconUri);
        return result;
    }

    /**
     * api_id is parsed from its text form, so both numeric and string values are read, and it
     * becomes 0 when missing; absent string fields stay null.
     */
    public static Team fromMap(HashMap<String, Object> map) {
        String id = (String) map.get("id");
        Team t = new Team(id);
        if (map.containsKey("api_id"))
            t.api_id = Integer.parseInt(map.get("api_id").toString());
        else
            t.api_id = 0;
        t.title = (String) map.get("title");
        t.description = (String) map.get("description");
        t.leagueId = (String) map.get("leagueId");
        t.iconUri = (String) map.get("iconUri");
        return t;
    }

}
