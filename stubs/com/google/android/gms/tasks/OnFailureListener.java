// Stand-in for Google Play services (stubs/, see README).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
