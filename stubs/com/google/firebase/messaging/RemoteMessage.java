// Stand-in for Firebase (stubs/, see README): a delivered push message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The message's data: every extra but the ones that Firebase itself sets. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("collapse_key")) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        return data;
    }
}
