// Stand-in for the Firebase Authentication library's FirebaseAuthInvalidCredentialsException, written for this project.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
