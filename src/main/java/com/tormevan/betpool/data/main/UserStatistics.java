/*
 * Holds per-user totals and ranks. Ranks start at -1 and totals start at 0.
 */
package com.tormevan.betpool.data.main;

public class UserStatistics {

    public int totalPoint;
    public int totalWeekWon;

    public int overallRank;
    public int curWeekRank;

    public UserStatistics(){
        this.totalPoint = 0;
        this.overallRank = -1;
        this.curWeekRank = -1;
        this.totalWeekWon = 0;
    }

}
