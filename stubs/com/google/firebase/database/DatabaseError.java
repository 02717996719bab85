/* Part of the in-memory stand-in for Firebase Realtime Database: the store never fails, so no
 * error is ever made. */
package com.google.firebase.database;

public class DatabaseError {
}
