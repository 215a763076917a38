/*
 * Robolectric entry point, run as a test, that starts Main with the launcher intent, runs it for
 * three seconds and prints the toolbar, the overlay and the loaded URL. The same class gives
 * MainTestBase its helpers. plugIn builds and adds a USB device. run pumps the main looper while
 * the connection thread works. overlay and loadedUrl read the screen.
 */
package com.ixtetra.ClientDeployment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric plays the system and the launcher. It starts Main as the
 * launcher does, lets it run a few seconds and prints what the screen shows. With
 * -Dconnector=SERIAL a simulated connector (vendor 5840, product 1582) is plugged in first and its
 * permission granted, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Plugs in the connector: a USB device with one interface that has a bulk in and a bulk out
     * endpoint, with the given permission.
     */
    public static UsbDevice plugIn(final String serial, boolean permission) {

        // Interface 0, alternate 0, class 255, the USB class code for vendor-specific devices.
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 255, 0, 0);
        // Address 0x81 is an IN endpoint (bit 7 set) and 0x01 an OUT endpoint; type 2 is bulk,
        // with 64-byte packets.
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // The device name stays the same across calls, so plugging in again replaces the earlier
        // device instead of adding a second one.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 5840, 1582, 0, 0, 0, "Ixtetra", "Connector", "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // Answers with the given serial for any package, so the device reports the
                    // serial passed to plugIn.
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager usb_manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The flag decides whether permission for this device is already granted.
        shadowOf(usb_manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** The intent that the launcher starts Main with. */
    public static Intent launcher() {

        // Unlike the USB attach intent, this intent lets Main lay out its screen and start the
        // thread.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Main.class);
    }

    /** Lets the connection thread and the UI thread run until done, for the given time at most. */
    public static void run(long millis, BooleanSupplier done) throws InterruptedException {

        // Stops after millis or once done is true. done is checked before each sleep, so a true
        // condition returns at once. With a condition that is never true, 3000 ms is about 60
        // rounds of 50 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            Thread.sleep(50);
            // Work posted by the connection thread only runs when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The overlay's text while it shows, else null. */
    public static String overlay(Main main) {

        boolean shown = main.findViewById(R.id.activity_busy).getVisibility() == View.VISIBLE;
        return shown ? ((TextView) main.findViewById(R.id.message)).getText().toString() : null;
    }

    public static String loadedUrl(Main main) {

        // Requires a WEBFRAGMENT to be present.
        return shadowOf((WebView) main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT").getView()).getLastLoadedUrl();
    }

    @Test
    public void start() throws Exception {

        // Set with -Dconnector; without it, Main starts with no connector.
        String serial = System.getProperty("connector");
        if (serial != null) {
            plugIn(serial, true);
        }
        Main main = Robolectric.buildActivity(Main.class, launcher()).setup().get();
        run(3000, () -> false);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        StringBuilder items = new StringBuilder();
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }

        System.out.println("app: " + main.getString(R.string.app_name));
        System.out.println("toolbar logo: " + (toolbar.getLogo() != null ? "shown" : "none"));
        System.out.println("menu: " + (items.length() > 0 ? items : "none"));
        System.out.println("busy overlay: " + (overlay(main) != null ? "shown, text: " + overlay(main) : "hidden"));
        System.out.println("web view: " + loadedUrl(main));
    }
}
