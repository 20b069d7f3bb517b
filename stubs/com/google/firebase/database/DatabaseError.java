// Stand-in for the Firebase Realtime Database client's DatabaseError (not the real library). The
// in-memory database never refuses a read, so no listener's onCancelled is ever called with one.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
