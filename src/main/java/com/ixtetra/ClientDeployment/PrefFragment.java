/*
 * Fills the preference screen shown by Main and reacts to three of its entries. The host entry can
 * be edited only when the developer flag is set. A change is stored under the host key that Main
 * reads in onCreate and is followed by the forced exit dialog. Ten clicks on the version entry
 * clear the developer flag and also end with that dialog. The connector entry only displays the
 * stored serial number.
 */
package com.ixtetra.ClientDeployment;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class PrefFragment extends PreferenceFragment {

    public static final String TAG = "PrefFragment";

    private SharedPreferences m_prefs = null;
    private SharedPreferences.Editor m_shared_preferences_editor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_shared_preferences_editor = m_prefs.edit();

        String host = "";
        // Reads the developer flag that Main.onCreate wrote for this build.
        boolean developer_options = m_prefs.getBoolean("developper_option", false);

        if (developer_options) {
            // for testing/development use the acceptance point
            host = m_prefs.getString("host", getString(R.string.acceptance_pt_hostname));

            // enable Editext (host_pref)
            findPreference("host_pref").setEnabled(true);

            // set the summary
            findPreference("host_pref").setSummary(host);
        }

        // production point
        else {
            // Without developer mode the entry is locked, shows the app name instead of a host,
            // and defaults to the production point.
            host = getString(R.string.production_pt_hostname);

            // disable Editext (host_pref)
            findPreference("host_pref").setEnabled(false);

            // set the summary
            findPreference("host_pref").setSummary(getString(R.string.app_name));
        }

        // host_pref
        findPreference("host_pref").setDefaultValue(host);
        findPreference("host_pref").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // if user leaves it empty, set production point as default
                String host = newValue.toString().isEmpty() ? getString(R.string.production_pt_hostname) : newValue.toString();

                // set editText value as default value
                findPreference("host_pref").setDefaultValue(host);

                // Saved under host, the key Main reads at start. commit writes synchronously, so
                // the value is on disk before the exit dialog can kill the process.
                m_shared_preferences_editor.putString("host", host);
                Log.v(TAG, "host changed [" + host + "]");

                // commit changes
                m_shared_preferences_editor.commit();

                // set the summary
                findPreference("host_pref").setSummary(host);
                findPreference("host_pref").setDefaultValue(host);

                shutdownOk();

                // Returning true also lets the preference keep the entered value under its own
                // key.
                return true;
            }
        });

        // version
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName + " (" + pInfo.versionCode + ")";
        }
        catch (Exception e) {

        }
        findPreference("version").setSummary(version);
        // clicking the version repeatedly leaves developer mode
        findPreference("version").setEnabled(true);

        // The counter lives in this listener object, so it starts over each time the preference
        // screen is created.
        findPreference("version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            // init version counter
            int click_counter_version = 1;

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The counter starts at 1. Clicks one to four only count it up to 5. Clicks five
                // to nine count it up to 10, and each shows 11 minus the counter as the steps
                // left: 5 after the fifth click, 1 after the ninth. The tenth click clears the
                // developer flag.
                if(click_counter_version < 5) {
                    click_counter_version++;
                }
                else if (click_counter_version >= 5 && click_counter_version < 10) {
                    click_counter_version++;

                    final Toast toast = Toast.makeText(getActivity(), ((10 - 4) - (click_counter_version - 5)) + " step(s) away from normal mode", Toast.LENGTH_SHORT);
                    toast.show();

                    // cancel toast
                    new Handler().postDelayed(new Runnable() {
                        // The Handler is made on the thread running the click and cancels the
                        // toast 500 ms after it appears, before its short duration ends.
                        public void run() { toast.cancel(); }}, 500);

                }
                // disable developer options
                else {

                    // Committed synchronously before the exit dialog, like the host change.
                    m_shared_preferences_editor.putBoolean("developper_option", false);

                    // commit changes
                    m_shared_preferences_editor.commit();

                    Toast.makeText(getActivity(), R.string.normal_mode_string, Toast.LENGTH_SHORT).show();

                    shutdownOk();
                }

                return true;
            }
        });

        // show usb connector serial number
        String summary = m_prefs.getString("pref_serialnumber", "unknown");
        // Shows the serial number stored under pref_serialnumber, or unknown when none is stored.
        findPreference("connector_number").setSummary(summary);

        findPreference("connector_number").setEnabled(true);

        findPreference("connector_number").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // update summary, keep the stored value
                String summary = m_prefs.getString("pref_serialnumber", "unknown");
                findPreference("connector_number").setSummary(summary);

                // Returning false rejects the edited value, so only the stored serial number is
                // shown.
                return false;
            }
        });
    }

    private void shutdownOk() {

        // The cast requires the hosting activity to be Main.
        Main main = (Main) getActivity();
        main.shutdownOk();
    }
}
