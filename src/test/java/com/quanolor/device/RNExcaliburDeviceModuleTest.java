/*
 * Tests the RNExcaliburDevice module through a ReactHost. It covers the constants and the methods
 * that read the locale, Play services, package flags, a secure setting, the window, the process
 * and the network. Methods whose answers can come later have their replies awaited.
 */
package com.quanolor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.quanolor.host.ReactHost;
import com.quanolor.host.ReactHost.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNExcaliburDeviceModuleTest {
    private final ReactHost host = new ReactHost();

    private Reply js(String method, Object... args) throws Exception {
        return host.call("RNExcaliburDevice", method, args);
    }


    @Test
    public void constantsDescribeTheDeviceAndTheApp() {
        // The constants are read straight from getConstants, not through a call.
        Map<String, Object> constants = ((ReactContextBaseJavaModule) host.modules.get("RNExcaliburDevice")).getConstants();
        assertEquals(Locale.getDefault().getLanguage(), constants.get("LANG"));
        assertEquals("Android", constants.get("SYSTEM_NAME"));
        assertEquals("1.0", constants.get("VERSION"));
        assertEquals(Build.VERSION.RELEASE, constants.get("SYSTEM_VERSION"));
        assertEquals(Build.MODEL, constants.get("MODEL"));
        assertEquals(Build.MODEL, constants.get("DEVICE_NAME"));
        assertEquals(Build.BRAND, constants.get("BRAND"));
        assertEquals("com.quanolor.excalibur", constants.get("PACKAGE_NAME"));
        String id = (String) constants.get("UNIQUE_ID");
        // UNIQUE_ID is 22 characters of letters, digits, underscore and hyphen, and a second
        // getConstants call gives the same id.
        assertTrue(id, id.matches("[A-Za-z0-9_-]{22}"));
        assertEquals(id, ((ReactContextBaseJavaModule) host.modules.get("RNExcaliburDevice")).getConstants().get("UNIQUE_ID"));
    }

    @Test
    public void getLanguageIsTheLocalesLanguage() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally for other tests.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals("fr", js("getLanguage").value);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void initializeChecksPlayServicesOnTheDevice() throws Exception {
        // With no Play services installed, initialize rejects with error_playservices and
        // SERVICE_MISSING. Version 1 answers the message update, and 20000000 resolves true.
        Reply missing = js("initialize").await();
        assertEquals("error_playservices", missing.code);
        assertEquals("SERVICE_MISSING", missing.message);
        host.installPlayServices(1);
        assertEquals("update", js("initialize").await().message);
        host.installPlayServices(20000000);
        assertEquals(true, js("initialize").await().value);
    }

    @Test
    public void isOnExternalStorageReadsTheAppsFlag() throws Exception {
        assertEquals(false, js("isOnExternalStorage").await().value);
        // Sets the external-storage flag on the app's stored package info in place, so the next
        // call sees it without a reinstall.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo("com.quanolor.excalibur")
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        assertEquals(true, js("isOnExternalStorage").await().value);
    }

    @Test
    public void isMockLocationOnReadsTheSecureSetting() throws Exception {
        // An unset setting reads false, as does 0; only 1 reads true.
        assertEquals(false, js("isMockLocationOn").await().value);
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        assertEquals(false, js("isMockLocationOn").await().value);
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        assertEquals(true, js("isMockLocationOn").await().value);
    }

    @Test
    public void displayCanSleepSwitchesKeepScreenOn() throws Exception {
        // Before any activity is resumed, the call answers the message activity not exists.
        assertEquals("activity not exists", js("displayCanSleep", false).message);
        Activity activity = host.resume();
        Reply noFlag = js("displayCanSleep", (Boolean) null);
        assertEquals("error_sleep", noFlag.code);
        assertEquals("sleep flag not defined", noFlag.message);

        // false means the display may not sleep, so FLAG_KEEP_SCREEN_ON is set; true clears it
        // again.
        assertEquals(true, js("displayCanSleep", false).value);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        assertEquals(true, js("displayCanSleep", true).value);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void restartReloadsThroughTheAppsReactInstanceManager() throws Exception {
        host.resume();
        // reloads starts at -1 and the first context creation makes it 0, so 1 means restart
        // reloaded the React instance once.
        js("restart");
        assertEquals(1, host.reloads);
    }

    /**
     * With a plain Application, the host builds its own instance manager. restart then reloads
     * nothing and destroys the activity instead.
     */
    @Test
    @Config(application = Application.class)
    public void restartRecreatesTheActivityInAnAppThatIsNotReactApplication() throws Exception {
        Activity activity = host.resume();
        js("restart");
        assertEquals(0, host.reloads);
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void exitAppKillsThisProcess() throws Exception {
        js("exitApp");
        // ShadowProcess records the kill of this pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void getWifiIpAnswersTheAddressOfTheInterfaceGetpropNames() throws Exception {
        // Runs getprop on the machine that runs the test to learn the wifi interface name. The
        // answered address must then be IPv4 and belong to that interface.
        java.lang.Process getprop = new ProcessBuilder("/system/bin/getprop", "wifi.interface").start();
        String name = new BufferedReader(new InputStreamReader(getprop.getInputStream())).readLine();
        InetAddress address = InetAddress.getByName((String) js("getWifiIp").await().value);
        assertTrue(address instanceof Inet4Address);
        assertEquals(name, NetworkInterface.getByInetAddress(address).getName());
    }

    @Test
    public void rootDetectionNamesTheFirstCheckThatHits() throws Exception {
        // These machines carry su on the PATH: with no root app installed, the su check is the first hit.
        Reply device = js("rootDetection").await();
        assertEquals("rooted", device.code);
        assertEquals("checkForSuBinary", device.message);
        // Installing a root-management package makes that check the first hit, ahead of the su
        // check.
        shadowOf(host.app.getPackageManager()).installPackage(packageInfo("com.topjohnwu.magisk"));
        Reply managed = js("rootDetection").await();
        assertEquals("rooted", managed.code);
        assertEquals("detectRootManagementApps", managed.message);
    }

    /**
     * Builds a PackageInfo carrying only the package name.
     */
    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}
