/*
 * Stand-in for Google's Firebase Authentication, which cannot be had here: email/password
 * accounts kept in memory for the life of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps email/password accounts in a map in this process and returns tasks that are already
 * settled, unlike Firebase, which checks a server, signs the new user in on creation and fails
 * with its own FirebaseAuthException types.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, String> accounts = new HashMap<>();

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String stored = accounts.get(email);
        if (stored == null) {
            source.setException(new IllegalStateException("There is no user record for " + email));
        } else if (!stored.equals(password)) {
            source.setException(new IllegalStateException("The password is invalid"));
        } else {
            source.setResult(new AuthResult() {
            });
        }
        return source.getTask();
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            source.setException(new IllegalArgumentException("Email and password must not be empty"));
        } else if (accounts.containsKey(email)) {
            source.setException(new IllegalStateException("The email address is already in use"));
        } else {
            accounts.put(email, password);
            source.setResult(new AuthResult() {
            });
        }
        return source.getTask();
    }
}
