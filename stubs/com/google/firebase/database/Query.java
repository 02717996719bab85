/* Part of the in-memory stand-in for Firebase Realtime Database: the children of a node, all of
 * them or, with orderByChild and equalTo, those whose named child has that value, in key order. */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a node, optionally keeping only children whose named child equals a value; listeners get a
 * snapshot synchronously inside the add call, unlike Firebase, which delivers later on the main
 * thread.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final String equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listeners.put(listener, this);
        listener.onDataChange(snapshot());
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listeners.remove(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(snapshot());
    }

    DataSnapshot snapshot() {
        Object node = database.root;
        for (String key : path) {
            node = node instanceof Map ? ((Map) node).get(key) : null;
        }
        if (equalTo != null && node instanceof Map) {
            Map<String, Object> selected = new TreeMap<>();
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                if (child.getValue() instanceof Map && equalTo.equals(((Map) child.getValue()).get(orderBy))) {
                    selected.put(child.getKey(), child.getValue());
                }
            }
            node = selected;
        }
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node);
    }
}
