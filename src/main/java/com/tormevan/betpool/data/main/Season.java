/*
 * Describes a league season with its start and end in milliseconds and the ids of its matches, and
 * converts it to and from a database map. Week is one seven-day span with a 1-based index. The two
 * count methods snap each end to the locale's first day of its week, divide the difference by a
 * week's milliseconds, round, and add one. Pool reads start and end from this class for its own
 * week numbering.
 */
package com.tormevan.betpool.data.main;

import com.tormevan.betpool.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Season {

    public String id;
    public String leagueId;
    public String title;
    /**
     * api_id and season default to 0 in fromMap when absent.
     */
    public int api_id;
    public String api_title;
    public String country;
    public String country_code;
    public int season;
    /**
     * Text forms of the season bounds, kept separately from the start and end longs; nothing here
     * derives one from the other.
     */
    public String season_start;
    public String season_end;
    /**
     * Season bounds in milliseconds, set to -1 by fromMap when missing.
     */
    public long start;
    public long end;
    public String status;
    public ArrayList<String> matches;

    public Season(String id) {
        this.id = id;
        matches = new ArrayList<>();
    }

    public HashMap<String, Object> getDataMap() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("leagueId", leagueId);
        result.put("title", title);
        result.put("api_id", api_id);
        result.put("api_title", api_title);
        result.put("country", country);
        result.put("country_code", country_code);
        result.put("season", season);
        result.put("season_start", season_start);
        result.put("season_end", season_end);
        result.put("status", status);
        result.put("start", start);
        result.put("end", end);


        // Match ids are stored as map keys, so duplicates collapse and fromMap reads them back
        // from the keys.
        HashMap<String, String> mMap = new HashMap<>();
        for (String mId: matches) {
            mMap.put(mId, mId);
        }
        result.put("matches", mMap);
        return result;
    }

    public static Season fromMap(HashMap<String, Object> map) {
        String id = (String) map.get("id");
        Season s = new Season(id);
        s.leagueId = (String) map.get("leagueId");
        s.title = (String) map.get("title");
        if (map.containsKey("api_id"))
            s.api_id = Integer.parseInt(map.get("api_id").toString());
        else
            s.api_id = 0;
        s.api_title = (String) map.get("api_title");
        s.country = (String) map.get("country");
        s.country_code = (String) map.get("country_code");
        if (map.containsKey("season"))
            s.season = Integer.parseInt(map.get("season").toString());
        else
            s.season = 0;
        s.season_start = (String) map.get("season_start");
        s.season_end = (String) map.get("season_end");
        s.status = (String) map.get("status");

        HashMap<String, String> mMap = (HashMap<String, String>)map.get("matches");
        s.matches = new ArrayList<>();
        if (mMap != null) {
            for (String k: mMap.keySet()) {
                s.matches.add(k);
            }
        }

        if (map.containsKey("start"))
            s.start = Long.parseLong(map.get("start").toString());
        else
            s.start = -1;
        if (map.containsKey("end"))
            s.end = Long.parseLong(map.get("end").toString());
        else
            s.end = -1;
        return s;
    }

    /**
     * end is start plus 604800000, which is one week in milliseconds (7 × 86,400,000).
     */
    public static class Week {

        public int index;
        public long start;
        public long end;

        public Week(int index, long start, long end) {
            this.index = index;
            this.start = start;
            this.end = end;
        }

        /**
         * Shifts by exactly one week. For example, Week(3, s, s+W).getNext() gives Week(4, s+W,
         * s+2W). There is no check against the season bounds, so getNext can pass the season's
         * last index and getPrev can go below 1.
         */
        public Week getNext() {
            return new Week(index + 1, end, end + 604800000);
        }

        public Week getPrev() {
            return new Week(index - 1, start - 604800000, start);
        }
    }

    /**
     * Counts the weeks from the start week to the end week, both included; ends ten weeks apart
     * give 11.
     */
    public int getWeeksCount() {
        int result = 0;
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.clear(Calendar.MINUTE);
        startCal.clear(Calendar.SECOND);
        startCal.clear(Calendar.MILLISECOND);
        startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(end);
        endCal.set(Calendar.HOUR_OF_DAY, 0);
        endCal.clear(Calendar.MINUTE);
        endCal.clear(Calendar.SECOND);
        endCal.clear(Calendar.MILLISECOND);
        endCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
        long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
        result = (int) Math.round(diff / 604800000.0) + 1;
        return result;
    }

    /**
     * Counts the weeks from the current week to the end week, both included. In the season's last
     * week this gives 1; one week after it, -1 + 1 gives 0.
     */
    public int getAvailableWeeksCount() {
        int result = 0;
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(Utils.getCurTime());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.clear(Calendar.MINUTE);
        startCal.clear(Calendar.SECOND);
        startCal.clear(Calendar.MILLISECOND);
        startCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(end);
        endCal.set(Calendar.HOUR_OF_DAY, 0);
        endCal.clear(Calendar.MINUTE);
        endCal.clear(Calendar.SECOND);
        endCal.clear(Calendar.MILLISECOND);
        endCal.set(Calendar.DAY_OF_WEEK, startCal.getFirstDayOfWeek());
        long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
        result = (int) Math.round(diff / 604800000.0) + 1;
        return result;
    }

}
