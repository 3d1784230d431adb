/* Stand-in for the Firebase Realtime Database client: why a read failed. */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Plain Exception here, not DatabaseException.
     */
    public Exception toException() {
        return new Exception(message);
    }
}
