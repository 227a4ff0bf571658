/*
 * Defines preference keys, the winner value for a draw, and a bet-update coin price.
 */
package com.tormevan.betpool.data.main;

public class Constants {

    public static final String PREF_SHOW_POLICY = "PREF_SHOW_POLICY";
    public static final String PREF_SHOW_TRIAL = "PREF_SHOW_TRIAL";

    public static final String WINNER_DRAW = "draw";

    public static final int BET_UPDATE_COIN_PRICE = 1;

}
