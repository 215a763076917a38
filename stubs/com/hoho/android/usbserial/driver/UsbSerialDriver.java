/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: only the members
 * that the app calls, over Android's USB API. See README.md.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

/** A serial device with one port on its bulk interface. */
public class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbInterface usbInterface) {

        this.device = device;
        // Always one port, number 0 here; the library's drivers can list several.
        this.ports = Collections.singletonList(new UsbSerialPort(usbInterface, 0));
    }

    public UsbDevice getDevice() {

        return device;
    }

    public List<UsbSerialPort> getPorts() {

        return ports;
    }
}
