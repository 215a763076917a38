/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: only the members
 * that the app calls, over Android's USB API. See README.md.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/** One port of a serial device: open claims its interface, close releases it. */
public class UsbSerialPort {

    private final UsbInterface usbInterface;
    private final int portNumber;
    private UsbDeviceConnection connection = null;

    UsbSerialPort(UsbInterface usbInterface, int portNumber) {

        this.usbInterface = usbInterface;
        this.portNumber = portNumber;
    }

    public void open(UsbDeviceConnection connection) throws IOException {

        if (this.connection != null) {
            throw new IOException("port already open");
        }
        // A null connection gives IOException here; the library's port throws
        // IllegalArgumentException instead.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            throw new IOException("could not claim interface " + usbInterface.getId());
        }
        this.connection = connection;
    }

    public void close() throws IOException {

        if (connection == null) {
            throw new IOException("port not open");
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    public int getPortNumber() {

        return portNumber;
    }
}
