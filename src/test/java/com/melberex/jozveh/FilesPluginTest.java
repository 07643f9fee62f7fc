/*
 * Tests the page's JozvehFiles calls end to end through Host, which posts each call over
 * Capacitor's bridge and collects the activities the app starts. setUp builds a fresh Host for
 * every test and tearDown closes it, so no recorded intents or activity state carry over between
 * tests. Share tests read the chooser that Host captured and unwrap the send intent inside it. A
 * local HTTP server supplies real download bytes. Robolectric's download manager records queued
 * requests, and the Printer shadow captures print jobs.
 */
package com.melberex.jozveh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilesPluginTest.Printer.class)
public class FilesPluginTest {
    private Host host;

    @Before
    public void setUp() { host = new Host(null); }

    @After
    public void tearDown() { host.close(); }

    private Intent sharedIntent() {
        // Removes the oldest captured activity, so a test must take its shares in the order they
        // were made; each share is expected to be wrapped in a chooser, with the real send intent
        // carried in EXTRA_INTENT.
        Intent chooser = host.started.remove(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareTextSetsTheSubjectOnlyWhenATitleIsGiven() throws Exception {
        host.ok("JozvehFiles", "shareText", "{\"title\":\"جزوه\",\"text\":\"متن\"}");
        Intent send = sharedIntent();
        assertEquals("text/plain", send.getType());
        assertEquals("متن", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("جزوه", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The same call without a title must leave EXTRA_SUBJECT off entirely rather than setting
        // it empty.
        host.ok("JozvehFiles", "shareText", "{\"text\":\"متن\"}");
        assertFalse(sharedIntent().hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void downloadAndShareSharesTheCleanedFileAndRejectsFailures() throws Exception {
        byte[] doc = "docx bytes".getBytes();
        // Port 0 lets the system pick a free port on loopback, and base is built from the port
        // that was actually bound.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/doc", ex -> { ex.sendResponseHeaders(200, doc.length); ex.getResponseBody().write(doc); ex.close(); });
        http.createContext("/gone", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        http.start();
        String base = "http://localhost:" + http.getAddress().getPort();
        try {
            // The filename "a/b:c.docx" must come out as "a b c.docx": the slash and the colon
            // each become a space, as the URI path and the cached file below both show.
            host.ok("JozvehFiles", "downloadAndShare", new JSONObject().put("url", base + "/doc")
                .put("filename", "a/b:c.docx").put("mime", "application/msword").toString());
            Intent send = sharedIntent();
            assertEquals("application/msword", send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.melberex.jozveh.fileprovider", uri.getAuthority());
            assertTrue(uri.getPath().endsWith("/a b c.docx"));
            // The shared file must exist under cacheDir/exports with exactly the bytes the server
            // sent.
            assertArrayEquals(doc, Files.readAllBytes(new File(host.app.getCacheDir(), "exports/a b c.docx").toPath()));

            // A 404 must reject the call with an error message that names the status; the second
            // call, with no url at all, must fail too.
            JSONObject failed = host.call("JozvehFiles", "downloadAndShare", "{\"url\":\"" + base + "/gone\"}");
            assertTrue(failed.toString(), failed.getJSONObject("error").getString("message").contains("404"));
            assertFalse(host.call("JozvehFiles", "downloadAndShare", "{}").optBoolean("success"));
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion above fails.
            http.stop(0);
        }
    }

    @Test
    public void saveToDownloadsQueuesADownloadIntoDownloadsJozveh() throws Exception {
        JSONObject r = host.ok("JozvehFiles", "saveToDownloads",
            "{\"url\":\"http://localhost/x\",\"filename\":\"notes.pdf\",\"mime\":\"application/pdf\"}");
        assertTrue(r.getBoolean("saved"));
        DownloadManager dm = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = null;
        // The queued request's id is not returned to the test, so the loop scans ids 0 to 99 and
        // takes the first one the shadow holds.
        for (long id = 0; req == null && id < 100; id++) req = shadowOf(dm).getRequest(id);
        assertTrue(shadowOf(req).getDestination().getPath().endsWith("/Jozveh/notes.pdf"));
        assertEquals("application/pdf", shadowOf(req).getMimeType());
    }

    @Test
    public void printPagePrintsTheWebViewOnA4() throws Exception {
        host.ok("JozvehFiles", "printPage", "{\"title\":\"جزوه\"}");
        // Printer keeps the last job in static fields, so these values come from this test's call
        // only because it prints exactly once.
        assertEquals("جزوه", Printer.title);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, Printer.attributes.getMediaSize());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        host.ok("JozvehFiles", "keepScreenOn", "{\"on\":true}");
        assertTrue((host.activity().getWindow().getAttributes().flags & flag) != 0);
        // Options without "on" count as off and must clear the flag.
        host.ok("JozvehFiles", "keepScreenOn", "{}");
        assertEquals(0, host.activity().getWindow().getAttributes().flags & flag);
    }

    @Test
    public void openUrlViewsTheUrlAndRejectsWithoutOne() throws Exception {
        host.ok("JozvehFiles", "openUrl", "{\"url\":\"https://example.org/a\"}");
        Intent view = host.started.remove(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        assertFalse(host.call("JozvehFiles", "openUrl", "{}").optBoolean("success"));
    }

    /** The system's print service, as far as the app reaches it. */
    @Implements(PrintManager.class)
    public static class Printer {
        static String title;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            title = printJobName;
            attributes = attrs;
            return null;
        }
    }
}
