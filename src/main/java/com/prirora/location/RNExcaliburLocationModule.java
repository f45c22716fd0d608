/*
 * Bridges Android location services to React Native JS: location permission, the system location
 * settings, fused location updates and cell tower data. Most JS calls hand their work to one
 * single-thread executor and answer through a JS callback or promise. The permission request and
 * the settings dialog both end outside this object, so their pending JS callbacks are held in
 * static fields: the permission result arrives through the static onRequestPermissionsResult, and
 * the dialog result through the activity event listener. Fused updates are delivered on a
 * dedicated HandlerThread and sent to JS as device events. registerUpdates answers E_PERMISSIONS
 * until the permission is granted, for example through requestAuthorization.
 */
package com.prirora.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quanolor.location.cell.CellInfoUtils;
import com.quanolor.location.cell.CellListener;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Excalibur location module
 */
public class RNExcaliburLocationModule extends ReactContextBaseJavaModule {
    /**
     * Log tag used by the mock-state transition logs in LocationUpdatesCallback.
     */
    private static final String TAG = "EX:LocationModule";
    private static final boolean DEBUG = false;
    private final ReactApplicationContext reactContext;

    /**
     * Settings intent request code
     */
    public static final int SETTINGS_REQ_CODE = 54321;

    /**
     * Error codes
     */
    public static final String E_SETTINGS_REJECTED = "error_settings_rejected";
    /**
     * Passed to the registerUpdates callback when Google Play services does not report SUCCESS.
     */
    public static final String E_PLAYSERVICES = "error_playservices";

    /**
     * Permissions intent request code
     */
    public static final int PERM_REQ_CODE = 12345;

    /**
     * Error codes
     */
    public static final String E_SETTINGS = "error_settings";
    /**
     * Passed to the registerUpdates callback when the location permission is not granted; it is
     * checked before Play services.
     */
    public static final String E_PERMISSIONS = "error_permissions";
    /**
     * Passed to the registerUpdates callback when the fused requestLocationUpdates task fails.
     */
    public static final String E_REGISTRATION = "error_registration";
    /**
     * Passed with the exception text to the unregisterUpdates callback when removing fused updates
     * fails.
     */
    public static final String E_UNREGISTRATION = "error_unregistration";
    public static final String E_PERMISSIONS_REJECTED = "error_permissions_rejected";

    /**
     * Cell info
     */
    private TelephonyManager telephonyManager;
    /**
     * Built over telephonyManager in the constructor, started by registerUpdates, stopped by
     * unregisterUpdates, and passed the cells array in getCellsInfo.
     */
    private CellListener cellListener;


    /**
     * Shared module state
     */
    private static Activity s_activity;
    /**
     * Static so that the settings-dialog result, which arrives through activityEventListener, can
     * answer the JS call that opened it. Only one can be pending. Each completion path sets it to
     * null, so each stored JS callback is invoked at most once, as React Native requires.
     */
    private static Callback s_checkSettingsCallback;
    /**
     * Set by requestAuthorization just before the permission dialog opens, and cleared by
     * onRequestPermissionsResult after either outcome.
     */
    static PermissionCallback s_grantPermissionsCallbacks;
    /**
     * Reassigned by every module construction; it holds the "never_ask_again" flag read by
     * authorizationStatus.
     */
    private static SharedPreferences s_moduleStorage;
    /**
     * Last mock state sent to JS, so "locationMock" is emitted only when the state changes and not
     * with every fix.
     */
    private static Boolean s_locationMock = false;

    /**
     * Connects the static permission-result handler to the JS callback of the pending
     * requestAuthorization call.
     */
    static interface PermissionCallback {
        void onGranted();
        void onDenied();
    }


    /**
     * Answer type of hasLocationEnabled; its methods are called on the executor thread, not on the
     * caller's thread.
     */
    private interface LocationEnabledCallback {
        void onEnabled();
        void onDisabled();
    }

    /**
     * The three outcomes of checkSettings: settings already fit the request, a system dialog can
     * fix them, or any other failure.
     */
    private interface SettingsResolutionCallback {
        void onSatisfied();
        void onResolutionRequired(ResolvableApiException rae);
        void onFailure();
    }

    /**
     * Location updates interval in milliseconds
     */
    private static final int LOCATION_UPDATES_INTERVAL = 5000;

    /**
     * Thread whose looper receives the fused location updates
     */
    private HandlerThread threadToHandleUpdates = null;

    /**
     * Callback handling all fused location updates
     */
    private LocationUpdatesCallback locationCallbacks = new LocationUpdatesCallback();

    /**
     * Executor for running the module methods
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Event names emitted to JS
     */
    public static final String EMITTER_EVENT_LOCATION_UPDATED = "locationUpdated";
    /**
     * Carries the boolean from LocationAvailability.isLocationAvailable.
     */
    public static final String EMITTER_EVENT_LOCATION_AVAILABILITY = "locationAvailability";
    /**
     * Carries a boolean, emitted only when the mock state held in s_locationMock changes, plus
     * once from each last-known-location emit.
     */
    public static final String EMITTER_EVENT_LOCATION_MOCK = "locationMock";

    /**
     * Location permission
     */
    static String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;



    /**
     * Adds the activity listener here so that settings-dialog results reach this module. It also
     * starts the update thread, because registerFusedUpdates needs that thread's looper.
     */
    public RNExcaliburLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(activityEventListener);
        threadToHandleUpdates = new HandlerThread("location-updates-thread");
        threadToHandleUpdates.start();

        // shared preferences
        s_moduleStorage = reactContext.getSharedPreferences("excalibur-location-module-storage", Context.MODE_PRIVATE);

        // init telephony manager
        telephonyManager = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);

        // init cell listener
        cellListener = new CellListener(telephonyManager);
    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////// General ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The name of module in JS
     * @return
     */
    @Override
    public String getName() {
        // Name under which JS finds this module.
        return "RNExcaliburLocation";
    }


    /**
     * Reports the authorization status from the permission and the location settings
     * @param callback
     */
    @ReactMethod
    private void authorizationStatus(final Callback callback) {
        // Without the permission, the answer is "denied" only when an earlier refusal stored
        // never_ask_again, and "notDetermined" otherwise. With the permission, the system location
        // toggle decides. Example: permission granted and location mode off gives "notDetermined".
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!hasPermissions()) {
                    // Written by onRequestPermissionsResult when, after a refusal, the platform no
                    // longer wants a rationale shown.
                    if (s_moduleStorage.getBoolean("never_ask_again", false)) {
                        callback.invoke("denied");
                    } else {
                        callback.invoke("notDetermined");
                    }
                } else {
                    hasLocationEnabled(new LocationEnabledCallback() {
                        @Override
                        public void onEnabled() {
                            callback.invoke("authorizedWhenInUse");
                        }

                        @Override
                        public void onDisabled() {
                            callback.invoke("notDetermined");
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks the location settings and asks the user to resolve them if needed.
     * @param callback
     */
    @ReactMethod
    final void checkAuthorizationSettings(final Callback callback) {
        // Stored before the task runs, so a second call made before the first finishes replaces
        // the first callback, and the first then gets no answer.
        s_checkSettingsCallback = callback;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                checkSettings(new SettingsResolutionCallback() {
                    @Override
                    public void onSatisfied() {
                        // The null check stops a second invocation when another path has already
                        // answered and cleared the stored callback.
                        if (s_checkSettingsCallback != null) {
                            s_checkSettingsCallback.invoke("authorizedWhenInUse");
                            s_checkSettingsCallback = null;
                        }
                    }

                    @Override
                    public void onResolutionRequired(ResolvableApiException resolvable) {
                        try {
                            // Opens the system dialog. Its result comes back to
                            // activityEventListener under SETTINGS_REQ_CODE, and that listener
                            // answers the stored callback.
                            resolvable.startResolutionForResult(getActivity(), SETTINGS_REQ_CODE);
                        } catch (IntentSender.SendIntentException sie) {
                            // If the dialog cannot be launched, the call answers "notDetermined"
                            // through the same path as a plain failure.
                            onFailure();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (s_checkSettingsCallback != null) {
                            s_checkSettingsCallback.invoke("notDetermined");
                            s_checkSettingsCallback = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * check if the user enable or disable location.
     * @param callback
     */
    private void checkSettings(final SettingsResolutionCallback callback) {
        // Uses the same request as the real updates, so "satisfied" means the settings allow
        // exactly those updates.
        final LocationSettingsRequest.Builder builder =  new LocationSettingsRequest.Builder();
        builder.addLocationRequest(createLocationRequest());
        final LocationSettingsRequest locationSettingsRequest = builder.build();
        final SettingsClient settingsClient = LocationServices.getSettingsClient(reactContext);
        final Task<LocationSettingsResponse> settingsTask = settingsClient.checkLocationSettings(locationSettingsRequest);
        // Registered without an executor, so the Tasks API runs this listener on the main thread.
        settingsTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult(ApiException.class) rethrows a failed task's ApiException so that
                    // its status code can choose the branch; if the task succeeded, the settings
                    // are satisfied.
                    task.getResult(ApiException.class);
                    callback.onSatisfied();

                } catch (ApiException ae) {
                    // RESOLUTION_REQUIRED can be resolved; any other status code fails. A failed
                    // cast leaves the caller's callback uninvoked.
                    switch (ae.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                final ResolvableApiException resolvable = (ResolvableApiException) ae;
                                callback.onResolutionRequired(resolvable);
                            } catch (ClassCastException cce) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                        default:
                            callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * High-accuracy request every 5000 ms. The fastest interval is 5000 / 2 = 2500 ms, so fixes
     * can arrive up to every 2.5 s.
     */
    private static LocationRequest createLocationRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(LOCATION_UPDATES_INTERVAL);
        request.setFastestInterval(LOCATION_UPDATES_INTERVAL / 2);
        return request;
    }

    /**
     * Sends through RCTDeviceEventEmitter; JS receives the value only if it subscribes to this
     * event name.
     */
    private void emitLocationAvailability(Boolean accurate) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EMITTER_EVENT_LOCATION_AVAILABILITY, accurate);
    }

    private void emitLocationMock(Boolean mock) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EMITTER_EVENT_LOCATION_MOCK, mock);
    }

    private void emitLocationUpdate(Location location) {
        // The payload is built by locationToMap.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EMITTER_EVENT_LOCATION_UPDATED, locationToMap(location));
    }

    /**
     * Get Activity
     * @return
     */
    final Activity getActivity() {
        // Refreshes s_activity on each call, so that the static permission handler sees the latest
        // activity. The value is null when no activity is current.
        s_activity =  reactContext.getCurrentActivity();
        return s_activity;
    }

    /**
     * Check if the user enable location settings
     * @param callback
     */
    @ReactMethod
    private void hasAccurateLocation(final Callback callback) {
        // Gives true only when the settings are already satisfied. Unlike
        // checkAuthorizationSettings, it never opens the resolution dialog, so a resolvable state
        // also gives false.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                checkSettings(new SettingsResolutionCallback() {
                    @Override
                    public void onSatisfied() {
                        callback.invoke(true);
                    }

                    @Override
                    public void onResolutionRequired(ResolvableApiException rae) {
                        callback.invoke(false);
                    }

                    @Override
                    public void onFailure() {
                        callback.invoke(false);
                    }
                });
            }
        });
    }

    /**
     * Check if the user grant permission
     * @param callback
     */
    @ReactMethod
    private void hasPermission(final Callback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Reports only the runtime permission, not the location settings.
                if (hasPermissions()) {
                    callback.invoke(true);
                } else {
                    callback.invoke(false);
                }
            }
        });
    }

    /**
     * Check permissions
     * @return
     */
    final boolean hasPermissions() {
        // Below Android 6.0 (API 23) permissions are granted at install time, so the check is
        // skipped there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(reactContext, locationPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Convert location to map
     * @param location
     * @return
     */
    private static WritableMap locationToMap(Location location) {
        // The timestamp is the fix time in epoch milliseconds, stored as a double because the
        // bridge map takes no long; "heading" comes from the bearing.
        WritableMap map = Arguments.createMap();
        map.putDouble("timestamp", location.getTime());
        map.putString("provider", location.getProvider());

        WritableMap coords = Arguments.createMap();
        coords.putDouble("latitude", location.getLatitude());
        coords.putDouble("longitude", location.getLongitude());
        coords.putDouble("altitude", location.getAltitude());
        coords.putDouble("accuracy", location.getAccuracy());
        coords.putDouble("heading", location.getBearing());
        coords.putDouble("speed", location.getSpeed());

        map.putMap("coords", coords);

        // isFromMockProvider exists from API 18; on older devices the "mocked" key is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            map.putBoolean("mocked", location.isFromMockProvider());
        }

        return map;
    }

    /**
     * Check if the OS has Google Play Services
     * @return
     */
    private boolean hasPlayServices() {
        // Any result other than SUCCESS counts as unavailable, including the codes that ask for a
        // Play services update.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(reactContext) == ConnectionResult.SUCCESS;
    }

    /**
     * Handles the result of the location permission request
     * @param requestCode
     * @param permissions
     * @param results
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only PERM_REQ_CODE is handled; for other codes the pending callback stays in place.
        switch (requestCode) {
            case PERM_REQ_CODE: {
                // Only the first result is read, because requestAuthorization asks for one
                // permission. An empty permissions array takes the denial path.
                if (permissions.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    if (s_grantPermissionsCallbacks != null) {
                        s_grantPermissionsCallbacks.onGranted();
                    }
                } else {
                    // s_activity is the activity from the last getActivity call; if it is null,
                    // the never-ask-again flag is not updated.
                    if (s_activity != null) {
                        // After a refusal, a false rationale answer means the platform will not
                        // show the dialog again. Storing that makes authorizationStatus report
                        // "denied".
                        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                s_activity,
                                locationPermission);
                        if (!shouldShowRequestPermissionRationale) {
                            // The user has denied location and selected don't ask again
                            s_moduleStorage.edit().putBoolean("never_ask_again", true).apply();
                        }
                    }
                    // The user just denied location permission.
                    if (s_grantPermissionsCallbacks != null) {
                        s_grantPermissionsCallbacks.onDenied();
                    }
                }
                // Cleared after either outcome so that a later result cannot reach a callback that
                // has already answered.
                s_grantPermissionsCallbacks = null;
                break;
            }
        }
    }

    /**
     * Navigate to app settings
     */
    @ReactMethod
    private void openAppSettings() {
        // Opens this package's app-details screen, where the user can grant a permission that the
        // dialog will no longer ask for.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        getActivity().startActivity(intent);
    }






    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////// Cell Info /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Registers to cell updates
     */
    private void registerCellUpdates() {
        // The guards make repeated register and unregister calls safe, since the listener is
        // started or stopped only when its state differs.
        if (cellListener == null) return;
        if (!cellListener.isListening()) {
            cellListener.startListening();
        }
    }

    /**
     * Unregisters from cell updates
     */
    private void unregisterCellUpdates() {
        if (cellListener == null) return;
        if (cellListener.isListening()) {
            cellListener.stopListening();
        }
    }


    /**
     * Google Location Services
     */

    @ReactMethod
    public void getCellLocationGoogle(int mcc, int mnc, int lac, int cid, Promise promise) {
        // Note the argument order handed on: cid, lac, mcc, mnc. The promise resolves with {ok:
        // true, latitude, longitude} and is rejected with the reported exception.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CellInfoUtils.requestLocation(
                        cid,
                        lac,
                        mcc,
                        mnc,
                        new CellInfoUtils.CellLocationListener() {
                            @Override
                            public void onLocation(Pair<Double, Double> locationPair) {
                                WritableMap reply = new WritableNativeMap();
                                reply.putBoolean("ok", true);
                                reply.putDouble("latitude", locationPair.first);
                                reply.putDouble("longitude", locationPair.second);
                                promise.resolve(reply);
                            }

                            @Override
                            public void onError(Exception error) {
                                promise.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * Cell info from the telephony manager
     */

    @ReactMethod
    @SuppressLint("MissingPermission")
    public void getCellsInfo(Promise promise) {
        // Unlike most methods here, this one runs directly on the bridge thread that calls it, not
        // on the executor.
        if (telephonyManager == null) {
            promise.reject("service_error", "telephony_manager_unavailable");
            return;
        }

        WritableMap reply = new WritableNativeMap();
        WritableMap meta = new WritableNativeMap();
        WritableNativeArray cells = new WritableNativeArray();

        // getPhoneCount exists from API 23. Only a count of exactly 2 sets "dualsim", so a count
        // of 1 or 3 gives false.
        boolean dualsim = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telephonyManager.getPhoneCount() == 2);
        meta.putBoolean("dualsim", dualsim);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getAllCellInfo exists from API 17. Any exception is swallowed so that the other
            // sources are still tried.
            try {
                CellInfoUtils.putCellInfos(telephonyManager.getAllCellInfo(), cells, "get-info");
            } catch (Exception e) {
                //does nothing
            }
        }

        try {
            // A second source, tagged "get-location", built from the operator string and the
            // legacy cell location.
            CellInfoUtils.putCellLocation(telephonyManager.getNetworkOperator(), telephonyManager.getCellLocation(), cells, "get-location");
        } catch (Exception e) {
            //does nothing
        }

        // The same array goes to the listener, so whatever it holds joins what the two reads above
        // added.
        cellListener.copyCellInfos(cells);

        // Resolves only if at least one source added a cell; "meta" is sent only on success. An
        // empty array rejects with "missing_cell_info".
        if (cells.size() > 0) {
            reply.putMap("meta", meta);
            reply.putArray("cells", cells);
            promise.resolve(reply);
        } else {
            promise.reject("missing_cell_info", "missing_cell_info");
        }
    }











    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Fused Location //////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Check if location is enabled in the system settings
     * @param callback
     */
    public void hasLocationEnabled(final LocationEnabledCallback callback) {
        // From KitKat the LOCATION_MODE setting decides; earlier versions use the
        // allowed-providers string.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The callback runs on executor, not on the caller's thread, so callers must not
                // expect a synchronous answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        final int locationMode =  Settings.Secure.getInt(reactContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                        // Every mode other than LOCATION_MODE_OFF, such as sensors-only or battery
                        // saving, counts as enabled.
                        if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                            callback.onEnabled();
                        } else {
                            callback.onDisabled();
                        }
                    } catch(Settings.SettingNotFoundException error) {
                        // A missing setting is treated as disabled.
                        callback.onDisabled();
                    }
                } else {
                    String locationProviders = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    // An empty or null provider list means no provider is allowed.
                    if (!TextUtils.isEmpty(locationProviders))  {
                        callback.onEnabled();
                    } else {
                        callback.onDisabled();
                    }
                }
            }
        });
    }

    /**
     * Register for location updates
     * @param callback
     */
    @ReactMethod
    public void registerUpdates(final Callback callback) {
        // Checks permission first, then Play services, and stops at the first failure. Successful
        // registration invokes no callback, so the JS callback hears only about failures.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (hasPermissions() == false) {
                    callback.invoke(E_PERMISSIONS);
                    return;
                }
                if (hasPlayServices() == false) {
                    callback.invoke(E_PLAYSERVICES);
                    return;
                }
                // Cell updates start right away, without waiting for the asynchronous fused
                // registration to report its result.
                registerFusedUpdates(callback);
                registerCellUpdates();
            }
        });
    }

    /**
     * Unregister from updates
     * @param callback
     */
    @ReactMethod
    public void unregisterUpdates(final Callback callback) {
        // Without the permission it returns at once, without stopping the cell listener or
        // invoking the callback. Success also invokes no callback.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (hasPermissions() == false) {
                    return;
                }
                unregisterCellUpdates();
                // Removal works by callback identity, so this must be the same locationCallbacks
                // instance that registerFusedUpdates passed in.
                LocationServices.getFusedLocationProviderClient(reactContext)
                        .removeLocationUpdates(locationCallbacks)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                callback.invoke(E_UNREGISTRATION, e.toString());
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                            }

                        });
            }
        });
    }

    /**
     * One instance serves both registration and removal. Its methods run on the looper of
     * threadToHandleUpdates, not on the main thread.
     */
    private class LocationUpdatesCallback extends LocationCallback {
        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            emitLocationAvailability(availability.isLocationAvailable());
        }

        @Override
        public void onLocationResult(LocationResult result) {
            // Only the most recent fix in a batch is emitted.
            final Location location = result.getLastLocation();
            if (location != null) {
                // Each fix re-checks the system location toggle through the executor; when
                // location is off, the fix is dropped and no event is sent.
                hasLocationEnabled(new LocationEnabledCallback() {
                    @Override
                    public void onEnabled() {
                        emitLocationUpdate(location);
                        // detect mock provider
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // Emits only on a change. Example: three mocked fixes and then a real
                            // one emit true once, on the first mocked fix, and then false once, on
                            // the real one.
                            if (location.isFromMockProvider() && !s_locationMock) {
                                Log.d(TAG, "locationUpdate: emit mock true");
                                emitLocationMock(true);
                                s_locationMock = true;
                            } else if (!location.isFromMockProvider() && s_locationMock) {
                                Log.d(TAG, "locationUpdate: emit mock false");
                                emitLocationMock(false);
                                s_locationMock = false;
                            }
                        } else {
                            // Before API 18 a mock cannot be detected, so any stored true state is
                            // reset to false.
                            if (s_locationMock) {
                                Log.d(TAG, "locationUpdate: emit mock false");
                                emitLocationMock(false);
                                s_locationMock = false;
                            }
                        }
                    }

                    @Override
                    public void onDisabled() {
                    }
                });

            }
        }
    }
    /**
     * Emits the last known location and registers for fused location updates
     * @param callback
     */
    @SuppressLint("MissingPermission")
    private void registerFusedUpdates(final Callback callback) {
        LocationServices.getFusedLocationProviderClient(reactContext)
            .getLastLocation()
            .addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last known fix is emitted only if it exists and is not mocked, or on any
                    // fix before API 18. Each such emit also sends "locationMock" false, even when
                    // the state was already false.
                    if (location != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !location.isFromMockProvider())) {
                        emitLocationUpdate(location);
                        emitLocationMock(false);
                        s_locationMock = false;
                    }
                }
            });
        LocationServices.getFusedLocationProviderClient(reactContext)
                .requestLocationUpdates(createLocationRequest(), locationCallbacks, threadToHandleUpdates.getLooper())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        // Only failure reaches JS; on success the callback stays uninvoked.
                        callback.invoke(E_REGISTRATION);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                    }
                });
    }

    /**
     * Ask users for permissions
     * @param callback
     */
    @ReactMethod
    private void requestAuthorization(final Callback callback) {
        // If the permission is already granted, it goes straight to the settings check. Otherwise
        // it needs a current activity, and with none it returns without invoking the callback.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (hasPermissions()) {
                    // checkAuthorizationSettings submits a new task, which runs after this one on
                    // the single executor thread.
                    checkAuthorizationSettings(callback);
                    return;
                }
                if (getActivity() == null) return;
                // Stored before requestPermissions is called, so the static result handler can
                // find it when the answer arrives.
                s_grantPermissionsCallbacks = new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // After a grant, the same JS callback gets the settings-check answer,
                        // "authorizedWhenInUse" or "notDetermined".
                        checkAuthorizationSettings(callback);
                    }

                    @Override
                    public void onDenied() {
                        callback.invoke("denied");
                    }
                };
                ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[] { locationPermission },
                    PERM_REQ_CODE);
            }
        });
    }




    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// Activity Events //////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            switch (requestCode) {
                case SETTINGS_REQ_CODE:
                    // RESULT_OK means the user accepted the change in the dialog, so no further
                    // check is made.
                    if (resultCode == Activity.RESULT_OK) {
                        if (s_checkSettingsCallback != null) {
                            s_checkSettingsCallback.invoke("authorizedWhenInUse");
                            s_checkSettingsCallback = null;
                        }
                    } else {
                        if (s_checkSettingsCallback != null) {
                            // Otherwise the actual toggle is read again, so the answer follows the
                            // setting as it now stands.
                            hasLocationEnabled(new LocationEnabledCallback() {
                                @Override
                                public void onEnabled() {
                                    s_checkSettingsCallback.invoke("authorizedWhenInUse");
                                    s_checkSettingsCallback = null;
                                }

                                @Override
                                public void onDisabled() {
                                    s_checkSettingsCallback.invoke("notDetermined");
                                    s_checkSettingsCallback = null;
                                }
                            });
                        }
                    }
                    break;
            }
        };
    };
}
