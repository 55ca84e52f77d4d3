/*
 * Stand-in for Google's Firebase Authentication, which cannot be had here: the result of a
 * successful sign-in or account creation.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
