/*
 * Runs a background thread that checks for the serial connector through UsbHelper about once a
 * second, holding its own monitor for each pass. When no driver is held it asks for permission.
 * Once permission is granted it opens the port, saves the device serial number and posts the GUI
 * URL to the UI thread. When the device leaves the device list it closes the port, clears the
 * driver and posts the reconnect overlay. Main must call onPause and onResume to stop and restart
 * the checks, and onDestroy to close the port and release UsbHelper. The port and device fields
 * are only touched while the monitor is held.
 */
package com.ixtetra.ClientDeployment;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.preference.PreferenceManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ixtetra.ClientDeployment.exceptions.UsbDriverNotFoundException;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.io.IOException;

/**
 * Looks for the USB connector about once a second while the activity is not paused: asks for the
 * permission, opens the connector once it is granted and then shows the GUI page, and shows the
 * busy overlay again when the connector goes away.
 */
public class ConnectionHelper extends Thread {

    private static final String TAG = "ConnectionHelper";

    private Main main = null;
    private UsbHelper usbHelper = null;

    // the open port and its device, null while the connector is not open
    private UsbSerialPort port = null;
    /**
     * Set in the same step as port, so it is non-null whenever port is non-null; its name is what
     * removal is checked by.
     */
    private UsbDevice device = null;

    /**
     * Guarded by this object's monitor; run waits on it while this is true.
     */
    private boolean paused = false;

    public ConnectionHelper(Main main) {

        this.main = main;
        usbHelper = new UsbHelper(main);
    }

    public UsbHelper getUsbHelper() {

        return usbHelper;
    }

    public synchronized void onPause() {

        paused = true;
    }

    public synchronized void onResume() {

        paused = false;
        // Wakes the wait in run; without it a paused thread would never check again.
        notifyAll();
    }

    public synchronized void onDestroy() {

        // Synchronized like the checking pass, so the port is never closed in the middle of
        // lookForConnector.
        closePort();
        usbHelper.onDestroy();
    }

    @Override
    public void run() {

        try {
            while (!isInterrupted()) {
                synchronized (this) {
                    // The loop rechecks the flag after each wake-up, so a wake-up while still
                    // paused waits again.
                    while (paused) {
                        wait();
                    }
                    // Runs under the lock, so onPause, onResume and onDestroy block until the
                    // current pass ends.
                    lookForConnector();
                }
                // Sleeps outside the lock so lifecycle calls can take the monitor between passes.
                // An interrupt during sleep or wait leaves the loop through the catch below.
                sleep(1000);
            }
        }
        catch (InterruptedException e) {
            Log.v(TAG, "interrupted");
        }
    }

    private void lookForConnector() {

        // the open connector went away
        if (port != null && !usbHelper.getDeviceList().containsKey(device.getDeviceName())) {
            Log.v(TAG, "connector removed");
            closePort();
            // Clearing the driver makes the next block ask for permission again in this same pass.
            usbHelper.m_driver = null;
            showSpinner(main.getString(R.string.usb_reconnect_message), 0);
        }

        if (usbHelper.m_driver == null) {
            try {
                usbHelper.requestPermission();
            }
            catch (UsbReconnectException e) {
                // UsbReconnectException always reports code 1, so the overlay shows its message
                // with code 1.
                showSpinner(e.getMessage(), e.getErrorCode());
            }
        }

        // The null check keeps an open port from being opened again every second.
        if (port == null && usbHelper.hasPermission()) {
            openPort();
        }
    }

    private void openPort() {

        UsbDeviceConnection connection = null;
        try {
            connection = usbHelper.getConnection();
            UsbSerialPort serial_port = usbHelper.getSerialPort();
            serial_port.open(connection);
            // Port and device are only assigned after open succeeds, so a failed open leaves port
            // null and the next pass tries again.
            port = serial_port;
            device = usbHelper.m_driver.getDevice();
        }
        catch (UsbDriverNotFoundException e) {
            showSpinner(e.getMessage(), 0);
            return;
        }
        catch (IOException e) {
            MainApplication.handleException(e);
            connection.close();
            showSpinner(main.getString(R.string.driver_not_available), 0);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // commit writes before the URL is built, so the stored serial is already there when the
        // settings screen reads it.
        prefs.edit().putString("pref_serialnumber", device.getSerialNumber()).commit();
        // With no host saved, the production hostname is used. Port number 0 gives a URL ending
        // "&port_connected=0".
        final String url = main.buildUrl("", prefs.getString("host", main.getString(R.string.production_pt_hostname)), port.getPortNumber());
        Log.v(TAG, "connector open, url: " + url);

        // This method runs on the checking thread, so view changes must be posted to the UI
        // thread.
        main.runOnUiThread(new Runnable() {
            public void run() {
                main.dismissSpinner();
                main.showUrl(url);
            }
        });
    }

    private void closePort() {

        if (port != null) {
            try {
                port.close();
            }
            catch (IOException e) {
                MainApplication.handleException(e);
            }
            // Cleared even when close throws, so a later pass can open the port again.
            port = null;
        }
    }

    private void showSpinner(final String text, final int code) {

        main.runOnUiThread(new Runnable() {
            public void run() {
                main.showSpinner(text, code);
            }
        });
    }
}
