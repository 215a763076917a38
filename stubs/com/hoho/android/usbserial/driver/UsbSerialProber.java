/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: only the members
 * that the app calls, over Android's USB API. See README.md.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds the attached devices that can serve as a serial port. */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {

        return new UsbSerialProber();
    }

    /** One driver for each device that has an interface with a bulk in and a bulk out endpoint. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {

        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                // Unlike the real library, which matches devices against its table of known chips
                // and device classes, this stub accepts any device whose interface has both a bulk
                // in and a bulk out endpoint.
                if (isSerial(device.getInterface(i))) {
                    drivers.add(new UsbSerialDriver(device, device.getInterface(i)));
                    break;
                }
            }
        }
        return drivers;
    }

    private static boolean isSerial(UsbInterface usbInterface) {

        boolean in = false, out = false;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    in = true;
                }
                else {
                    out = true;
                }
            }
        }
        return in && out;
    }
}
