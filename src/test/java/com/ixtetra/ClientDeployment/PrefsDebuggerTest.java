/*
 * Robolectric tests of the settings screen in developer mode. It opens PrefFragment from the menu
 * into top_content and edits rows through their EditTextPreference dialogs. The rows are host at
 * position 0, version at 1 and connector number at 2. The tests check the saved host, the fixed
 * connector number, leaving developer mode after ten version clicks, and the back key.
 */
package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrefsDebuggerTest extends MainTestBase {

    private PrefFragment showPrefs() {

        shadowOf(main).clickMenuItem(R.id.preferences);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is placed in top_content.
        return (PrefFragment) main.getSupportFragmentManager().findFragmentById(R.id.top_content);
    }

    /** Clicks the preference at the position in the list, types the text in its dialog and saves. */
    private void edit(PrefFragment fragment, int position, String key, String text) {

        ((ListView) fragment.getView()).performItemClick(null, position, 0);
        // The row click has just opened the preference's edit dialog, so it is the latest alert
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
        // The positive button saves the typed text through the preference.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newHostIsSavedAndTheAppAsksToEnd() {

        start();
        PrefFragment fragment = showPrefs();
        assertTrue(fragment.isVisible());
        // Three rows: host, version and connector number.
        assertEquals(3, ((ListView) fragment.getView()).getCount());

        // The host_pref row saves into the "host" key, which is what the connection code reads.
        edit(fragment, 0, "host_pref", "test.example.org");

        assertEquals("test.example.org", prefs.getString("host", null));
        assertEquals("test.example.org", fragment.findPreference("host_pref").getSummary());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        // After a new host the app shows a notice with no negative button.
        assertEquals(View.GONE, notice.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void settingsRules() {

        // Saved before start so the connector number row shows it.
        prefs.edit().putString("pref_serialnumber", "SN-7").commit();
        start();
        PrefFragment fragment = showPrefs();

        // an empty host gives the production point host
        edit(fragment, 0, "host_pref", "");
        // An empty host is saved as the production hostname.
        assertEquals(context.getString(R.string.production_pt_hostname), prefs.getString("host", null));

        // the connector number shows the stored serial number and rejects edits
        edit(fragment, 2, "connector_number", "changed");
        assertEquals("SN-7", fragment.findPreference("connector_number").getSummary());
        // The rejected edit leaves nothing under its own key.
        assertNull(prefs.getString("connector_number", null));

        // ten clicks on the version leave developer mode
        for (int click = 1; click <= 10; click++) {
            // Checked before each click, so the option stays on through nine clicks and the tenth
            // turns it off.
            assertTrue(prefs.getBoolean("developper_option", false));
            ((ListView) fragment.getView()).performItemClick(null, 1, 0);
        }
        assertFalse(prefs.getBoolean("developper_option", true));

        // back closes the settings instead of asking to end the app
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.top_content));
        assertSame(latest, ShadowAlertDialog.getLatestAlertDialog());

        // out of developer mode the host field is disabled and shows the app name
        fragment = showPrefs();
        // Out of developer mode the host row is disabled.
        assertFalse(fragment.findPreference("host_pref").isEnabled());
        assertEquals(context.getString(R.string.app_name), fragment.findPreference("host_pref").getSummary());
    }
}
