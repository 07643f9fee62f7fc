/*
 * Tests MainActivity under Robolectric through Host. It checks that the page reaches all three
 * plugins, that a launch "route" extra is kept and handed out once through consumeLaunchRoute, and
 * that the activity recovers after the WebView's render process dies. Each test builds its own
 * Host and tearDown closes it.
 */
package com.melberex.jozveh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;

    @After
    public void tearDown() { host.close(); }

    @Test
    public void startRegistersThePluginsForThePage() throws Exception {
        host = new Host(null);
        for (String name : new String[] { "JozvehRecorder", "JozvehFiles", "JozvehUpdate" }) {
            assertNotNull(name, host.activity().getBridge().getPlugin(name));
        }
        host.ok("JozvehFiles", "copyText", "{\"text\":\"سلام\"}");
        ClipboardManager cm = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("سلام", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void launchRouteIsKeptOnCreateAndOnNewIntentAndTakenOnce() throws Exception {
        host = new Host(new Intent(Intent.ACTION_MAIN).putExtra("route", "/r/7"));
        // The route must be taken off the launch intent once it is kept, so a later read of that
        // intent cannot hand it out again.
        assertFalse(host.activity().getIntent().hasExtra("route"));
        assertEquals("/r/7", host.ok("JozvehRecorder", "consumeLaunchRoute", "{}").getString("route"));
        // The second call has no route key, because taking the kept route also clears it.
        assertFalse(host.ok("JozvehRecorder", "consumeLaunchRoute", "{}").has("route"));

        // A route arriving by onNewIntent must be kept the same way as one at launch.
        host.activity.newIntent(new Intent().putExtra("route", "/l/abc"));
        assertEquals("/l/abc", host.ok("JozvehRecorder", "consumeLaunchRoute", "{}").getString("route"));
    }

    @Test
    public void renderProcessGoneDropsTheWebViewAndRecreatesTheActivity() throws Exception {
        host = new Host(null);
        MainActivity before = host.activity();
        WebView old = host.webView();
        // Returning true tells the WebView the crash was handled. pump then runs the queued
        // recreation, after which the old WebView must be detached and destroyed and a new
        // activity must hold a fresh WebView with its plugins.
        assertTrue(before.getBridge().getWebViewClient().onRenderProcessGone(old, null));
        host.pump();
        assertNull(old.getParent());
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNotSame(before, host.activity());
        assertNotSame(old, host.webView());
        assertNotNull(host.activity().getBridge().getPlugin("JozvehRecorder"));
    }
}
