// Stand-in for the Firebase Authentication library's FirebaseAuthUserCollisionException, written for this project.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
