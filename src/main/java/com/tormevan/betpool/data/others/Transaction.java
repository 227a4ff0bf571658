/*
 * Describes one movement of an amount between two endpoints. Each endpoint is a user, club, bet,
 * store or pool, given as a type constant plus an id, and a transaction may carry a note and a CAD
 * price. Static factories fill in the endpoint pair for each kind of movement. getNewDataMap
 * serialises a transaction for its first write with a Firebase server timestamp, and getDataMap
 * serialises it with its stored timestamp. fromMap reads either form back and uses -1 for any
 * missing numeric key.
 */
package com.tormevan.betpool.data.others;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;

public class Transaction {

    public static final String TYPE_USER = "type_user";
    public static final String TYPE_CLUB = "type_club";
    public static final String TYPE_BET = "type_bet";
    public static final String TYPE_STORE = "type_store";
    public static final String TYPE_POOL = "type_pool";

    /**
     * These values go into the note field. Only getBetRetryTransaction and getPoolPrizeTransaction
     * set a note; every other factory leaves it null.
     */
    public static final String NOTE_EMPTY = "ongoing";
    public static final String NOTE_BET_RETRY = "pool_bet_retry";
    public static final String NOTE_POOL_CREATE = "pool_prize_create";
    public static final String NOTE_POOL_ENTRY = "pool_prize_entry";
    public static final String NOTE_POOL_PRIZE_WINNER_1 = "pool_prize_winner_1";
    public static final String NOTE_POOL_PRIZE_WINNER_2 = "pool_prize_winner_2";
    public static final String NOTE_POOL_PRIZE_WINNER_3 = "pool_prize_winner_3";
    public static final String NOTE_POOL_PRIZE_WINNER_WEEKLY = "pool_prize_winner_weekly";


    public String id;
    public String from; // TYPE_USER , TYPE_CLUB, TYPE_STORE, TYPE_POOL
    public String fromId;
    public String to; // TYPE_BET, TYPE_CLUB, TYPE_USER, TYPE_POOL
    public String toId;
    public int amount;
    public String note; // NOTE_EMPTY /  NOTE_BET_RETRY / NOTE_POOL_CREATE / NOTE_POOL_ENTRY /  NOTE_POOL_PRIZE_*

    public double priceInCAD;

    /**
     * Set to server milliseconds once written through getNewDataMap. The constructor leaves it at
     * 0, and fromMap sets it to -1 when the key is missing.
     */
    public long timestamp;


    // default constructor.
    public Transaction(String id) {
        // Only id is taken here. The endpoints and note start null, amount and price start at 0,
        // and timestamp keeps Java's default of 0.
        this.id = id;

        this.from = null;
        this.fromId = null;
        this.to = null;
        this.toId = null;
        this.note = null;
        this.amount = 0;

        this.priceInCAD = 0.00;
    }

    // get data Map of this transaction, stamped with the server time.
    public HashMap<String, Object> getNewDataMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("from", from);
        map.put("to", to);
        map.put("toId", toId);
        map.put("amount", amount);
        map.put("fromId", fromId);
        map.put("note", note);
        map.put("priceInCAD", priceInCAD);
        // ServerValue.TIMESTAMP is a placeholder that the Firebase Realtime Database replaces with
        // its own clock on write, so the device clock does not set this value.
        map.put("timestamp", ServerValue.TIMESTAMP);

        return map;
    }

    public HashMap<String, Object> getDataMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", id);
        map.put("from", from);
        map.put("to", to);
        map.put("toId", toId);
        map.put("amount", amount);
        map.put("fromId", fromId);
        map.put("note", note);
        map.put("priceInCAD", priceInCAD);
        // Unlike getNewDataMap, this writes the timestamp already held, so saving again keeps the
        // original time.
        map.put("timestamp", timestamp);

        return map;
    }

    public static Transaction fromMap(HashMap<String, Object> map){

        String id = (String) map.get("id");
        Transaction transaction = new Transaction(id);

        transaction.from = (String) map.get("from");
        transaction.to = (String) map.get("to");
        transaction.toId = (String) map.get("toId");
        transaction.fromId = (String) map.get("fromId");
        transaction.note = (String) map.get("note");

        // Numbers go through toString, so a stored Long 5 parses to amount 5. A value of -1 marks
        // an absent key, which tells it apart from the constructor's 0.
        if (map.containsKey("amount"))
            transaction.amount = Integer.parseInt(map.get("amount").toString());
        else
            transaction.amount = -1;

        if (map.containsKey("priceInCAD"))
            transaction.priceInCAD = Double.parseDouble(map.get("priceInCAD").toString());
        else
            transaction.priceInCAD = -1;

        if (map.containsKey("timestamp"))
            transaction.timestamp = Long.parseLong(map.get("timestamp").toString());
        else
            transaction.timestamp = -1;

        return transaction;

    }


    // get store transaction.
    // destination: TYPE_USER if toUser, otherwise TYPE_CLUB
    public static Transaction getStoreTransaction(String toId, int amount, float priceCAD, boolean toUser) {
        // Every factory passes an empty id. A store transaction has no fromId and no note, and
        // priceCAD widens from float to the double field.
        Transaction transaction = new Transaction("");

        transaction.from = TYPE_STORE;
        transaction.to = toUser ? TYPE_USER : TYPE_CLUB;
        transaction.toId = toId;
        transaction.amount = amount;
        transaction.priceInCAD = priceCAD;

        return transaction;
    }

    // bet retry transaction.
    public static Transaction getBetRetryTransaction(String betId, String uid, int amount) {
        // Moves amount from user uid to bet betId. This is the only factory with a fixed note.
        Transaction transaction = new Transaction("");

        transaction.from = TYPE_USER;
        transaction.fromId = uid;
        transaction.to = TYPE_BET;
        transaction.toId = betId;
        transaction.amount = amount;
        transaction.note = NOTE_BET_RETRY;

        return transaction;
    }

    // Club Exchange Transaction.
    public static Transaction getClubExchangeTransaction(String clubId, String uid, int amount) {
        // The clubId argument is stored as fromId on the TYPE_CLUB side.
        Transaction transaction = new Transaction("");

        transaction.from = TYPE_CLUB;
        transaction.fromId = clubId;
        transaction.to = TYPE_USER;
        transaction.toId = uid;
        transaction.amount = amount;

        return transaction;
    }

    // Club take-out Transaction.
    public static Transaction getClubTakeOutTransaction(String clubId, String uid, int amount) {
        // Reverse of the exchange: the uid is the source and clubId is stored as the club's toId.
        Transaction transaction = new Transaction("");

        transaction.from = TYPE_USER;
        transaction.fromId = uid;
        transaction.to = TYPE_CLUB;
        transaction.toId = clubId;
        transaction.amount = amount;

        return transaction;
    }

    // Pool creation Transaction.
    public static Transaction getPoolCreateTransaction(String poolId, String clubId, int amount) {
        // The source is TYPE_CLUB, with the clubId argument stored as its fromId.
        Transaction transaction = new Transaction("");

        transaction.from = TYPE_CLUB;
        transaction.fromId = clubId;
        transaction.to = TYPE_POOL;
        transaction.toId = poolId;
        transaction.amount = amount;

        return transaction;
    }

    // Pool entry Transaction.
    public static Transaction getPoolEntryTransaction(String poolId, String uid, int amount) {
        // The direction is user to pool, and no note is set, unlike prize payouts, which carry the
        // caller's note.
        Transaction transaction = new Transaction("");

        transaction.from = TYPE_USER;
        transaction.fromId = uid;
        transaction.to = TYPE_POOL;
        transaction.toId = poolId;
        transaction.amount = amount;

        return transaction;
    }

    // Pool prize Transaction.
    public static Transaction getPoolPrizeTransaction(String fromId, String toId, int amount, String note) {
        // Moves the prize from pool fromId to user toId. The field comment lists the
        // NOTE_POOL_PRIZE_* values for note, but the argument is stored as given.
        Transaction transaction = new Transaction("");

        transaction.from = TYPE_POOL;
        transaction.fromId = fromId;
        transaction.to = TYPE_USER;
        transaction.toId = toId;
        transaction.amount = amount;
        transaction.note = note;

        return transaction;
    }

}
