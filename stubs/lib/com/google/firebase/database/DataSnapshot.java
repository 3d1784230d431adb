/* Stand-in for the Firebase Realtime Database client: one node of the data tree, as read. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getValue() returns org.json objects for inner nodes here, where Firebase returns a Map or List.
 */
public class DataSnapshot {
    private final Object node;

    DataSnapshot(Object node) {
        this.node = node == JSONObject.NULL ? null : node;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return node;
    }

    public <T> T getValue(Class<T> type) {
        if (node == null) {
            return null;
        }
        // Any node becomes a String here through toString(), whereas Firebase throws for a
        // non-string value.
        if (type == String.class) {
            return type.cast(node.toString());
        }
        if (type == Integer.class && node instanceof Number) {
            return type.cast(((Number) node).intValue());
        }
        if (type == Boolean.class && node instanceof Boolean) {
            return type.cast(node);
        }
        throw new IllegalStateException("Can't convert " + node + " to " + type.getSimpleName());
    }

    public boolean hasChild(String path) {
        return node instanceof JSONObject && ((JSONObject) node).has(path);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) node).keys(); keys.hasNext(); ) {
                String child = keys.next();
                children.add(new DataSnapshot(((JSONObject) node).opt(child)));
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                children.add(new DataSnapshot(((JSONArray) node).opt(i)));
            }
        }
        return children;
    }
}
