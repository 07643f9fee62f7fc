/*
 * Exercises the recorder plugin as the page calls it. Each test builds a fresh Host around
 * MainActivity, posts plugin calls by name through the bridge and checks the answers, the metas
 * RecStore keeps on disk, notifications, Prefs and the intents the app starts. Tests that record
 * call requestPermissions first; Host answers that request as Allow, and without it start is
 * rejected. RecEngine keeps one static instance, so tearDown stops it through Host.close, or a
 * recording left active would make the next test's start throw. Recording time comes from
 * SystemClock.elapsedRealtime, which waitMs and ShadowSystemClock move forward.
 */
package com.melberex.jozveh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import com.melberex.jozveh.rec.Bus;
import com.melberex.jozveh.rec.Prefs;
import com.melberex.jozveh.rec.RecStore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RecorderPluginTest {
    /**
     * The plugin name the page posts its calls to; each helper below passes it to Host.
     */
    private static final String REC = "JozvehRecorder";
    private Host host;

    @Before
    public void setUp() { host = new Host(null); }

    @After
    public void tearDown() { host.close(); }

    private JSONObject ok(String method, String options) throws Exception { return host.ok(REC, method, options); }

    /**
     * Asserts that the call failed and returns Capacitor's error message for it.
     */
    private String rejection(String method, String options) throws Exception {
        JSONObject r = host.call(REC, method, options);
        assertFalse(r.toString(), r.optBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    /**
     * Writes a meta straight into RecStore, without the engine, as a recording left from an
     * earlier session would be.
     */
    private JSONObject stored(String clientId, String json) throws Exception {
        JSONObject meta = new JSONObject(json).put("clientId", clientId);
        RecStore.write(host.app, meta);
        return meta;
    }

    @Test
    public void permissionsAreReportedRequestedAndSettingsOpened() throws Exception {
        // Before any request, the microphone is reported as something other than granted.
        assertNotEquals("granted", ok("checkPermissions", "{}").getString("microphone"));
        JSONObject granted = ok("requestPermissions", "{}");
        assertEquals("granted", granted.getString("microphone"));
        assertEquals("granted", granted.getString("notifications"));
        ok("openAppSettings", "{}");
        Intent settings = host.started.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package.
        assertEquals("package:com.melberex.jozveh", settings.getDataString());
    }

    @Test
    public void configureKeepsTheSettingsInPrefs() throws Exception {
        ok("configure", "{\"baseUrl\":\"http://localhost:1\",\"token\":\"t\",\"wifiOnly\":true,"
            + "\"autoFinalize\":false,\"deleteAfterUpload\":true,\"liveUpload\":false}");
        assertEquals("http://localhost:1", Prefs.baseUrl(host.app));
        assertEquals("t", Prefs.token(host.app));
        assertTrue(Prefs.wifiOnly(host.app));
        assertFalse(Prefs.autoFinalize(host.app));
        assertTrue(Prefs.deleteAfterUpload(host.app));
        assertFalse(Prefs.liveUpload(host.app));
    }

    @Test
    public void recordingPausesResumesIntoANewSourceAndStops() throws Exception {
        ok("requestPermissions", "{}");
        // Recording needs the granted microphone; the first notification's title changes with the
        // engine's state.
        assertEquals("recording", ok("start", "{\"clientId\":\"c1\",\"title\":\"درس\",\"quality\":\"high\"}").getString("state"));
        assertEquals("در حالِ ضبط", host.notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        host.waitMs(1000);
        assertEquals("paused", ok("pause", "{}").getString("state"));
        host.waitMs(1000);
        assertEquals("recording", ok("resume", "{}").getString("state"));
        host.waitMs(500);
        // Only recording time counts: 1000 ms before the pause, the paused 1000 ms left out, then
        // 500 ms, so the bookmark lands at 1.5 s.
        assertEquals(1.5, ok("bookmark", "{\"note\":\"مهم\"}").getDouble("t"), 0.001);

        JSONObject meta = ok("stop", "{}");
        assertEquals("stopped", meta.getString("state"));
        // Stop follows right after the bookmark with no clock advance, so the duration is the same
        // 1500 ms.
        assertEquals(1500, meta.getLong("durationMs"));
        // Resume opened a second source file, idx 1. Neither entry has a bytes key, and putBytes
        // adds one only for a file that exists, so no source file is on disk here.
        assertEquals("[{\"idx\":0},{\"idx\":1}]", meta.getJSONArray("files").toString());
        assertEquals("مهم", meta.getJSONArray("bookmarks").getJSONObject(0).getString("note"));
        // The bookmark set metaDirty, and stop leaves it set.
        assertTrue(RecStore.read(host.app, "c1").getBoolean("metaDirty"));
        assertEquals("idle", ok("getState", "{}").getString("state"));
    }

    @Test
    public void thePluginRefusesWhatTheEngineCannotDo() throws Exception {
        // Before permissions are granted, start is rejected.
        assertTrue(rejection("start", "{\"clientId\":\"c1\"}").contains("میکروفون"));
        ok("requestPermissions", "{}");
        assertTrue(rejection("start", "{}").contains("clientId"));
        // With no active recording, bookmark resolves with the engine's idle value -1 rather than
        // failing.
        assertEquals(-1, ok("bookmark", "{}").getDouble("t"), 0);
        ok("start", "{\"clientId\":\"c1\"}");
        rejection("start", "{\"clientId\":\"c2\"}");
        // The engine throws before writing anything, so the refused c2 leaves no meta.
        assertNull(RecStore.read(host.app, "c2"));
        // Deleting the recording that is still active is refused, and its meta stays.
        rejection("delete", "{\"clientId\":\"c1\"}");
        assertNotNull(RecStore.read(host.app, "c1"));
    }

    @Test
    public void notificationControlsDriveTheRecording() throws Exception {
        ok("requestPermissions", "{}");
        ok("start", "{\"clientId\":\"c1\"}");
        // A 65 s advance shows in the paused notification as 1:05 (1 minute, 5 seconds), and the
        // chronometer is switched off while paused.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        host.tap("مکث");
        Notification paused = host.notifications().get(0);
        assertEquals("ضبط متوقف است", paused.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1:05", paused.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertFalse(paused.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        host.tap("ادامه");
        assertTrue(host.notifications().get(0).extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        host.tap("مهم بود");
        assertEquals(1, RecStore.read(host.app, "c1").getJSONArray("bookmarks").length());
        // A tap on the notification's content leaves a route for the page, and consumeLaunchRoute
        // takes it once; stopping from the notification leaves the route for that recording.
        host.tap(null);
        assertEquals("/record", ok("consumeLaunchRoute", "{}").getString("route"));
        host.tap("پایان");
        assertEquals("stopped", RecStore.read(host.app, "c1").getString("state"));
        assertEquals("/l/c1", ok("consumeLaunchRoute", "{}").getString("route"));
    }

    @Test
    public void busEventsReachThePagesListeners() throws Exception {
        host.call(REC, "addListener", "{\"eventName\":\"upload\"}");
        // Emitting from another thread shows that Bus hands events over off the main thread.
        Thread t = new Thread(() -> {
            Bus.emit("level", new JSONObject());
            Bus.emit("upload", new JSONObject());
        });
        t.start();
        t.join();
        // The pump collects the scripts the bridge ran. Only the upload event was listened for, so
        // the level event reaches no listener.
        host.pump();
        assertEquals(List.of("upload {}"), host.events);
    }

    @Test
    public void updateGoesThroughTheEngineOrMarksTheStoredMeta() throws Exception {
        ok("requestPermissions", "{}");
        ok("start", "{\"clientId\":\"c1\",\"title\":\"a\"}");
        // While c1 is active, update goes through the engine, so getState reports the new title.
        ok("update", "{\"clientId\":\"c1\",\"title\":\"b\"}");
        assertEquals("b", ok("getState", "{}").getString("title"));
        ok("stop", "{}");
        stored("c2", "{\"title\":\"x\",\"courseId\":\"k\"}");
        // For a stored recording, only the given field changes, and metaDirty is set.
        ok("update", "{\"clientId\":\"c2\",\"courseId\":\"m\"}");
        JSONObject c2 = RecStore.read(host.app, "c2");
        assertEquals("x", c2.getString("title"));
        assertEquals("m", c2.getString("courseId"));
        assertTrue(c2.getBoolean("metaDirty"));
    }

    @Test
    public void listShowsNewestFirstMarksOrphansAndHidesNotifiedDeleted() throws Exception {
        ok("requestPermissions", "{}");
        // A meta left in the recording state that isn't the engine's active one comes back as
        // interrupted.
        stored("orphan", "{\"startedAt\":1,\"state\":\"recording\"}");
        // Already notified and with its files deleted, gone is left out of the list.
        stored("gone", "{\"startedAt\":5,\"readyNotified\":true,\"filesDeleted\":true}");
        // The stored upload count of 1200 is above the 1000 bytes on disk, and the item reports
        // 1000 uploaded bytes.
        stored("uploaded", "{\"startedAt\":3,\"state\":\"stopped\",\"files\":[{\"idx\":0}],\"uploaded\":{\"0\":1200}}");
        try (FileOutputStream out = new FileOutputStream(RecStore.file(host.app, "uploaded", 0))) { out.write(new byte[1000]); }
        // With its files deleted, cleaned reports totalBytes (5000) as uploaded and an empty files
        // array.
        stored("cleaned", "{\"startedAt\":2,\"state\":\"stopped\",\"files\":[{\"idx\":0}],\"filesDeleted\":true,\"totalBytes\":5000}");
        ok("start", "{\"clientId\":\"live\"}");

        JSONArray items = ok("list", "{}").getJSONArray("items");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < items.length(); i++) order.append(items.getJSONObject(i).getString("clientId")).append(' ');
        // Newest first by startedAt: live (now), then 3, 2 and 1.
        assertEquals("live uploaded cleaned orphan ", order.toString());
        assertEquals("recording", items.getJSONObject(0).getString("state"));
        assertEquals("interrupted", items.getJSONObject(3).getString("state"));
        JSONObject uploaded = items.getJSONObject(1);
        assertEquals(1000, uploaded.getLong("bytes"));
        assertEquals(1000, uploaded.getLong("uploadedBytes"));
        assertEquals(1, uploaded.getJSONArray("files").length());
        JSONObject cleaned = items.getJSONObject(2);
        assertEquals(5000, cleaned.getLong("uploadedBytes"));
        assertEquals(0, cleaned.getJSONArray("files").length());
    }

    @Test
    public void deleteRemovesAStoredRecording() throws Exception {
        stored("old", "{\"files\":[{\"idx\":0}]}");
        new FileOutputStream(RecStore.file(host.app, "old", 0)).close();
        ok("delete", "{\"clientId\":\"old\"}");
        // Delete removes the recording's whole directory under filesDir/recordings.
        assertFalse(new File(host.app.getFilesDir(), "recordings/old").exists());
    }

    @Test
    public void pauseUploadHoldsARecordingBackAndSyncNowStartsTheUploader() throws Exception {
        stored("p", "{\"error\":\"x\"}");
        ok("pauseUpload", "{\"clientId\":\"p\"}");
        assertTrue(RecStore.read(host.app, "p").getBoolean("uploadPaused"));
        ok("syncNow", "{}");
        // The only stored recording is held back, and syncNow starts no service.
        assertNull(host.service);
        ok("pauseUpload", "{\"clientId\":\"p\",\"paused\":false}");
        assertFalse(RecStore.read(host.app, "p").getBoolean("uploadPaused"));
        // Unpausing clears the stored error and starts RecorderService.
        assertEquals("", RecStore.read(host.app, "p").getString("error"));
        assertNotNull(host.service);
        host.service.destroy();
        host.service = null;
        // With the service destroyed, syncNow starts it again.
        ok("syncNow", "{}");
        assertNotNull(host.service);
    }
}
