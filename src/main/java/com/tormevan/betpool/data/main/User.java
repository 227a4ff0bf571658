/*
 * Holds one player's profile, balances and pass status, and converts it to and from a string-keyed
 * map for storage. getDataMap writes every field plus a copy of pendingPoints. fromMap reads the
 * same keys back, parsing numbers and booleans through toString, and falls back to defaults for
 * missing keys. The Context-taking getters turn a missing value into the localized unknown string.
 * The club getters look the club up by clubId and return 0 when the club or this uid's entry is
 * absent.
 */
package com.tormevan.betpool.data.main;

import android.content.Context;

import com.tormevan.betpool.R;
import com.tormevan.betpool.model.BetpoolDataModel;

import java.util.HashMap;
import java.util.Set;

public class  User {

    public int points;
    /**
     * Starts empty in the constructor, and fromMap keeps that empty map when the pendingPoints key
     * is absent.
     */
    public HashMap<String, Long> pendingPoints;

    public int goldenCoin;

    public String uid;
    public String username;
    public String email;
    public String location;
    public String photoUri;

    public String clubName;
    public String clubId;


    public long tormevan_pass_expiry;
    public boolean has_tormevan_pass;

    public String type;

    /**
     * A new user starts as type player with 0 points, 10 golden coins, no pass and an expiry of
     * -1. fromMap sets goldenCoin to 0 when its key is missing, so the 10 applies only to users
     * built here.
     */
    public User(String uid){
        this.uid = uid;
        this.type = "player";

        this.points = 0;
        this.goldenCoin = 10;

        this.has_tormevan_pass = false;
        this.tormevan_pass_expiry = -1;

        this.pendingPoints = new HashMap<>();
    }

    public HashMap<String, Object> getDataMap(){
        HashMap<String, Object> map = new HashMap<>();

        map.put("uid", uid);
        map.put("username", username);
        map.put("email", email);
        map.put("location", location);
        map.put("photoUri", photoUri);
        map.put("clubName", clubName);
        map.put("clubId", clubId);
        map.put("points", points);
        map.put("type", type);
        map.put("goldenCoin", goldenCoin);
        map.put("has_tormevan_pass", has_tormevan_pass);
        map.put("tormevan_pass_expiry", tormevan_pass_expiry);

        // Entries are copied into a fresh map, so the returned map does not share the field's
        // HashMap instance.
        HashMap<String, Long> pendingPointsMap = new HashMap<>();
        Set<String> transactions = pendingPoints.keySet();
        for (String key: transactions){
            pendingPointsMap.put(key, pendingPoints.get(key));
        }
        map.put("pendingPoints", pendingPointsMap);

        return map;
    }

    //create user object from key - value map
    public static User fromMap(HashMap<String, Object> map){

        String uid = (String) map.get("uid");
        User user = new User(uid);
        user.username = (String) map.get("username");
        user.email = (String) map.get("email");
        user.location = (String) map.get("location");
        user.photoUri = (String) map.get("photoUri");
        user.clubId = (String) map.get("clubId");
        user.clubName = (String) map.get("clubName");
        user.type = (String) map.get("type");
        // Parsing through toString accepts a stored Long 25 or the text 25, both giving 25. A
        // missing key yields 0, not the constructor's 10.
        if (map.containsKey("goldenCoin")){
            user.goldenCoin = Integer.parseInt(map.get("goldenCoin").toString());
        }else {
            user.goldenCoin = 0;
        }

        if (map.containsKey("points")){
            user.points = Integer.parseInt(map.get("points").toString());
        }else {
            user.points = 0;
        }

        // A present key with a null value still resets pendingPoints to a new empty map.
        if (map.containsKey("pendingPoints")){
            HashMap<String, Long> pendingPointsMap = (HashMap<String, Long>) map.get("pendingPoints");
            user.pendingPoints = new HashMap<>();
            if (pendingPointsMap != null) {
                Set<String> transactions = pendingPointsMap.keySet();
                for (String key : transactions) {
                    user.pendingPoints.put(key, pendingPointsMap.get(key));
                }
            }
        }

        if (map.containsKey("points")){
            user.points = Integer.parseInt(map.get("points").toString());
        }else {
            user.points = 0;
        }

        // Missing pass data falls back to the same -1 expiry and false flag that the constructor
        // sets.
        if (map.containsKey("tormevan_pass_expiry")){
            user.tormevan_pass_expiry = Long.parseLong(map.get("tormevan_pass_expiry").toString());
        }else {
            user.tormevan_pass_expiry = -1;
        }

        if (map.containsKey("has_tormevan_pass")){
            user.has_tormevan_pass = Boolean.parseBoolean(map.get("has_tormevan_pass").toString());
        }else {
            user.has_tormevan_pass = false;
        }


        return user;
    }

    //get location of user - if null => return 'unknown' :
    public String getLocation(Context context) {
        if (location == null)
            return context.getString(R.string.unknown);
        return location;
    }

    //get title of the user's club:
    public String getClubTitle(Context context) {
        // The club is resolved on each call from the BetpoolDataModel singleton by clubId. A null
        // result, such as no club with that id, gives the unknown string.
        Club club = BetpoolDataModel.getInstance().getClub(clubId);
        if (club == null)
            return context.getString(R.string.unknown);
        return club.title;
    }

    //get points of user in this Club:
    public int getClubPoints() {
        Club club = BetpoolDataModel.getInstance().getClub(clubId);
        if (club != null) {
            // Points come from the club's per-uid map, narrowed with intValue. A missing club and
            // a missing uid entry both give 0.
            if (club.pointsMap.containsKey(uid)) {
                return club.pointsMap.get(uid).intValue();
            }
            return 0;
        }
        return 0;
    }

    //get coins of user in this Club:
    public int getClubCoins(Club club) {
        // Returns 0 when the given club or this uid's entry in it is missing.
        if (club != null) {
            if (club.coinsMap.containsKey(uid)) {
                return club.coinsMap.get(uid).intValue();
            }
            return 0;
        }
        return 0;
    }
}
