/*
 * Base for the Main tests. It starts the activity with the launcher intent, gives short helpers
 * for the overlay text and the loaded URL, and destroys the activity after each test. Destroying
 * it runs onDestroy, which closes the port.
 */
package com.ixtetra.ClientDeployment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts Main as the launcher does and destroys it after each test, which ends its thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainTestBase {

    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences file Main writes to, so tests can read what it saved.
     */
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    protected final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    protected ActivityController<Main> controller;
    protected Main main;

    protected void start() {

        // setup runs the activity through create, start and resume; idle then runs the work posted
        // while starting.
        controller = Robolectric.buildActivity(Main.class, Start.launcher()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        main = controller.get();
    }

    protected String overlay() {

        return Start.overlay(main);
    }

    protected void runUntilOverlay(String text) throws InterruptedException {

        // Null waits for the overlay to hide. Otherwise it waits for text that starts with the
        // given text, so the reconnect message still matches after "\n\n [code: 1]" is added.
        Start.run(5000, () -> text == null ? overlay() == null : overlay() != null && overlay().startsWith(text));
    }

    protected String loadedUrl() {

        return Start.loadedUrl(main);
    }

    @After
    public void destroy() {

        if (controller != null) {
            // Null when a test never called start.
            controller.destroy();
        }
    }
}
