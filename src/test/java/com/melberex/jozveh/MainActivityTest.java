package com.melberex.jozveh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipboardManager;
import android.content.Context;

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
}
