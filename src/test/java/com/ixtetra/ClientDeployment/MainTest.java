/*
 * Robolectric tests of Main on a production start. They cover the welcome page under the loading
 * overlay, the empty menu, buildUrl's host mapping and encoding, the back-key shutdown question
 * and the notice after it, and snackbars.
 */
package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

public class MainTest extends MainTestBase {

    @Test
    public void productionStartShowsWelcomePageAndLoadingOverlay() {

        // the connector is there, but its permission is not granted yet
        Start.plugIn("SN-5", false);
        start();

        // Without permission the overlay shows the loading text instead of the reconnect message.
        assertEquals(context.getString(R.string.loading), overlay());
        assertEquals("file:///android_asset/welcome.html", loadedUrl());
        assertEquals(0, ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().size());
        assertFalse(prefs.getBoolean("developper_option", true));
        assertEquals(context.getString(R.string.production_pt_hostname), prefs.getString("host", null));
    }

    @Test
    public void buildUrlMapsPointHostsAndEncodesParameters() {

        // A model with a space checks encoding: "Pixel 7" becomes "Pixel%207".
        ShadowBuild.setModel("Pixel 7");
        start();

        // The acceptance host maps to acceptance-gui.example.com, and the path "page" follows the
        // slash.
        String acceptance = main.buildUrl("page", context.getString(R.string.acceptance_pt_hostname), 3);
        assertTrue(acceptance, acceptance.startsWith("https://acceptance-gui.example.com/page?platform="));
        // Other hosts are used as given, and an empty path leaves just "/?".
        String other = main.buildUrl("", "other.example.org", 0);
        assertTrue(other, other.startsWith("https://other.example.org/?platform="));
        assertTrue(other, other.contains("&phone_model=Pixel%207&"));
        // The query ends in this fixed order, with port_connected taking the port number, 0 here.
        assertTrue(other, other.endsWith("&app_name=Ixtetra&app_version=1.0&app_version_number=1&port_connected=0"));
    }

    @Test
    public void backKeyAsksBeforeShuttingDown() throws Exception {

        start();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // Answering no closes the question without ending the process.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // shutdownOk shows a notice with only a positive button.
        main.shutdownOk();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, notice.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Thread connection = ReflectionHelpers.getField(main, "connection");
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 3 s for the connection thread to end after the positive click.
        connection.join(3000);
        assertFalse(connection.isAlive());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void snackBarShowsOnTheOverlay() {

        start();
        main.showSnackBar("first");
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("first", text.getText().toString());

        main.showSnackBar("second", Snackbar.LENGTH_SHORT);
        // Advances the main looper clock a second so the change from the first snackbar to the
        // second has finished before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("second", text.getText().toString());
    }
}
