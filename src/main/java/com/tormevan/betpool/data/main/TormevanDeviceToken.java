/*
 * Keeps the device tokens registered for one user, together with an online flag, and converts them
 * to and from a database map. Tokens are written as a map keyed by token, so the same token
 * written twice keeps a single entry, and fromMap rebuilds the list from that map's values.
 */
package com.tormevan.betpool.data.main;

import java.util.ArrayList;
import java.util.HashMap;

public class TormevanDeviceToken {

    public String uid;
    public ArrayList<DeviceInfo> tokenList;
    /**
     * Defaults to false, and fromMap also sets false when the key is absent.
     */
    public boolean online = false;

    /**
     * Linear search by token. tokenList must be set first, because a newly constructed object
     * leaves it null; fromMap always assigns it.
     */
    public boolean hasToken(String tkn) {
        boolean result = false;
        for (DeviceInfo info: tokenList) {
            if (info.token.equals(tkn))
                return true;
        }
        return result;
    }

    public HashMap<String, Object> getDataMap() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("online", online);
        HashMap<String, HashMap<String, Object>> tlMap = new HashMap<>();
        for (DeviceInfo i: tokenList) {
            tlMap.put(i.token, i.getDataMap());
        }
        result.put("tokenList", tlMap);
        return result;
    }

    public static TormevanDeviceToken fromMap(HashMap<String, Object> map) {
        TormevanDeviceToken d = new TormevanDeviceToken();
        d.uid = (String) map.get("uid");

        // A missing tokenList entry gives an empty list rather than null.
        HashMap<String, HashMap<String, Object>> tgMap = (HashMap<String, HashMap<String, Object>>)map.get("tokenList");
        d.tokenList = new ArrayList<>();
        if (tgMap != null) {
            for (String k: tgMap.keySet()) {
                HashMap<String, Object> tData = tgMap.get(k);
                DeviceInfo info = DeviceInfo.fromMap(tData);
                d.tokenList.add(info);
            }
        }
        if (map.containsKey("online"))
            d.online = Boolean.parseBoolean(map.get("online").toString());
        else
            d.online = false;
        return d;
    }

    /**
     * One device entry with its id and token; fromMap leaves absent values null.
     */
    public static class DeviceInfo {

        public String id;
        public String token;

        public HashMap<String, Object> getDataMap() {
            HashMap<String, Object> result = new HashMap<>();
            result.put("id", id);
            result.put("token", token);
            return result;
        }

        public static DeviceInfo fromMap(HashMap<String, Object> map) {
            DeviceInfo i = new DeviceInfo();
            i.id = (String) map.get("id");
            i.token = (String) map.get("token");
            return i;
        }
    }

}
