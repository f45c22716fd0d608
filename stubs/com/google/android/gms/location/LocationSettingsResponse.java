// Stand-in for Google Play services (stubs/, see README): the answer when the settings suffice.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
