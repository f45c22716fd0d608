/*
 * Checks that each of the five packages gives its module under its JavaScript name, in the order
 * ReactHost.packages lists them. It also checks that the notification icon id points at a shipped
 * drawable.
 */
package com.quanolor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quanolor.notification.NotificationResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
    @Test
    public void everyPackageGivesItsModuleUnderItsJsName() {
        ReactHost host = new ReactHost();
        assertEquals(Arrays.asList("RNExcaliburLocation", "RNExcaliburDatabase", "RNExcaliburDevice",
                "RNExcaliburNotification", "RNExcaliburCrypto"), new ArrayList<>(host.modules.keySet()));
    }

    @Test
    public void notificationIconIdIsTheShippedDrawable() {
        ReactHost host = new ReactHost();
        // The id must resolve both to the entry name notification_icon and to a drawable that
        // loads.
        assertEquals("notification_icon", host.app.getResources().getResourceEntryName(NotificationResources.notificationIcon));
        assertNotNull(host.app.getDrawable(NotificationResources.notificationIcon));
    }
}
