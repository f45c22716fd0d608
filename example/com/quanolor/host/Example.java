package com.quanolor.host;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.quanolor.location.cell.CellInfoUtils;

import cellservice.CellLocationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: React Native's part on the Robolectric device. It makes the React context over the
 * application with the modules of all five packages, hands over an activity, calls module methods
 * the way JavaScript does and prints what comes back. It asserts nothing and is not part of the
 * test run (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private ReactHost host;

    /**
     * Prints what the call answered. A call with no callback or promise answer yet prints "(no
     * answer)" rather than empty fields.
     */
    private void js(String module, String method, Object... args) throws Exception {
        ReactHost.Reply reply = host.call(module, method, args);
        System.out.println(module + "." + method + " -> " + (reply.count > 0 ? reply : "(no answer)"));
    }

    @Test
    public void run() throws Exception {
        host = new ReactHost();
        // The activity is handed over first, so calls that need one find it.
        host.resume();
        System.out.println("modules: " + host.modules.keySet());

        js("RNExcaliburDatabase", "query", "INSERT OR REPLACE INTO helps (ID, ACTION, STATUS, ERROR, TEXT, LANG)"
                + " VALUES (1, 'login', 'failed', 'timeout', 'Try again', 'en')", true);
        js("RNExcaliburDatabase", "query", "SELECT * FROM helps", false);

        System.out.println("RNExcaliburDevice constants -> "
                + ((ReactContextBaseJavaModule) host.modules.get("RNExcaliburDevice")).getConstants());
        js("RNExcaliburDevice", "getLanguage");
        js("RNExcaliburDevice", "initialize");
        js("RNExcaliburDevice", "getWifiIp");
        js("RNExcaliburDevice", "rootDetection");

        js("RNExcaliburLocation", "hasPermission");
        js("RNExcaliburLocation", "authorizationStatus");
        js("RNExcaliburLocation", "getCellsInfo");
        // The lookup goes to this local server through the system property. The property is set
        // before the call and the server is stopped right after it.
        CellLocationServer cellService = new CellLocationServer();
        System.setProperty(CellInfoUtils.LOOKUP_URL_PROPERTY, cellService.url());
        js("RNExcaliburLocation", "getCellLocationGoogle", 208, 1, 2040, 70123);
        cellService.stop();

        js("RNExcaliburNotification", "register");
        js("RNExcaliburNotification", "getInitialNotification");

        // Every event emitted since the host was made, in the order it came.
        for (Object[] event : host.events) {
            System.out.println("event " + event[0] + " -> " + event[1]);
        }
    }
}
