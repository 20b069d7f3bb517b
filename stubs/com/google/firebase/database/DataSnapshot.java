// Stand-in for the Firebase Realtime Database client's DataSnapshot (not the real library): the data
// at one location of the in-memory tree, as it was when the event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    // String, Long, Double, Boolean, a Map for a node, or null when there is no data.
    public Object getValue() {
        return FirebaseDatabase.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : ref.db.mapper.convertValue(FirebaseDatabase.plain(node), valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(node, path));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(node, path) != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) child.getKey()), child.getValue()));
            }
        }
        return children;
    }
}
