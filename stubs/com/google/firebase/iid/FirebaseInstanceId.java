// Stand-in for Firebase (stubs/, see README): the app's instance id and push token, generated at
// random on the device on first use and kept in the app's preferences, as Firebase keeps them.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final Context application;
    private final SharedPreferences store;
    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId(Context context) {
        application = context;
        store = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    /** Firebase takes the app from its process; here the current application is asked each time. */
    public static synchronized FirebaseInstanceId getInstance() {
        Context current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseInstanceId(current);
        }
        return instance;
    }

    public String getId() {
        return stored("id", 16);
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = getId() + ":" + stored("token", 105);
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private synchronized String stored(String key, int randomBytes) {
        String value = store.getString(key, null);
        if (value == null) {
            byte[] bytes = new byte[randomBytes];
            random.nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            store.edit().putString(key, value).apply();
        }
        return value;
    }
}
