/*
 * Runs the app's single activity: it decides whether to run at all, writes the developer flag and
 * target host to the default shared preferences, starts a ConnectionHelper, and shows pages in a
 * WebFragment under a busy overlay. Pages and the preference screen are swapped in through
 * fragment transactions whose tags let later calls find them again. Lifecycle calls are passed on
 * to the helper. Every exit goes through the shutdown dialog, which interrupts the helper and
 * kills the process.
 */
package com.ixtetra.ClientDeployment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Main extends AppCompatActivity {

    /**
     * Created and started in onCreate; stays null when onCreate stops early on the automatic-start
     * path.
     */
    private ConnectionHelper connection = null;
    private static final String TAG = "Main";

    private static final String PREFERENCES = "com.ixtetra.ClientDeployment.PREFERENCES";

    // package info
    private PackageInfo pInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // disable automatic start
        if (getResources().getBoolean(R.bool.disable_auto_start)) {
            Intent intent = getIntent();

            // With automatic start disabled, a launch with no intent, or with an intent lacking
            // the launcher category, ends the process; only a tap on the launcher icon lets the
            // activity run.
            if (intent == null || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                Log.v(TAG, "started from Intent (automatic)");

                // kill process
                Process.killProcess(Process.myPid());
                return;
            }
            else {
                Log.v(TAG, "started from Launcher (manual)");
            }
        }

        try {
            // The version name and code read here are sent by buildUrl as query parameters.
            pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor shared_preferences_editor = prefs.edit();
        // preference ends up equal to the flag committed below, which is rewritten on every create
        // from the build alone: true when the app name is the debugger build's name, false for any
        // other name.
        boolean preference = false;
        String host = "";
        // set default build type preference for "developer options"
        if (getString(R.string.app_name).equals("Ixtetra Debugger")) {

            // set default
            shared_preferences_editor.putBoolean("developper_option", true);
            shared_preferences_editor.commit();
            preference = prefs.getBoolean("developper_option", true);

            // set default host for developer options
            host = prefs.getString("host", getString(R.string.acceptance_pt_hostname));
        }
        else {
            // set defatult to false
            shared_preferences_editor.putBoolean("developper_option", false);
            shared_preferences_editor.commit();
            preference = prefs.getBoolean("developper_option", false);

            // set default host for production deployment
            host = prefs.getString("host", getString(R.string.production_pt_hostname));
        }
        // The default given to getString applies only when no host is stored yet, so a stored host
        // always wins. Writing it back makes sure the host key exists for the preference screen.
        // Example: the first run of a production build stores the production point hostname.
        shared_preferences_editor.putString("host", host);
        shared_preferences_editor.commit();

        Log.v(TAG, TAG + ": " + "host:" + host);

        // initialize the connection-helper and start
        if (connection == null) {
            // The helper receives this activity, is started here, and is interrupted in onDestroy
            // and by the shutdown dialog's Yes button.
            connection = new ConnectionHelper(this);
            connection.start();
        }
        // The set-up our main layout
        setContentView(R.layout.main);
        // On recreation the fragment manager restores the existing web fragment, so the welcome
        // page is added only on a fresh start.
        if(savedInstanceState == null) {
            showUrl("file:///android_asset/welcome.html");
        }

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (preference) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.black_overlay));
        }

        Log.v(TAG, "app_name: " + getString(R.string.app_name));

        // set logo for the debugger build
        if (getString(R.string.app_name).equals("Ixtetra Debugger")) {
            toolbar.setLogo(R.drawable.toolbar_logo);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        // The overlay starts visible with the loading text and covers the content until
        // dismissSpinner hides it.
        showSpinner(getString(R.string.loading));
    }

    public void showSpinner(String text) {

        showSpinner(text, 0);
    }

    /**
     * A positive code is appended after a blank line, e.g. text "No device" with code 3 shows "No
     * device", an empty line, then " [code: 3]"; code 0 or below shows the text alone.
     */
    public void showSpinner(String text, int code) {

        // show busy indicator
        View busy_layout = findViewById(R.id.activity_busy);
        if(busy_layout != null) {
            busy_layout.setVisibility(View.VISIBLE);
            // The listener returns true for every event, so the overlay swallows all touches meant
            // for the views below. Each press starts a USB permission request, and a failure
            // redraws the overlay with the exception's message and code.
            busy_layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        try {
                            connection.getUsbHelper().requestPermission();
                        }
                        catch(UsbReconnectException e) {
                            showSpinner(e.getMessage(), e.getErrorCode());
                        }
                    }

                    return true;
                }
            });
        }

        // set text of busy indicator
        TextView message = findViewById(R.id.message);
        if(message != null) {
            String message_string = code > 0 ? text + "\n\n [code: " + code + "]" : text;
            message.setTextSize(30);
            message.setText(message_string);
        }
    }

    public void dismissSpinner() {

        // hide busy indicator
        View busy_layout = findViewById(R.id.activity_busy);
        if(busy_layout != null) {
            busy_layout.setVisibility(View.GONE);
        }
    }

    public void showSnackBar(String text, int duration) {

        // Both short forms anchor the snackbar on the busy overlay view; the form without a
        // duration uses the long one.
        showSnackBar(findViewById(R.id.activity_busy), text, duration);
    }

    public void showSnackBar(String text) {

        showSnackBar(findViewById(R.id.activity_busy), text);
    }

    public void showSnackBar(View view, String text) {

        showSnackBar(view, text, Snackbar.LENGTH_LONG);
    }

    public void showSnackBar(View view, String text, int duration) {

        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.show();
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.v(TAG, "onResume");

        connection.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
        Log.v(TAG, "onPause");

        connection.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.v(TAG, "onDestroy");

        // The null check covers the automatic-start path, where onCreate returns before creating
        // the helper.
        if (connection != null) {
            connection.onDestroy();
            connection.interrupt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only the debugger build gets menu items, so the preferences, shutdown and sign-out
        // actions exist only there.
        if (getString(R.string.app_name).equals("Ixtetra Debugger")) {

            // display options-menu only for development
            getMenuInflater().inflate(R.menu.main, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.v(TAG, "onOptionsItemSelected");

        switch (item.getItemId()) {

            case R.id.preferences:
                showPrefs();
                break;

            case R.id.shutdown:
                shutdownChoice();
                break;

            case R.id.sign_out:
                // Sign out clears the web fragment's cookies and cache and loads its page again.
                reLoadUrl();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void reLoadUrl() {

        try {
            // Finds the page by the tag showUrl gives it; if no web fragment exists, nothing
            // happens.
            WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");

            if (webFragment != null) {
                Log.v(TAG, "fragment found");

                webFragment.clearCookiesAndCache();

                // The new fragment loads the same url the current one was created with, read back
                // from its arguments.
                showUrl(webFragment.getArguments().getString("url"));
            }
        }
        catch (IllegalStateException e) {

            // offer to shut down the app
            e.printStackTrace();
            shutdown(true);
        }
    }

    /**
     * The acceptance and production point hostnames map to their GUI hostnames. Any other host is
     * used unchanged as the web host. Each parameter value goes through URLEncoder.
     */
    public String buildUrl(String url_from_intent, String host, int port) {

        // set default
        String web_url = host;

        // need to construct web_hostname depending on hostname (for testing environments)
        if (host.equals(getString(R.string.acceptance_pt_hostname))) {

            // set web_url (hostname for testing)
            web_url = getString(R.string.acceptance_gui_hostname);
        }

        else if (host.equals(getString(R.string.production_pt_hostname))) {

            // set web_url (hostname for production)
            web_url = getString(R.string.production_gui_hostname);
        }

        Log.v(TAG, "web_url from buildUrl: " + web_url);
        Log.v(TAG, "host from buildUrl: " + host);

        StringBuilder url_string_builder = new StringBuilder();

        try {
            url_string_builder.append("https://");
            url_string_builder.append(web_url);
            url_string_builder.append("/");
            url_string_builder.append(url_from_intent);
            url_string_builder.append("?");
            url_string_builder.append("platform=").append(URLEncoder.encode(Build.BRAND, "UTF-8"));
            url_string_builder.append("&");
            url_string_builder.append("phone_manufacturer=").append(URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
            url_string_builder.append("&");
            url_string_builder.append("phone_model=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
            url_string_builder.append("&");
            // Release and SDK level are joined by a colon, which the encoder turns into %3A, e.g.
            // release 13 and SDK 33 give 13%3A33.
            url_string_builder.append("platform_version=").append(URLEncoder.encode(Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT, "UTF-8"));
            url_string_builder.append("&");
            url_string_builder.append("app_name=").append(URLEncoder.encode(getString(R.string.app_name), "UTF-8"));
            url_string_builder.append("&");
            url_string_builder.append("app_version=").append(URLEncoder.encode(String.valueOf(pInfo.versionName), "UTF-8"));
            url_string_builder.append("&");
            url_string_builder.append("app_version_number=").append(URLEncoder.encode(String.valueOf(pInfo.versionCode), "UTF-8"));
            url_string_builder.append("&");
            url_string_builder.append("port_connected=").append(URLEncoder.encode(String.valueOf(port), "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            url_string_builder = null;
        }

        // URLEncoder writes a space as "+" and a literal plus as %2B, so replacing every "+" turns
        // encoded spaces into %20. For example, an app name "A B" becomes A+B and then A%20B. Any
        // "+" inside url_from_intent is replaced as well.
        String url = url_string_builder.toString().replace("+", "%20");

        Log.v(TAG, "url: " + url);

        return url;
    }

    public void showUrl(String url) {

        try {
            WebFragment fragment = new WebFragment();

            Bundle data = new Bundle();
            data.putString("url", url);

            Log.v(TAG, "url in Main.java: " + url);

            fragment.setArguments(data);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Replacing under the tag WEBFRAGMENT keeps one page fragment in main_content for
            // reLoadUrl to find; each page also adds a back stack entry.
            ft.replace(R.id.main_content, fragment, "WEBFRAGMENT");
            ft.addToBackStack("url");
            // commitAllowingStateLoss lets the commit happen even after the activity state was
            // saved, at the cost of the change possibly being lost on restore.
            ft.commitAllowingStateLoss();
        }
        catch (IllegalStateException e) {

            // offer to shut down the app
            e.printStackTrace();
            shutdown(true);
        }
    }

    public void showPrefs() {

        Log.v(TAG, "showPrefs called");

        PrefFragment prefFragment = new PrefFragment();
        FragmentManager fragment_manager = getSupportFragmentManager();
        FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
        // The preference screen goes into top_content under the PREFERENCES tag, which
        // dismissPrefs looks up.
        fragment_transaction.replace(R.id.top_content, prefFragment, PREFERENCES);
        fragment_transaction.addToBackStack("prefs");
        fragment_transaction.commitAllowingStateLoss();
    }

    public boolean dismissPrefs() {

        Log.v(TAG, "dismissPrefs called");

        PrefFragment pref_fragment = (PrefFragment) getSupportFragmentManager().findFragmentByTag(PREFERENCES);

        if (pref_fragment != null && pref_fragment.isVisible()) {
            Log.v(TAG, "PREF_FRAGMENT is visible");
            // popBackStack removes the most recent back stack entry, which is the prefs entry when
            // the preference screen was the last one shown.
            getSupportFragmentManager().popBackStack();
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Shows the exit dialog with only a Yes button, so the user has to quit. The preference screen
     * uses this after changing settings, which onCreate reads on the next start.
     */
    public void shutdownOk() {

        shutdown(false);
    }

    public void shutdownChoice() {

        shutdown(true);
    }

    public void shutdown(boolean show_cancel) {

        //Instantiate builder variable
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

        // set title
        alert_box.setTitle(R.string.app_name);
        // set the icon that will appear in the toolbar
        alert_box.setIcon(R.mipmap.app_icon);

        // A non-cancelable dialog can't be dismissed with back or by touching outside it; only its
        // buttons close it.
        alert_box.setCancelable(false);
        alert_box.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.v(TAG, "alert_box.setPositiveButton.onClick");

                // interrupt connection handler thread
                Log.v(TAG, "interrupt ConnectionHelper");
                connection.interrupt();

                Process.killProcess(Process.myPid());
            }
        });

        if (show_cancel) {
            alert_box.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert_box.setMessage(getString(R.string.exit_application_message_question) + " " + getString(R.string.app_name));
        }
        else {
            alert_box.setMessage(getString(R.string.app_name) + " " + getString(R.string.exit_application_message));
        }

        alert_box.show();

        // findViewById searches the activity layout, so this centers the busy overlay's message
        // text, not the dialog's.
        TextView alert_textbox = findViewById(R.id.message);
        if(alert_textbox != null) {
            alert_textbox.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d(TAG, "onKeyDow pressed: " + event.getUnicodeChar(keyCode));
        // Back first closes a visible preference screen; otherwise it asks whether to quit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Log.v(TAG, "KeyEvent.KEYCODE_BACK pressed");
            if (!dismissPrefs()) {
                shutdownChoice();
            }
        }

        // Every key, back included, is reported as not handled.
        return false;
    }
}
