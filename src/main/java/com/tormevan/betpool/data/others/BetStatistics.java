/*
 * Holds win, loss and total bet counts for one uid, read from JSON or zeroed, and reports the win
 * percentage.
 */
package com.tormevan.betpool.data.others;

import org.json.JSONException;
import org.json.JSONObject;

public class BetStatistics {

    public String uid;
    public int win;
    public int lose;
    public int total;

    public BetStatistics (JSONObject wl){
        try {

            this.uid = wl.getString("uid");
            this.win = wl.getInt("win");
            this.lose = wl.getInt("lose");
            this.total = wl.getInt("total");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public BetStatistics(String uid){
        this.uid = uid;
        this.win = 0;
        this.lose = 0;
        this.total = 0;
    }

    /**
     * Win percentage, e.g. 3 wins of 4 gives 75.0. A total of 0 gives 0.
     */
    public float getRatio(){
        if (total == 0) {
            return 0;
        }
        return ((float) win / (float) total) * 100;
    }


}
