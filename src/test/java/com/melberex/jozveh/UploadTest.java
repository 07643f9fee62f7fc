package com.melberex.jozveh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.melberex.jozveh.rec.RecStore;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.JozvehServer;

/** The uploader against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String REC = "JozvehRecorder";
    private JozvehServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new JozvehServer(0, "tok");
        host = new Host(null);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private void configure(String token, String more) throws Exception {
        host.ok(REC, "configure", "{\"baseUrl\":\"http://localhost:" + server.port() + "\",\"token\":\"" + token + "\"" + more + "}");
    }

    /** A recording stopped earlier, with bytes of audio; returns the audio. */
    private byte[] stored(String clientId, int bytes) throws Exception {
        RecStore.write(host.app, new JSONObject().put("clientId", clientId).put("title", "t").put("startedAt", 1)
            .put("state", "stopped").put("files", new JSONArray().put(new JSONObject().put("idx", 0))));
        byte[] audio = new byte[bytes];
        new Random(7).nextBytes(audio);
        try (FileOutputStream out = new FileOutputStream(RecStore.file(host.app, clientId, 0))) { out.write(audio); }
        return audio;
    }

    private JSONObject until(String clientId, String uploadState) throws Exception {
        for (int i = 0; i < 300; i++) {
            JSONObject meta = RecStore.read(host.app, clientId);
            if (meta != null && uploadState.equals(meta.optString("uploadState"))) return meta;
            host.waitMs(50);
        }
        throw new AssertionError(clientId + " never " + uploadState + ": " + RecStore.read(host.app, clientId));
    }

    @Test
    public void aStoppedRecordingIsUploadedFinalizedAndAnnounced() throws Exception {
        configure("tok", ",\"liveUpload\":false,\"deleteAfterUpload\":true");
        host.call(REC, "addListener", "{\"eventName\":\"upload\"}");
        host.ok(REC, "requestPermissions", "{}");
        host.ok(REC, "start", "{\"clientId\":\"c1\",\"title\":\"درس\"}");
        host.mic(1_500_000);
        byte[] audio = Files.readAllBytes(RecStore.file(host.app, "c1", 0).toPath());
        host.ok(REC, "stop", "{}");

        Notification done = null;
        for (int i = 0; i < 300 && done == null; i++) {
            host.waitMs(50);
            done = host.notification("متن آماده است");
        }
        assertNotNull(done);
        JozvehServer.Recording r = server.recordings.get("r1");
        assertEquals("درس", r.meta.get("title"));
        assertArrayEquals(audio, r.bytes(0));
        assertTrue(r.complete.contains(0) && r.finalized);
        assertTrue(host.events.stream().anyMatch(e -> e.contains("\"uploadState\":\"done\"")));
        // the uploader removes the record just after it posts the notification
        for (int i = 0; i < 100 && RecStore.dir(host.app, "c1").exists(); i++) host.waitMs(50);
        assertFalse(RecStore.dir(host.app, "c1").exists());
        done.contentIntent.send();
        host.pump();
        assertEquals("/r/r1", host.ok(REC, "consumeLaunchRoute", "{}").getString("route"));
    }

    @Test
    public void liveUploadShipsAudioWhileRecording() throws Exception {
        configure("tok", ",\"liveUpload\":false");
        host.ok(REC, "requestPermissions", "{}");
        host.ok(REC, "start", "{\"clientId\":\"c1\"}");
        host.mic(200_000);
        host.waitMs(300);
        assertTrue(server.recordings.isEmpty());
        configure("tok", ",\"liveUpload\":true");
        for (int i = 0; i < 300 && server.recordings.isEmpty(); i++) host.waitMs(50);
        for (int i = 0; i < 300 && server.recordings.get("r1").bytes(0).length == 0; i++) host.waitMs(50);
        assertEquals(200_000, server.recordings.get("r1").bytes(0).length);
        assertEquals("recording", RecStore.read(host.app, "c1").getString("state"));
    }

    @Test
    public void uploadResumesFromTheServersOffset() throws Exception {
        byte[] audio = stored("c1", 1_500_000);
        send("POST", "/api/recordings", "{\"clientId\":\"c1\"}".getBytes(), null);
        send("PUT", "/api/recordings/r1/sources/0", Arrays.copyOf(audio, 300_000), "0");
        configure("tok", "");
        host.ok(REC, "syncNow", "{}");
        until("c1", "done");
        assertArrayEquals(audio, server.recordings.get("r1").bytes(0));
    }

    @Test
    public void aFailedStatusPollLeavesAFinishedRecordingDone() throws Exception {
        RecStore.write(host.app, new JSONObject().put("clientId", "c1").put("startedAt", 2).put("state", "stopped")
            .put("serverId", "r9").put("finalized", true).put("finalizedAt", System.currentTimeMillis()).put("uploadState", "done"));
        stored("c2", 10);
        configure("tok", "");
        host.ok(REC, "syncNow", "{}");
        until("c2", "done");
        assertEquals("done", RecStore.read(host.app, "c1").getString("uploadState"));
    }

    @Test
    public void aRefusedTokenShowsTheAuthState() throws Exception {
        stored("c1", 10);
        configure("wrong", "");
        host.ok(REC, "syncNow", "{}");
        assertFalse(until("c1", "auth").getString("error").isEmpty());
        assertTrue(server.recordings.isEmpty());
    }

    @Test
    public void wifiOnlyWaitsOnAMeteredNetwork() throws Exception {
        stored("c1", 10);
        host.network(true);
        configure("tok", ",\"wifiOnly\":true");
        host.ok(REC, "syncNow", "{}");
        until("c1", "waiting");
        assertTrue(server.recordings.isEmpty());
        host.network(false);
        host.ok(REC, "syncNow", "{}");
        until("c1", "done");
    }

    private void send(String method, String path, byte[] body, String offset) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer tok");
        if (offset != null) c.setRequestProperty("X-Offset", offset);
        c.getOutputStream().write(body);
        assertEquals(200, c.getResponseCode());
    }
}
