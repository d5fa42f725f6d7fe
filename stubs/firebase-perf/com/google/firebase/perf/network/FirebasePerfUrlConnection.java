/*
 * Stand-in for the firebase-perf library, which is not served to this build. It keeps the one
 * member the app calls and does no measuring: the connection is handed back unchanged.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /**
     * Returns the given URLConnection as it is.
     */
    public static Object instrument(Object connection) {
        // Unlike the Firebase library, which wraps HTTP connections so it can time them, this
        // hands back the connection as it is.
        return connection;
    }
}
