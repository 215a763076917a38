/*
 * Finds the USB serial driver for one device, identified by fixed product and vendor ids, through
 * the usb-serial prober. It then asks the user for access and opens the device. requestPermission
 * stores the matched driver in m_driver, which hasPermission, getConnection and getSerialPort then
 * read; getConnection clears it when opening fails. The permission answer arrives as a broadcast
 * to a receiver registered in the constructor and unregistered by onDestroy.
 */
package com.ixtetra.ClientDeployment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.ixtetra.ClientDeployment.exceptions.UsbDriverNotFoundException;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.util.HashMap;
import java.util.List;

public class UsbHelper {

    private static final String TAG = "UsbHelper";

    private Main main = null;
    private UsbManager m_usbmanager = null;
    /**
     * The matched driver; null before the first request, when no driver matched, or after a failed
     * open.
     */
    public UsbSerialDriver m_driver = null;
    private UsbDeviceConnection connection = null;

    // USB permission broadcast
    protected static final String ACTION_USB_PERMISSION = "com.ixtetra.ClientDeployment.USB_PERMISSION";
    protected PendingIntent mPermissionIntent = null;

    private boolean m_permission_asked = false;
    private int m_asked_counter = 0;

    public UsbHelper(Main main) {

        this.main = main;
        m_permission_asked = false;
        m_asked_counter = 0;
        m_usbmanager = (UsbManager) this.main.getSystemService(Context.USB_SERVICE);

        // register for the permission result
        mPermissionIntent = PendingIntent.getBroadcast(main, 0, new Intent(ACTION_USB_PERMISSION), 0);
        main.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    public void onDestroy() {

        // Pairs with the constructor's registration; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        main.unregisterReceiver(mUsbReceiver);
    }

    public HashMap getDeviceList() {

        // The returned map is keyed by device name and holds every attached USB device, not only
        // serial ones.
        m_usbmanager = (UsbManager) main.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = m_usbmanager.getDeviceList();

        for (UsbDevice usbDevice : deviceList.values()) {

            Log.v(TAG, "getDeviceName: " + usbDevice.getDeviceName());
            Log.v(TAG, "getProductId: " + usbDevice.getProductId());
            Log.v(TAG, "getVendorId: " + usbDevice.getVendorId());
        }

        return deviceList;
    }

    public UsbSerialDriver getAvailableDriver() throws UsbReconnectException{

        UsbSerialDriver return_driver = null;

        Log.v(TAG, "get available drivers");
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(m_usbmanager);
        // An empty driver list is reported as a UsbReconnectException carrying the reconnect
        // message.
        if (availableDrivers.isEmpty()) {

            Log.v(TAG, "no availableDrivers found");

            throw new UsbReconnectException(main.getString(R.string.usb_reconnect_message));
        }
        else {

            // Drivers that exist but don't match give null rather than an exception; if several
            // match, the last one in the list is returned.
            for (UsbSerialDriver driver : availableDrivers) {

                Log.v(TAG, "loop through available drivers");
                Log.v(TAG, "devicename: " + driver.getDevice().getDeviceName());

                if (driver.getDevice().getProductId() == 1582 && driver.getDevice().getVendorId() == 5840) {

                    return_driver = driver;
                }
            }
        }

        return  return_driver;
    }

    public boolean hasPermission() {

        boolean permission = false;

        // False whenever no driver has been stored, even if a device is attached; the answer comes
        // from UsbManager, not from the broadcast.
        if (m_driver != null && m_usbmanager.hasPermission(m_driver.getDevice())) {

            Log.v(TAG, m_driver.getDevice().getDeviceName() + " permission granted");

            // set permission to true
            permission = true;
        }

        return permission;
    }

    public void requestPermission() throws UsbReconnectException {

        try {

            // Each call replaces m_driver, so a null result (drivers present, none matching) also
            // clears an earlier driver. The grant arrives later through the broadcast, not as a
            // return value.
            m_driver = getAvailableDriver();

            if (m_driver != null) {
                m_usbmanager.requestPermission(m_driver.getDevice(), mPermissionIntent);
            }
        }
        catch(SecurityException e) {
            // ignored
        }
    }

    public UsbManager getUsbManager() {

        return m_usbmanager;
    }

    /**
     * m_driver must be set first. If the open returns null or throws a SecurityException,
     * m_driver is cleared so a new permission request is needed.
     */
    public UsbDeviceConnection getConnection() throws  UsbDriverNotFoundException {

        try {

            // m_driver must be non-null here; a successful requestPermission sets it.
            connection = m_usbmanager.openDevice(m_driver.getDevice());

            if (connection == null) {
                // Clearing the driver means the next step has to be a new permission request.
                m_driver = null;
                throw new UsbDriverNotFoundException(main.getString(R.string.driver_not_available));
            }
        }
        catch (SecurityException e) {

            e.printStackTrace();
            MainApplication.handleException(e);
            m_driver = null;
            throw new UsbDriverNotFoundException(main.getString(R.string.driver_not_available));
        }

        return connection;
    }

    public UsbSerialPort getSerialPort() {

        // Only the first port of the driver is used.
        return m_driver.getPorts().get(0);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {

                // The receiver only logs the outcome and stores nothing, so hasPermission is the
                // way to learn the result.
                synchronized (this) {

                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (device != null) {
                            Log.d(TAG, "permission granted for device " + device);
                        }
                    }
                    else {
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };
}
