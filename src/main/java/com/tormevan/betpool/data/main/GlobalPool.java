/*
 * Builds a Pool with id "global" whose league, season and club ids are also "global", unfinished,
 * with zeroed times.
 */
package com.tormevan.betpool.data.main;

public class GlobalPool extends Pool {

    public GlobalPool() {
        super("global");

        this.title = "Global";
        this.leagueId = "global";
        this.seasonId = "global";
        this.clubId = "global";

        this.finished = false;

        this.timestamp = 0;
        this.seasonStart = 0;
        this.seasonEnd = 0;
    }
}
