// Stand-in for the Firebase Authentication library's FirebaseAuthInvalidUserException, written for this project.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
