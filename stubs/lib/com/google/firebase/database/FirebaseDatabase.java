/*
 * Stand-in for the Firebase Realtime Database client (not served by the registries here). The data
 * tree is a JSON file named by the system property "firebase.database.file" (default
 * stubs/data/remote-config.json). Reads are answered on the main thread; while offline they wait
 * until goOnline().
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private boolean online = true;
    private final List<Runnable> pending = new ArrayList<>();

    /**
     * This stub needs no initialized FirebaseApp, unlike Firebase, whose getInstance then throws
     * IllegalStateException.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * The path is not checked here, while Firebase throws on one containing '.', '#', '$', '[' or
     * ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public synchronized void goOnline() {
        online = true;
        for (Runnable read : pending) {
            serve(read);
        }
        pending.clear();
    }

    public synchronized void goOffline() {
        online = false;
    }

    synchronized void read(String path, ValueEventListener listener) {
        Runnable read = () -> {
            Object node;
            try {
                String file = System.getProperty("firebase.database.file", "stubs/data/remote-config.json");
                node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                for (String key : path.split("/")) {
                    if (!key.isEmpty()) {
                        node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
                    }
                }
            } catch (Exception e) {
                listener.onCancelled(new DatabaseError(e.toString()));
                return;
            }
            listener.onDataChange(new DataSnapshot(node));
        };
        if (online) {
            serve(read);
        } else {
            pending.add(read);
        }
    }

    private void serve(Runnable read) {
        new Handler(Looper.getMainLooper()).post(read);
    }
}
