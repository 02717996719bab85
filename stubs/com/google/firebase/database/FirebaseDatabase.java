/* In-memory stand-in for Firebase Realtime Database, which no registry here serves and whose
 * server can't be had. It holds one tree per process: each key has a value or a map of children. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final Map<String, Object> root = new TreeMap<>();
    final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** Calls every attached listener again with a fresh snapshot of its own query. */
    void changed() {
        for (Map.Entry<ValueEventListener, Query> listener : new ArrayList<>(listeners.entrySet())) {
            listener.getKey().onDataChange(listener.getValue().snapshot());
        }
    }
}
