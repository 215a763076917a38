/*
 * Application class whose static handleException logs caught exceptions at error level under the
 * tag MainApplication.
 */
package com.ixtetra.ClientDeployment;

import android.app.Application;
import android.util.Log;

/**
 * The application class named in the manifest. Exceptions that the app catches and cannot act on
 * are handed to handleException.
 */
public class MainApplication extends Application {

    private static final String TAG = "MainApplication";

    public static void handleException(Exception e) {

        Log.e(TAG, "handled exception", e);
    }
}
