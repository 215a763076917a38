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

    /** A USB device with one interface that has a bulk in and a bulk out endpoint. */
    public static UsbDevice connector(String name, int vendorId, int productId, final String serial) {

        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 255, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Ixtetra", "Connector", "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** The intent that the launcher starts Main with. */
    public static Intent launcher() {

        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Main.class);
    }

    /** Lets the connection thread and the UI thread run until done, for the given time at most. */
    public static void run(long millis, BooleanSupplier done) throws InterruptedException {

        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {

        String serial = System.getProperty("connector");
        if (serial != null) {
            UsbManager usb_manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            shadowOf(usb_manager).addOrUpdateUsbDevice(connector("/dev/bus/usb/001/002", 5840, 1582, serial), true);
        }
        Main main = Robolectric.buildActivity(Main.class, launcher()).setup().get();
        run(3000, () -> false);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        StringBuilder items = new StringBuilder();
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        View busy = main.findViewById(R.id.activity_busy);
        TextView message = main.findViewById(R.id.message);
        WebView web_view = (WebView) main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT").getView();

        System.out.println("app: " + main.getString(R.string.app_name));
        System.out.println("toolbar logo: " + (toolbar.getLogo() != null ? "shown" : "none"));
        System.out.println("menu: " + (items.length() > 0 ? items : "none"));
        System.out.println("busy overlay: " + (busy.getVisibility() == View.VISIBLE ? "shown, text: " + message.getText() : "hidden"));
        System.out.println("web view: " + shadowOf(web_view).getLastLoadedUrl());
    }
}
