// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served
// here): a path in the in-process FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Keys containing '.', '#', '$', '[' or ']' are accepted here, while Firebase throws.
     */
    public DatabaseReference child(String pathString) {
        return database.getReference(path + "/" + pathString);
    }

    /** A new child whose key sorts after all earlier pushed keys. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /** Stores value (null removes it); an object is stored as a map of its fields. */
    public void setValue(Object value) {
        database.set(path, value);
    }

    /** Reports the children already here, then each child added or changed later. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(listener);
    }
}
