// Stand-in for the Firebase Authentication library, written for this project: email accounts kept in memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
            sInstance.reset();
        }
        return sInstance;
    }

    private void add(FirebaseUser user, String password) {
        users.put(user.getEmail().toLowerCase(), user);
        passwords.put(user.getUid(), password);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    // Back to the start: signed out, with only the accounts of the file that betpool.data names.
    public synchronized void reset() {
        users.clear();
        passwords.clear();
        currentUser = null;
        String file = System.getProperty("betpool.data");
        if (file != null) {
            try {
                JSONArray accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).optJSONArray("accounts");
                for (int i = 0; accounts != null && i < accounts.length(); i++) {
                    JSONObject a = accounts.getJSONObject(i);
                    add(new FirebaseUser(a.getString("uid"), a.getString("email")), a.getString("password"));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Only an email already in use is checked; the library also rejects a malformed email or a
        // password shorter than six characters.
        if (users.containsKey(email.toLowerCase()))
            return complete(null, new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28)
            uid.append(chars.charAt(random.nextInt(chars.length())));
        add(new FirebaseUser(uid.toString(), email), password);
        return signInWithEmailAndPassword(email, password);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email.toLowerCase());
        // A missing account and a wrong password both fail with a plain FirebaseAuthException,
        // where the library raises its invalid-user and invalid-credentials subclasses.
        if (user == null)
            return complete(null, new FirebaseAuthException("There is no account with this email address."));
        if (!passwords.get(user.getUid()).equals(password))
            return complete(null, new FirebaseAuthException("The password is wrong."));
        currentUser = user;
        return complete(new AuthResult(user), null);
    }

    private static Task<AuthResult> complete(AuthResult result, Exception error) {
        TaskCompletionSource<AuthResult> task = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null)
                task.setException(error);
            else
                task.setResult(result);
        });
        return task.getTask();
    }
}
