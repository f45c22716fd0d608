// Stand-in for Firebase (stubs/, see README).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
