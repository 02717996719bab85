/* Part of the in-memory stand-in for Firebase Realtime Database: a place in the tree. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    /** Writes each entry under this place, making the nodes it needs, then tells the listeners. */
    public void updateChildren(Map<String, Object> values) {
        Map<String, Object> node = database.root;
        for (String key : path) {
            if (!(node.get(key) instanceof Map)) {
                node.put(key, new TreeMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(key);
        }
        node.putAll(values);
        database.changed();
    }
}
