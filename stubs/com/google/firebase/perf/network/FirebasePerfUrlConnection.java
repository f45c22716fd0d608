// Stand-in for Firebase (stubs/, see README): Performance Monitoring would wrap the connection to
// time it; nothing records timings here, so the connection is handed back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
