/* Part of the in-memory stand-in for Firebase Realtime Database, which no registry here serves. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
