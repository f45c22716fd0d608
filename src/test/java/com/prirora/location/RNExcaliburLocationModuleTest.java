/*
 * Tests the RNExcaliburLocation module through a ReactHost on a Robolectric device. Each test sets
 * permission, provider state, fixes and cells on the shadow location and telephony managers, then
 * reads each method's Reply or the events it emits. Each test gets a fresh host, so stored denials
 * and registered listeners start over. Some answers arrive after the call returns: forwarded
 * permission or activity results, location updates, cell listener changes and the cell lookup
 * server's reply. Those are waited for with host.idle, ReactHost.await, polling or Reply.await.
 */
package com.prirora.location;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.facebook.react.bridge.ReadableMap;
import com.quanolor.host.ReactHost;
import com.quanolor.host.ReactHost.Reply;
import com.quanolor.location.cell.CellInfoUtils;

import cellservice.CellLocationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNExcaliburLocationModuleTest {
    /**
     * The host's constructor builds the React context over the Robolectric application, so the two
     * fields below reach the system services of that same application.
     */
    private final ReactHost host = new ReactHost();
    /**
     * Shadows of the application's location and telephony services; the tests change device state
     * only through these and the permission shadow.
     */
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    private final ShadowTelephonyManager telephony =
            shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));

    private Reply js(String method, Object... args) throws Exception {
        return host.call("RNExcaliburLocation", method, args);
    }

    /**
     * Switches only ACCESS_FINE_LOCATION, the one permission these tests grant or deny.
     */
    private void permission(boolean granted) {
        if (granted) shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION);
        else shadowOf(host.app).denyPermissions(ACCESS_FINE_LOCATION);
    }

    private void locationOn(boolean on) {
        locationManager.setLocationEnabled(on);
    }

    /**
     * Counts the fixes made by location() in this test. The first fix has time 1700000000000 +
     * 10000 and elapsed realtime 10 s; the second has 1700000020000 and 20 s.
     */
    private int fixes = 0;

    /** A GPS fix, each one 10 s after the one before (the device drops fixes within the interval). */
    private Location location(double latitude, double longitude, boolean mock) {
        fixes++;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(35);
        location.setAccuracy(4);
        location.setBearing(90);
        location.setSpeed(2);
        location.setTime(1700000000000L + fixes * 10000L);
        // Fix n is at n × 10^10 ns, that is n × 10 s, in step with the wall-clock time above.
        location.setElapsedRealtimeNanos(fixes * 10000000000L);
        location.setMock(mock);
        return location;
    }

    /**
     * Status needs both the permission and location turned on. With either one missing it reads
     * notDetermined, not denied.
     */
    @Test
    public void authorizationStatusFollowsPermissionAndLocationSetting() throws Exception {
        locationOn(true);
        assertEquals("notDetermined", js("authorizationStatus").value);
        permission(true);
        assertEquals("authorizedWhenInUse", js("authorizationStatus").value);
        locationOn(false);
        assertEquals("notDetermined", js("authorizationStatus").value);
    }

    @Test
    public void requestAuthorizationAsksTheActivityAndAnswersFromTheForwardedResult() throws Exception {
        locationOn(true);
        // No activity has been resumed yet, so the method gives no answer at all: the reply's
        // count stays 0.
        assertEquals(0, js("requestAuthorization").count);

        Activity activity = host.resume();
        Reply denied = js("requestAuthorization");
        // The module must ask the resumed activity for fine location alone, under its
        // PERM_REQ_CODE.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RNExcaliburLocationModule.PERM_REQ_CODE, request.requestCode);
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Denied while the system would still ask again: not stored as "denied".
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        // The result reaches the module only through the package's static handlePermissionsResult,
        // the way an activity forwarding its permission results would pass it on.
        RNExcaliburLocationPackage.handlePermissionsResult(12345, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", denied.value);
        assertEquals("notDetermined", js("authorizationStatus").value);

        Reply granted = js("requestAuthorization");
        permission(true);
        RNExcaliburLocationPackage.handlePermissionsResult(12345, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant's answer comes from queued work, so the host idles before the reply is read.
        host.idle();
        assertEquals("authorizedWhenInUse", granted.value);

        // Permission held: straight to the settings check, no new request.
        shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("authorizedWhenInUse", js("requestAuthorization").value);
    }

    @Test
    public void denialWithoutRationaleIsStoredAsDenied() throws Exception {
        host.resume();
        Reply denied = js("requestAuthorization");
        // An empty result counts as a denial. With no rationale flag set it is stored, so the
        // later status check answers denied too.
        RNExcaliburLocationPackage.handlePermissionsResult(12345, new String[0], new int[0]);
        assertEquals("denied", denied.value);
        assertEquals("denied", js("authorizationStatus").value);
    }

    @Test
    public void checkAuthorizationSettingsResolvesThroughTheSettingsScreen() throws Exception {
        Activity activity = host.resume();
        locationOn(true);
        // With location on, the check answers at once.
        assertEquals("authorizedWhenInUse", js("checkAuthorizationSettings").value);

        locationOn(false);
        // With location off, the module starts the location source settings screen for a result
        // and waits, so the reply stays empty until that result comes back.
        Reply accepted = js("checkAuthorizationSettings");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(RNExcaliburLocationModule.SETTINGS_REQ_CODE, started.requestCode);
        assertEquals(0, accepted.count);
        // The OK result is delivered twice. Count tallies every answer, so 1 shows the module
        // answered only once. The answer is authorizedWhenInUse even though location is still off
        // in the shadow.
        host.context.onActivityResult(activity, 54321, Activity.RESULT_OK, null);
        host.context.onActivityResult(activity, 54321, Activity.RESULT_OK, null);
        assertEquals("authorizedWhenInUse", accepted.value);
        assertEquals(1, accepted.count);

        Reply cancelled = js("checkAuthorizationSettings");
        // A cancelled result answers notDetermined, but only after the queued work has run.
        host.context.onActivityResult(activity, 54321, Activity.RESULT_CANCELED, null);
        host.idle();
        assertEquals("notDetermined", cancelled.value);

        // On a device without GPS no resolution is offered, and both checks still answer.
        locationManager.removeProvider(LocationManager.GPS_PROVIDER);
        assertEquals("notDetermined", js("checkAuthorizationSettings").value);
        assertEquals(false, js("hasAccurateLocation").value);
    }

    @Test
    public void hasAccurateLocationAndHasPermission() throws Exception {
        locationOn(true);
        // With no permission granted, hasAccurateLocation still follows the location setting;
        // hasPermission follows only the permission, even with location off.
        assertEquals(true, js("hasAccurateLocation").value);
        locationOn(false);
        assertEquals(false, js("hasAccurateLocation").value);
        assertEquals(false, js("hasPermission").value);
        permission(true);
        assertEquals(true, js("hasPermission").value);
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() throws Exception {
        Activity activity = host.resume();
        js("openAppSettings");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The details screen is for the app's own package, given as a package: URI.
        assertEquals("package:com.quanolor.excalibur", intent.getDataString());
    }

    @Test
    public void registerUpdatesEmitsTheDevicesLocations() throws Exception {
        locationOn(true);
        // The permission is checked before Play services, so a missing permission is reported even
        // though Play services is also absent.
        assertEquals("error_permissions", js("registerUpdates").value);
        permission(true);
        assertEquals("error_playservices", js("registerUpdates").value);
        // Installs Play services at version 20000000, which the device module's initialize also
        // accepts.
        host.installPlayServices(20000000);

        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.85, 2.35, false));
        // registerUpdates gives no answer (count 0). With a last known fix set, it at once emits
        // that fix as locationUpdated and its mock flag, false, as locationMock.
        Reply registered = js("registerUpdates");
        assertEquals(0, registered.count);
        assertEquals(Arrays.asList("locationUpdated", "locationMock"), names());
        assertEquals(false, host.events("locationMock").get(0));

        locationManager.simulateLocation(location(52.52, 13.40, true));
        // Updates arrive on their own, so the test polls until the second event of each kind is
        // there instead of idling once.
        ReactHost.await(() -> host.events("locationUpdated").size() == 2 && host.events("locationMock").size() == 2);
        Map<String, Object> update = ((ReadableMap) host.events("locationUpdated").get(1)).toHashMap();
        assertEquals(LocationManager.GPS_PROVIDER, update.get("provider"));
        // This is the second fix made in this test: 1700000000000 + 2 × 10000 = 1700000020000,
        // sent as a double.
        assertEquals(1700000020000.0, update.get("timestamp"));
        assertEquals(true, update.get("mocked"));
        Map<?, ?> coords = (Map<?, ?>) update.get("coords");
        assertEquals(52.52, coords.get("latitude"));
        assertEquals(13.40, coords.get("longitude"));
        assertEquals(35.0, coords.get("altitude"));
        // Accuracy, bearing (sent as heading) and speed pass through float, so they are compared
        // with a tolerance.
        assertEquals(4.0, (Double) coords.get("accuracy"), 0.001);
        assertEquals(90.0, (Double) coords.get("heading"), 0.001);
        assertEquals(2.0, (Double) coords.get("speed"), 0.001);
        assertEquals(true, host.events("locationMock").get(1));

        // The mock flag is sent only when it flips.
        locationManager.simulateLocation(location(52.53, 13.41, true));
        locationManager.simulateLocation(location(52.54, 13.42, false));
        // The two extra fixes give four updates in all but only three mock events: the second true
        // in a row sends nothing, and the flip back to false sends one.
        ReactHost.await(() -> host.events("locationUpdated").size() == 4 && host.events("locationMock").size() == 3);
        assertEquals(Arrays.asList(false, true, false), host.events("locationMock"));

        // Turning the GPS provider off while registered emits one locationAvailability event with
        // false.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ReactHost.await(() -> host.events("locationAvailability").size() == 1);
        assertEquals(Arrays.asList(false), host.events("locationAvailability"));

        js("unregisterUpdates");
        // Events are counted after unregistering. Re-enabling the provider and a new fix must add
        // none; the sleep and idle give any late delivery time to show up.
        int count = host.events.size();
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.simulateLocation(location(1, 2, false));
        Thread.sleep(200);
        host.idle();
        assertEquals(count, host.events.size());
    }

    /**
     * Waits for at least two events, then lists every event name in arrival order, so any extra
     * event would also fail the comparison.
     */
    private List<Object> names() {
        ReactHost.await(() -> host.events.size() >= 2);
        List<Object> names = new ArrayList<>();
        for (Object[] event : host.events) names.add(event[0]);
        return names;
    }

    /**
     * Returns the answer's cells array as plain lists and maps, to compare with cell().
     */
    private List<Object> cells(Reply reply) {
        Map<String, Object> answer = ((ReadableMap) reply.value).toHashMap();
        return (List<Object>) answer.get("cells");
    }

    /**
     * Builds one expected cell, always registered. The tag tells which source it came from:
     * get-info cells match the cell list, get-location the current cell location, and
     * listener-info and listener-location appear only after registerUpdates.
     */
    private static Map<String, Object> cell(String type, int cid, int lac, int mcc, int mnc, String tag) {
        return Map.of("type", type, "registered", true, "cid", cid, "lac", lac, "mcc", mcc, "mnc", mnc, "tag", tag);
    }

    @Test
    public void getCellsInfoGathersTheDevicesCells() throws Exception {
        permission(true);
        Reply none = js("getCellsInfo");
        // With the permission granted but no cells set, the reply rejects with code
        // missing_cell_info.
        assertEquals("missing_cell_info", none.code);

        // Of this CDMA identity's numbers 7, 8 and 9, the expected entry reads 9 as cid, 7 as lac
        // and 8 as mnc, with mcc 0.
        CellInfoCdma cdma = new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING, true, 0,
                new CellIdentityCdma(7, 8, 9, 0, 0, null, null), new CellSignalStrengthCdma());
        List<CellInfo> infos = Arrays.asList(
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                        .setCid(1).setLac(2).setMcc("208").setMnc("01").build()).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setCi(3).setTac(4).setMcc("262").setMnc("02").build()).build(),
                cdma,
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
                        .setCid(5).setLac(6).setMcc("310").setMnc("260").build()).build(),
                // An unavailable cid: dropped.
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                        .setCid(Integer.MAX_VALUE).setLac(2).setMcc("208").setMnc("01").build()).build());
        telephony.setAllCellInfo(infos);
        // The current cell location adds a fifth entry, tagged get-location. Its cid and lac come
        // from here; its mcc and mnc come from the operator string, with 20801 split as 208 and 1.
        GsmCellLocation gsmLocation = new GsmCellLocation();
        gsmLocation.setLacAndCid(2040, 70123);
        telephony.setCellLocation(gsmLocation);
        telephony.setNetworkOperator("20801");
        // Two phone slots make meta.dualsim true.
        telephony.setPhoneCount(2);

        Reply reply = js("getCellsInfo");
        assertEquals(true, ((Map<?, ?>) ((ReadableMap) reply.value).toHashMap().get("meta")).get("dualsim"));
        // The order follows the cell list, then the get-location entry. MCC and MNC strings become
        // numbers, so 01 is 1.
        assertEquals(Arrays.asList(
                cell("gsm", 1, 2, 208, 1, "get-info"),
                cell("lte", 3, 4, 262, 2, "get-info"),
                cell("cdma", 9, 7, 0, 8, "get-info"),
                cell("wcdma", 5, 6, 310, 260, "get-info"),
                cell("gsm", 70123, 2040, 208, 1, "get-location")), cells(reply));
    }

    /** Asks getCellsInfo until the listener's cells with that tag are among the answer. */
    private List<Object> cellsWith(String tag) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, until the answer's text holds the tag. It
        // then asks once more and returns that answer whether or not the tag came.
        for (int i = 0; i < 500 && !String.valueOf(cells(js("getCellsInfo"))).contains(tag); i++) Thread.sleep(10);
        return cells(js("getCellsInfo"));
    }

    @Test
    public void getCellsInfoAddsTheListenersCellsOnceUpdatesAreRegistered() throws Exception {
        permission(true);
        locationOn(true);
        host.installPlayServices(20000000);
        // Operator 26202 gives the get-location and listener-location entries mcc 262 and mnc 2.
        telephony.setNetworkOperator("26202");
        // Updates are registered before the cells are set, so the listener-info entry can only
        // come from the listener hearing the change.
        js("registerUpdates");
        telephony.setAllCellInfo(Arrays.asList(CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setCid(1).setLac(2).setMcc("208").setMnc("01").build()).build()));
        assertEquals(Arrays.asList(cell("gsm", 1, 2, 208, 1, "get-info"), cell("gsm", 1, 2, 208, 1, "listener-info")),
                cellsWith("listener-info"));

        // Once the listener hears a cell location change, the answer holds a listener-location
        // entry and no listener-info entry.
        GsmCellLocation gsmLocation = new GsmCellLocation();
        gsmLocation.setLacAndCid(1234, 31337);
        telephony.setCellLocation(gsmLocation);
        assertEquals(Arrays.asList(cell("gsm", 1, 2, 208, 1, "get-info"), cell("gsm", 31337, 1234, 262, 2, "get-location"),
                cell("gsm", 31337, 1234, 262, 2, "listener-location")), cellsWith("listener-location"));

        // Unregistered, the listener keeps its last cells and hears no more.
        js("unregisterUpdates");
        // The cell list is cleared and the cell location moves to lac 5, cid 6. The get-info entry
        // disappears and get-location follows, while the listener entry keeps 31337 and 1234.
        telephony.setAllCellInfo(null);
        gsmLocation.setLacAndCid(5, 6);
        telephony.setCellLocation(gsmLocation);
        Thread.sleep(200);
        assertEquals(Arrays.asList(cell("gsm", 6, 5, 262, 2, "get-location"), cell("gsm", 31337, 1234, 262, 2, "listener-location")),
                cells(js("getCellsInfo")));
    }

    @Test
    public void getCellLocationGoogleAsksTheCellLocationService() throws Exception {
        // Starts a local cell lookup server. Its URL goes into the LOOKUP_URL_PROPERTY system
        // property before any call.
        CellLocationServer server = new CellLocationServer();
        try {
            System.setProperty(CellInfoUtils.LOOKUP_URL_PROPERTY, server.url());
            Reply known = js("getCellLocationGoogle", 208, 1, 2040, 70123);
            // The answer can come after call returns, so the reply is awaited before it is read.
            known.await();
            assertEquals(Map.of("ok", true, "latitude", 48.856613, "longitude", 2.352222), ((ReadableMap) known.value).toHashMap());

            // With MCC and MNC swapped, the lookup rejects with the message parsing_error.
            Reply unknown = js("getCellLocationGoogle", 1, 208, 2040, 70123).await();
            assertEquals("parsing_error", unknown.message);
        } finally {
            server.stop();
        }
        // With the server stopped, the lookup rejects with an IOException.
        Reply down = js("getCellLocationGoogle", 208, 1, 2040, 70123).await();
        assertTrue(String.valueOf(down.error), down.error instanceof java.io.IOException);
        // Clears the property afterwards so that no lookup URL is left set for later tests.
        System.clearProperty(CellInfoUtils.LOOKUP_URL_PROPERTY);
    }
}
