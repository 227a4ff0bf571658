// Replacement for the Firebase Realtime Database library's DatabaseError, written for this project.
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromCode(int code) {
        return new DatabaseError("Database error " + code);
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError("Exception in database code: " + e);
    }

    public String getMessage() {
        return message;
    }
}
