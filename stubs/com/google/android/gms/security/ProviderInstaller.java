// Stand-in for Google Play services (stubs/, see README): Play services would install its security
// provider into the process; there is none here, so this only makes the same availability check
// and fails the same way.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(context);
        if (code == ConnectionResult.SUCCESS) {
            return;
        }
        if (availability.isUserResolvableError(code)) {
            throw new GooglePlayServicesRepairableException(code, availability.getErrorString(code));
        }
        throw new GooglePlayServicesNotAvailableException(code);
    }
}
