// Replacement for the Firebase Realtime Database library's ValueEventListener, written for this project.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
