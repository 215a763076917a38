/*
 * Checked exception whose message ConnectionHelper shows on the overlay with code 0.
 */
package com.ixtetra.ClientDeployment.exceptions;

/**
 * The connector was found but could not be opened.
 */
public class UsbDriverNotFoundException extends Exception {

    public UsbDriverNotFoundException(String message) {

        super(message);
    }
}
