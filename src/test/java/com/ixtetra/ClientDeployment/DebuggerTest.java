/*
 * Robolectric tests for Main when it starts with the developer option on and the acceptance host.
 * They cover the toolbar logo and its three menu items, ending the process when started by a USB
 * attach intent, sign out, and the shutdown question.
 */
package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

public class DebuggerTest extends MainTestBase {

    @Test
    public void debuggerStartShowsLogoMenuAndAcceptanceHost() {

        start();
        Toolbar toolbar = main.findViewById(R.id.toolbar);

        // The toolbar background is a ColorDrawable in the black_overlay color.
        assertEquals(context.getColor(R.color.black_overlay), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertNotNull(toolbar.getLogo());
        Menu menu = toolbar.getMenu();
        assertEquals(3, menu.size());
        assertEquals(context.getString(R.string.preferences), menu.findItem(R.id.preferences).getTitle());
        assertEquals(context.getString(R.string.shutdown), menu.findItem(R.id.shutdown).getTitle());
        assertEquals(context.getString(R.string.sign_out), menu.findItem(R.id.sign_out).getTitle());
        assertTrue(prefs.getBoolean("developper_option", false));
        assertEquals(context.getString(R.string.acceptance_pt_hostname), prefs.getString("host", null));
    }

    @Test
    public void automaticStartEndsTheProcessBeforeLayoutAndThread() {

        // A USB attach intent makes Main end the process during create, before the layout and the
        // connection thread exist.
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(context, Main.class);
        Main automatic = Robolectric.buildActivity(Main.class, attached).create().get();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(automatic.findViewById(R.id.toolbar));
        // Reads Main's private connection field, which stays null when the thread was never made.
        assertNull(ReflectionHelpers.getField(automatic, "connection"));

        // Clears the earlier kill so the next check concerns only the launcher start.
        ShadowProcess.clearKilledProcesses();
        start();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertNotNull(main.findViewById(R.id.toolbar));
        assertTrue(((Thread) ReflectionHelpers.getField(main, "connection")).isAlive());
    }

    @Test
    public void signOutClearsCookiesAndOpensThePageAgain() {

        start();
        CookieManager.getInstance().setCookie("https://acceptance-gui.example.com", "session=1");
        Fragment before = main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");

        // Sign out clears cookies and puts a new WEBFRAGMENT on the welcome page.
        shadowOf(main).clickMenuItem(R.id.sign_out);
        // Runs the posted fragment transaction before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(CookieManager.getInstance().hasCookies());
        assertNotSame(before, main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT"));
        assertEquals("file:///android_asset/welcome.html", loadedUrl());
    }

    @Test
    public void shutDownMenuItemAsksBeforeShuttingDown() {

        start();
        shadowOf(main).clickMenuItem(R.id.shutdown);

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // The question keeps its negative button; the notice after shutdownOk hides it.
        assertEquals(View.VISIBLE, question.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
