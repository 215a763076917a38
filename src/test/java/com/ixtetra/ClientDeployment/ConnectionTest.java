/*
 * Robolectric tests of ConnectionHelper's checking thread. Start.plugIn adds devices to the shadow
 * UsbManager. runUntilOverlay then pumps the main looper for up to five seconds while the thread
 * posts overlay and URL changes. FailingUsbManager replaces openDevice so that failed opens can be
 * checked.
 */
package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;

public class ConnectionTest extends MainTestBase {

    /** A USB manager whose openDevice throws the given failure, or returns null without one. */
    @Implements(UsbManager.class)
    public static class FailingUsbManager extends ShadowUsbManager {

        /**
         * Static, so it carries over between tests; each test that uses this shadow sets it first.
         */
        static RuntimeException failure;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {

            if (failure != null) {
                throw failure;
            }
            // A null connection makes the port open fail.
            return null;
        }
    }

    @Test
    public void grantedConnectorOpensAndShowsTheGuiPage() throws Exception {

        Start.plugIn("SN-42", true);
        start();
        runUntilOverlay(null);

        assertNull(overlay());
        assertEquals("SN-42", prefs.getString("pref_serialnumber", null));
        String url = loadedUrl();
        // Production host and port 0 give buildUrl's query ending in port_connected=0.
        assertTrue(url, url.startsWith("https://gui.example.com/?platform=") && url.endsWith("&port_connected=0"));
    }

    @Test
    public void overlayComesBackWithoutConnectorAndGoesWhenItReturns() throws Exception {

        String reconnect = context.getString(R.string.usb_reconnect_message);
        start();
        runUntilOverlay(reconnect);
        // Code 1 is added to the text; with code 0, as in the driver-not-available case below, the
        // overlay shows the bare message.
        assertEquals(reconnect + "\n\n [code: 1]", overlay());

        UsbDevice device = Start.plugIn("SN-1", true);
        runUntilOverlay(null);
        assertNull(overlay());

        // The thread notices this on its next pass, because the device name is gone from the list.
        shadowOf(usbManager).removeUsbDevice(device);
        runUntilOverlay(reconnect);
        assertEquals(reconnect + "\n\n [code: 1]", overlay());

        Start.plugIn("SN-1", true);
        runUntilOverlay(null);
        assertNull(overlay());
    }

    @Test
    public void pauseStopsLookingAndResumeStartsAgain() throws Exception {

        start();
        controller.pause();
        Start.plugIn("SN-2", true);
        // The condition never ends the wait, so this waits the full 1.5 s, more than one check
        // interval, while the paused thread stays in wait.
        Start.run(1500, () -> false);
        assertNotNull(overlay());

        controller.resume();
        runUntilOverlay(null);
        assertNull(overlay());
    }

    @Test
    @Config(shadows = FailingUsbManager.class)
    public void connectorThatCannotBeOpenedShowsDriverNotAvailable() throws Exception {

        FailingUsbManager.failure = null;
        Start.plugIn("SN-3", true);
        start();
        // openDevice returns null here, which leads to the driver-not-available overlay.
        runUntilOverlay(context.getString(R.string.driver_not_available));
        assertEquals(context.getString(R.string.driver_not_available), overlay());
    }

    @Test
    @Config(shadows = FailingUsbManager.class)
    public void securityExceptionOnOpenIsHandedToTheApplication() throws Exception {

        FailingUsbManager.failure = new SecurityException("no access");
        Start.plugIn("SN-4", true);
        start();
        runUntilOverlay(context.getString(R.string.driver_not_available));

        // Expects the very SecurityException thrown by openDevice as the first error logged under
        // MainApplication's tag.
        assertSame(FailingUsbManager.failure, ShadowLog.getLogsForTag("MainApplication").get(0).throwable);
    }
}
