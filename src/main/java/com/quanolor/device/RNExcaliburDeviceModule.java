/*
 * Gives JavaScript device facts and integrity checks: constants built when the bridge asks for
 * them, Play Services security-provider setup, root and mock-location checks, install-location and
 * Wi-Fi address lookups, keep-screen-on control, reload and exit. Calls that may block are queued
 * on one single-thread executor, so they run in submission order, while window and reload work is
 * posted to the UI thread. Reload looks for a ReactInstanceManager through the static holder, then
 * through the current activity's application, and falls back to recreating the activity. Outcomes
 * go back through the caller's promise, rejected with the error-code constants.
 */
package com.quanolor.device;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.iid.FirebaseInstanceId;
import com.scottyab.rootbeer.RootBeer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unused")
public class RNExcaliburDeviceModule extends ReactContextBaseJavaModule
{
    private static final boolean D = false;
    public static final String TAG = "EX:DeviceModule";

    /**
     * Codes passed as the first argument to promise.reject so JavaScript can tell failure kinds
     * apart; the second argument carries the detail.
     */
    public static final String E_WIFI = "error_wifi";
    public static final String E_INSECURE = "insecure";
    public static final String E_OPENSSL = "error_openssl";
    public static final String E_PLAYSERVICES = "error_playservices";
    public static final String E_SLEEP = "error_sleep";

    private final ReactApplicationContext reactContext;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * loadBundle clears this before a reload, removing it from the context and resetting it to
     * null together.
     */
    private LifecycleEventListener mLifecycleEventListener = null;

    /**
     * Static, so one holder is shared by all instances of this module; while it is null,
     * resolveInstanceManager falls back to the activity's application.
     */
    private static ReactInstanceHolder mReactInstanceHolder;

    public interface ReactInstanceHolder {
        ReactInstanceManager getInstanceManager();
    }

    public RNExcaliburDeviceModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() { return "RNExcaliburDevice"; }

    /**
     * The bridge reads these once, so later changes such as a new default locale are not reflected
     * here, whereas getLanguage reads the locale fresh. MODEL and DEVICE_NAME both hold
     * Build.MODEL.
     */
    @Override
    public Map<String, Object> getConstants()
    {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("LANG", getLang());
        map.put("SYSTEM_NAME", getSystemName());
        map.put("VERSION", getVersion());
        map.put("SYSTEM_VERSION", getSystemVersion());
        map.put("UNIQUE_ID", getUniqueID());
        map.put("DEVICE_NAME", getDeviceName());
        map.put("MODEL", getDeviceName());
        map.put("BRAND", getDeviceBrand());
        map.put("PACKAGE_NAME", getPackageName());

        return map;
    }

    static ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceHolder == null) {
            return null;
        }
        return mReactInstanceHolder.getInstanceManager();
    }

    private void clearLifecycleEventListener() {
        if (mLifecycleEventListener != null) {
            getReactApplicationContext().removeLifecycleEventListener(mLifecycleEventListener);
            mLifecycleEventListener = null;
        }
    }

    /**
     * The listener is cleared first. recreateReactContextInBackground is posted to the main looper
     * because the manager requires the UI thread; an exception there, or while resolving the
     * manager, falls back to recreating the activity, while a null manager ends the reload with
     * nothing done.
     */
    private void loadBundle() {
        clearLifecycleEventListener();
        try {
            final ReactInstanceManager instanceManager = resolveInstanceManager();
            if (instanceManager == null) {
                return;
            }

            final Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    try {
                        instanceManager.recreateReactContextInBackground();
                    } catch (Exception e) {
                        loadBundleLegacy();
                    }
                }
            });
        } catch (Exception e) {
            loadBundleLegacy();
        }
    }

    // Falls back to recreating the current activity
    private void loadBundleLegacy() {
        final Activity currentActivity = getCurrentActivity();

        // Without a current activity nothing is reloaded and no error is reported.
        if (currentActivity == null) {
            return;
        }

        // Activity.recreate must run on the UI thread, so the call is posted there.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentActivity.recreate();
            }
        });
    }

    /**
     * Tries the static holder first, then the current activity's application, and returns null
     * when there is no activity. The cast throws ClassCastException if the application does not
     * implement ReactApplication, and loadBundle's catch turns that into the activity fallback.
     */
    private ReactInstanceManager resolveInstanceManager() {
        ReactInstanceManager instanceManager =
                getReactInstanceManager();
        if (instanceManager != null) {
            return instanceManager;
        }

        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            return null;
        }

        return ((ReactApplication) currentActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /**
     * installIfNeeded blocks while it installs the security provider, so the whole check runs on
     * the executor. Only a SUCCESS availability code reaches the installer; a repairable installer
     * failure rejects with "update", an unavailable one with "fatal".
     */
    @ReactMethod
    private void initialize(final Promise promise) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                int resultCode = apiAvailability.isGooglePlayServicesAvailable(reactContext);
                if (resultCode == ConnectionResult.SUCCESS) {
                    try {
                        ProviderInstaller.installIfNeeded(reactContext.getApplicationContext());
                        promise.resolve(true);
                    } catch (GooglePlayServicesRepairableException ex) {
                        promise.reject(E_PLAYSERVICES, "update");
                    } catch (GooglePlayServicesNotAvailableException ex) {
                        promise.reject(E_PLAYSERVICES, "fatal");
                    }
                    return;
                }

                // Checked before isUserResolvableError, which also accepts this code, so an
                // outdated Play Services yields "update" rather than the getErrorString text.
                if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    promise.reject(E_PLAYSERVICES, "update");
                    return;
                }

                // For result codes that isUserResolvableError accepts, the reject message comes from
                // getErrorString(resultCode).
                // Every other code falls through to "fatal".
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    promise.reject(E_PLAYSERVICES, apiAvailability.getErrorString(resultCode));
                    return;
                }

                promise.reject(E_PLAYSERVICES, "fatal");
            }
        });
    }

    /**
     * The default locale's language code, for example "en" for an English-US locale.
     */
    private String getLang() { return Locale.getDefault().getLanguage(); }

    private String getSystemName() {
        return "Android";
    }

    /**
     * Falls back to "0" when the package lookup fails; versionName itself is null if the manifest
     * declares none.
     */
    private String getVersion() {
        String versionName = "0";
        try {
            PackageInfo pInfo = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        return versionName;
    }

    private String getPackageName() {
        return reactContext.getPackageName();
    }

    private String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getUniqueID() {
        return FirebaseInstanceId.getInstance().getId();
    }

    private String getDeviceName() { return Build.MODEL; }

    private String getDeviceBrand() { return Build.BRAND; }

    /**
     * True only when the process starts and exits with status 0; a missing binary, an interruption
     * or any other exception counts as false. exec(String) splits on whitespace, so
     * "/system/xbin/which su" runs which with the argument su.
     */
    private static boolean canExecuteCommand(final String command) {
        boolean executedSuccessfully;

        try {
            Process proc = Runtime.getRuntime().exec(command);
            int ext = proc.waitFor();
            executedSuccessfully = ext == 0;
        } catch (Exception ignored) {
            executedSuccessfully = false;
        }

        return executedSuccessfully;
    }

    /**
     * True as soon as any listed path exists; this list matches the one in isSuperuserPresent.
     */
    private static boolean checkRootMethod1() {
        final String[] paths = { "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su" };

        for (String path: paths) {
            if (new File(path).exists()) return true;
        }

        return false;
    }

    /**
     * The array form passes "su" as one argument without a shell. which prints a path when it
     * finds su, so any output line counts as found; no output or any throwable, such as a missing
     * which binary, counts as not found. The process is destroyed on every path.
     */
    private static boolean checkRootMethod2() {
        final String[] paths = { "/system/xbin/which", "su" };

        Process process = null;

        try {
            process = Runtime.getRuntime().exec(paths);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = in.readLine();
            if (line != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    private boolean isSuperuserPresent() {
        final String[] paths = { "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su" };

        for (String path: paths) {
            if (new File(path).exists()) return true;
        }

        return false;
    }

    /**
     * From API 23 up it uses checkRootMethod1 and checkRootMethod2; below that, isSuperuserPresent
     * and canExecuteCommand, which check the same paths and the same which command but judge the
     * command by exit status instead of output.
     */
    private boolean isJailBroken() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkRootMethod1() || checkRootMethod2()) {
                return true;
            }
        } else {
            if (isSuperuserPresent() || canExecuteCommand("/system/xbin/which su")) {
                return true;
            }
        }

        return false;
    }

    /**
     * FLAG_EXTERNAL_STORAGE is set when the app is installed on external storage; masking and
     * comparing tests that single bit. A failed package lookup resolves false rather than
     * rejecting.
     */
    @ReactMethod
    private void isOnExternalStorage(final Promise promise) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = reactContext.getPackageManager();

                try {
                    PackageInfo pi = pm.getPackageInfo(reactContext.getPackageName(), 0);
                    promise.resolve((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
                    return;
                } catch (PackageManager.NameNotFoundException ex) {

                }
                promise.resolve(false);
            }
        });
    }

    @ReactMethod
    private void isMockLocationOn(final Promise promise) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Compares the mock-location secure setting against "0"; an absent setting is off.
                String mockLocation = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                // Any value other than "0", such as "1", resolves true.
                if (mockLocation == null || mockLocation.equals("0"))
                    promise.resolve(false);
                else
                    promise.resolve(true);
            }
        });
    }

    /**
     * A true flag clears FLAG_KEEP_SCREEN_ON so the display may sleep; false adds it to keep the
     * screen on. The window change runs on the UI thread and the promise resolves only after it.
     */
    @ReactMethod
    private void displayCanSleep(final Boolean flag, final Promise promise) {
        final Activity activity = getCurrentActivity();

        if (activity == null || flag == null) {
            // The activity check wins when both are missing, so a null activity with a null flag
            // gives "activity not exists".
            promise.reject(E_SLEEP, activity == null ? "activity not exists" : "sleep flag not defined");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                promise.resolve(true);
            }
        });
    }

    /**
     * Runs the getprop binary and keeps the last output line, with stderr merged in; no output
     * returns "", and an IOException returns whatever was read so far. Example: a single output
     * line wlan0 returns "wlan0".
     */
    static String getprop(String propName) {
        String line = "";
        BufferedReader input = null;

        try {
            Process p = new ProcessBuilder("/system/bin/getprop", propName).redirectErrorStream(true).start();
            input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String tmp = "";
            while ((tmp = input.readLine()) != null) {
                line = tmp;
            }
            p.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
            return line;
        }
        return line;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection; any failure in
     * lookup or invocation returns null.
     */
    public static String getSystemProperty(String propName) {
        String value = null;
        try {
            value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, propName).toString();
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Returns nothing to JavaScript; the reload itself is posted to the UI thread.
     */
    @ReactMethod
    public void restart() {
        loadBundle();
    }

    /**
     * Kills this app's own process at once, so nothing is returned and no lifecycle callbacks run.
     */
    @ReactMethod
    public void exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @ReactMethod
    public void getLanguage(final Promise promise) {
        promise.resolve(getLang());
    }

    @ReactMethod
    public void getWifiIp(final Promise promise) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String wlanInterface = getprop("wifi.interface");

                NetworkInterface ifaceObj = null;

                try {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

                    while (en.hasMoreElements()) {
                        NetworkInterface iface = en.nextElement();
                        if (iface.isVirtual() || iface.isLoopback() || iface.isPointToPoint()) continue;

                        String name = iface.getName();

                        // Exact, case-sensitive match; the first matching interface wins.
                        if (name.equals(wlanInterface)) {
                            ifaceObj = iface;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    promise.reject(E_WIFI, "socket I/O error");
                    return;
                }

                if (ifaceObj == null) {
                    promise.reject(E_WIFI, "no wifi interface found");
                    return;
                }

                List<InterfaceAddress> addrs = ifaceObj.getInterfaceAddresses();

                InterfaceAddress addr = null;

                // IPv6 addresses are skipped; the first IPv4 address in list order is used.
                for (InterfaceAddress a : addrs) {
                    if (a.getAddress() instanceof Inet4Address) {
                        addr = a;
                        break;
                    }
                }

                if (addr == null) {
                    promise.reject(E_WIFI, "no address for wifi found");
                    return;
                } else {
                    String ipAddress = addr.getAddress().getHostAddress();

                    Log.d(TAG, "WIFI: name=" + ifaceObj.getName() + " address=" + ipAddress);

                    promise.resolve(ipAddress);
                }
            }
        });
    }

    /**
     * Runs the RootBeer checks in a fixed order and rejects with code "rooted" at the first that
     * fires, its name as the message, so later checks are skipped. Resolves true only when every
     * check returns false.
     */
    @ReactMethod
    public void rootDetection(final Promise promise) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                RootBeer rootBeer = new RootBeer(reactContext);

                if (rootBeer.detectRootManagementApps()) {
                    promise.reject("rooted", "detectRootManagementApps");
                    return;
                }
                if (rootBeer.detectPotentiallyDangerousApps()) {
                    promise.reject("rooted", "detectPotentiallyDangerousAppss");
                    return;
                }
                if (rootBeer.detectRootCloakingApps()) {
                    promise.reject("rooted", "detectRootCloakingApps");
                    return;
                }
                if (rootBeer.detectTestKeys()) {
                    promise.reject("rooted", "detectTestKeys");
                    return;
                }
                if (rootBeer.checkForDangerousProps()) {
                    promise.reject("rooted", "checkForDangerousProps");
                    return;
                }
                if (rootBeer.checkForBusyBoxBinary()) {
                    promise.reject("rooted", "checkForBusyBoxBinary");
                    return;
                }
                if (rootBeer.checkForSuBinary()) {
                    promise.reject("rooted", "checkForSuBinary");
                    return;
                }
                if (rootBeer.checkSuExists()) {
                    promise.reject("rooted", "checkSuExists");
                    return;
                }
                if (rootBeer.checkForRWPaths()) {
                    promise.reject("rooted", "checkForRWPaths");
                    return;
                }
                if (rootBeer.checkForRootNative()) {
                    promise.reject("rooted", "checkForRootNative");
                    return;
                }
                if (rootBeer.checkForMagiskBinary()) {
                    promise.reject("rooted", "checkForMagiskBinary");
                    return;
                }

                promise.resolve(true);
                return;
            }
        });
    }
}
