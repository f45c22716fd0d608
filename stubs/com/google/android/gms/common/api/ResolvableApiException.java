// Stand-in for Google Play services (stubs/, see README): an error that a screen the user sees can
// resolve; its resolution starts that screen for result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(int statusCode, String message, Intent resolution) {
        super(statusCode, message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Play services sends a PendingIntent for the result; this starts the intent directly.
        activity.startActivityForResult(resolution, requestCode);
    }
}
