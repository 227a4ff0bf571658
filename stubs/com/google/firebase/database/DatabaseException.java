// Replacement for the Firebase Realtime Database library's DatabaseException, written for this project.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
