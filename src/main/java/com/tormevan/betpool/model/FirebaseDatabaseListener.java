/*
 * Completion callback; BetpoolDataLoader treats a null error from loadUser as a failed user fetch.
 */
package com.tormevan.betpool.model;

import com.google.firebase.database.DatabaseError;

public interface FirebaseDatabaseListener {
    void onSuccess();
    void onFailure(DatabaseError error);
}
