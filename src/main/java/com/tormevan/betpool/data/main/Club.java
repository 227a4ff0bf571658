/*
 * Models a club with members, pending requests, pools and per-user point and coin tallies, and
 * converts it to and from database maps. The three id lists are written as maps keyed by id, which
 * fromMap turns back into lists. getNewDataMap differs from getDataMap by stamping timestamp with
 * the server time and by including open_squad. Per-user values are read through the getClubPoints
 * and getClubCoins helpers, and getOwnerName resolves the owner id through the shared
 * BetpoolDataModel instance.
 */
package com.tormevan.betpool.data.main;

import android.content.Context;

import com.google.firebase.database.ServerValue;
import com.tormevan.betpool.R;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.ArrayList;
import java.util.HashMap;

public class Club {

    public String id;
    public String title;
    public String description;
    public String owner;
    public String iconUri;
    public String category;
    public long timestamp;

    public int points;
    public int clubCoins;
    public int maxPlayers;
    public boolean open_squad;

    /**
     * Both maps are keyed by user id, and their values are Long, matching how fromMap casts the
     * stored maps.
     */
    public HashMap<String, Long> pointsMap;
    public HashMap<String, Long> coinsMap;

    public ArrayList<String> playerIds;
    public ArrayList<String> pendingIds;
    public ArrayList<String> poolIds;

    /**
     * Starts false; only fromMap sets it to true.
     */
    public boolean current_club = false;

    /**
     * Gives defaults of 50 players, an open squad, zero points and coins, and empty id lists.
     * pointsMap and coinsMap stay null until assigned.
     */
    public Club(String id) {
        this.id = id;

        clubCoins = 0;
        points = 0;
        maxPlayers = 50;
        open_squad = true;

        playerIds = new ArrayList<>();
        pendingIds = new ArrayList<>();
        poolIds = new ArrayList<>();
    }

    public HashMap<String, Object> getDataMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("title", title);
        map.put("description", description);
        map.put("owner", owner);
        map.put("iconUri", iconUri);
        map.put("category", category);
        map.put("timestamp", timestamp);

        map.put("pointsMap", pointsMap);
        map.put("coinsMap", coinsMap);

        map.put("maxPlayers", maxPlayers);
        map.put("points", points);
        map.put("clubCoins", clubCoins);

        // Each id becomes both key and value, so ["u1","u2"] becomes {u1=u1, u2=u2}, and a
        // duplicate id in the list is written once.
        HashMap<String, Object> playersMap = new HashMap<>();
        for(String playerId : playerIds) {
            playersMap.put(playerId, playerId);
        }
        map.put("playerIds", playersMap);

        HashMap<String, Object> pendingsMap = new HashMap<>();
        for(String pendingId : pendingIds) {
            pendingsMap.put(pendingId, pendingId);
        }
        map.put("pendingIds", pendingsMap);

        HashMap<String, Object> poolsMap = new HashMap<>();
        for(String poolId : poolIds) {
            poolsMap.put(poolId, poolId);
        }
        map.put("poolIds", poolsMap);

        return map;

    }

    public HashMap<String, Object> getNewDataMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("title", title);
        map.put("description", description);
        map.put("owner", owner);
        map.put("iconUri", iconUri);
        map.put("category", category);
        // Firebase fills this placeholder with the server's time on write, unlike getDataMap,
        // which writes the local timestamp field back.
        map.put("timestamp", ServerValue.TIMESTAMP);

        map.put("pointsMap", pointsMap);
        map.put("coinsMap", coinsMap);

        map.put("open_squad", open_squad);
        map.put("maxPlayers", maxPlayers);
        map.put("points", points);
        map.put("clubCoins", clubCoins);

        HashMap<String, Object> playersMap = new HashMap<>();
        for(String playerId : playerIds) {
            playersMap.put(playerId, playerId);
        }
        map.put("playerIds", playersMap);

        HashMap<String, Object> pendingsMap = new HashMap<>();
        for(String pendingId : pendingIds) {
            pendingsMap.put(pendingId, pendingId);
        }
        map.put("pendingIds", pendingsMap);

        HashMap<String, Object> poolsMap = new HashMap<>();
        for(String poolId : poolIds) {
            poolsMap.put(poolId, poolId);
        }
        map.put("poolIds", poolsMap);

        return map;

    }

    public static Club fromMap(HashMap<String, Object> map) {

        String clubId = (String) map.get("id");
        Club club = new Club(clubId);

        club.title = (String) map.get("title");
        club.description = (String) map.get("description");
        club.owner = (String) map.get("owner");
        club.iconUri = (String) map.get("iconUri");
        club.category = (String) map.get("category");

        if(map.containsKey("open_squad")) club.open_squad = Boolean.parseBoolean(map.get("open_squad").toString());
        else club.open_squad = true;

        // An absent maxPlayers reads as 0 here, whereas the constructor default is 50.
        if(map.containsKey("maxPlayers")) club.maxPlayers = Integer.parseInt(map.get("maxPlayers").toString());
        else club.maxPlayers = 0;

        if(map.containsKey("points")) club.points = Integer.parseInt(map.get("points").toString());
        else club.points = 0;

        if(map.containsKey("clubCoins")) club.clubCoins = Integer.parseInt(map.get("clubCoins").toString());
        else club.clubCoins = 0;

        if(map.containsKey("timestamp")) club.timestamp = Long.parseLong(map.get("timestamp").toString());
        else club.timestamp = 0;

        // The stored map is used directly through an unchecked cast, so its values must already be
        // Long for getClubPoints and getClubCoins to read them.
        if(map.containsKey("pointsMap")) club.pointsMap = (HashMap<String, Long>) map.get("pointsMap");
        else club.pointsMap = new HashMap<>();

        if(map.containsKey("coinsMap")) club.coinsMap = (HashMap<String, Long>) map.get("coinsMap");
        else club.coinsMap = new HashMap<>();

        HashMap<String, String> playersMap = (HashMap<String, String>) map.get("playerIds");
        club.playerIds = new ArrayList<>();
        if(playersMap != null) {
            // Only the keys are kept, and list order follows HashMap iteration, so it need not
            // match the order in which the ids were written.
            for (String key : playersMap.keySet()) {
                club.playerIds.add(key);
            }
        }

        HashMap<String, String> pendingsMap = (HashMap<String, String>) map.get("pendingIds");
        club.pendingIds = new ArrayList<>();
        if(pendingsMap != null) {
            for (String key : pendingsMap.keySet()) {
                club.pendingIds.add(key);
            }
        }

        HashMap<String, String> poolsMap = (HashMap<String, String>) map.get("poolIds");
        club.poolIds = new ArrayList<>();
        if(poolsMap != null) {
            for (String key : poolsMap.keySet()) {
                club.poolIds.add(key);
            }
        }

        // Marks every club built from stored data; objects made with the constructor keep false.
        club.current_club = true;

        return club;
    }

    /**
     * Falls back to the unknown string resource when the data model has no User for owner.
     */
    public String getOwnerName(Context context) {

        BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
        User user = dataModel.getUser(owner);
        return (user == null) ?
                context.getString(R.string.unknown) :
                user.username;
    }

    public static int getClubPoints(Club club, String uid) {

        // Returns the user's stored Long truncated to int by intValue, or 0 when the user has no
        // entry.
        if(club.pointsMap.containsKey(uid)) return club.pointsMap.get(uid).intValue();

        return 0;
    }

    public static int getClubCoins(Club club, String uid) {

        if(club.coinsMap.containsKey(uid)) return club.coinsMap.get(uid).intValue();

        return 0;
    }

    /**
     * Instance form of the static getClubCoins, reading this club's coinsMap.
     */
    public int getClubCoins(String uid) {

        if(coinsMap.containsKey(uid)) return coinsMap.get(uid).intValue();

        return 0;
    }

}
