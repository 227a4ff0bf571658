/*
 * Holds the points one user earned on one bet in a pool, rebuilt from a database map; the class
 * only reads maps and never writes them.
 */
package com.tormevan.betpool.data.main;

import java.util.HashMap;

public class PoolPoint {

    public String poolId;
    public String betId;
    public String uid;
    public long matchStartDate;
    public long updated;
    public int point;

    /**
     * Missing numeric fields become -1 rather than 0, so an absent score can be told apart from a
     * scored 0.
     */
    public static PoolPoint fromMap(HashMap<String, Object> map) {
        PoolPoint pp = new PoolPoint();
        pp.poolId = (String) map.get("poolId");
        pp.betId = (String) map.get("betId");
        pp.uid = (String) map.get("uid");
        if (map.containsKey("matchStartDate"))
            pp.matchStartDate = Long.parseLong(map.get("matchStartDate").toString());
        else
            pp.matchStartDate = -1;
        if (map.containsKey("updated"))
            pp.updated = Long.parseLong(map.get("updated").toString());
        else
            pp.updated = -1;
        if (map.containsKey("point"))
            pp.point = Integer.parseInt(map.get("point").toString());
        else
            pp.point = -1;
        return pp;
    }

}
