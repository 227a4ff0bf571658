/*
 * Callbacks for chat writes; startDialog and startPoolDialog use only onSuccess() and onFailure.
 */
package com.tormevan.betpool.model;

import com.google.firebase.database.DatabaseError;

public interface BetpoolChatModelListener {
    void onSuccess();
    void onSuccess(String key);
    void onSuccess(long timestamp);
    void onFailure(DatabaseError error);
}
