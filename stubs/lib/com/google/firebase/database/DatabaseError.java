// Stand-in for Firebase Realtime Database's DatabaseError (firebase-database is not served here):
// the in-process database never cancels a listener, so none is ever reported.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        return new RuntimeException("Firebase Database error: " + message);
    }
}
