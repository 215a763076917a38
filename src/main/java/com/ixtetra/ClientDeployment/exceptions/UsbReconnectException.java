/*
 * Checked exception for a missing connector. Every instance reports code 1, which ConnectionHelper
 * passes to the overlay with the message.
 */
package com.ixtetra.ClientDeployment.exceptions;

/**
 * No serial device is attached: the connector has to be plugged in again. The error code is shown
 * beside the message on the busy overlay.
 */
public class UsbReconnectException extends Exception {

    private static final int ERROR_CODE = 1;

    public UsbReconnectException(String message) {

        super(message);
    }

    public int getErrorCode() {

        return ERROR_CODE;
    }
}
