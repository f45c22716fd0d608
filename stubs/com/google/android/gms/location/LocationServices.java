// Stand-in for Google Play services (stubs/, see README).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
