/*
 * Runs one background thread that drains the recording queue kept by RecStore. Each round reads
 * every record, decides whether any needs work, checks credentials and the network, then
 * registers, syncs, uploads, completes or polls each record in turn. Records are JSON objects
 * changed in memory and mirrored into RecStore through update callbacks. Per-clientId maps
 * remember live-upload times, poll times and offset syncs for the life of this thread. Progress
 * goes out as Bus "upload" events and through status, percent and hasWork, which RecorderService
 * reads. run() alternates round() with a timed wait on lock whose length round() returns; wake()
 * and shutdown() cut that wait short.
 */
package com.melberex.jozveh.rec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background uploader for locally recorded audio. One thread:
 *  - Registers each recording on the server (POST /api/recordings), syncs the
 *    server's byte offsets (GET .../sources) and PUTs each source file in
 *    resumable 1 MiB chunks.
 *  - While a session is recording and live upload is on, its files ship at most
 *    every 20 s, once at least 96 KiB is pending; pending meta is pushed too.
 *  - Once every source is sent, marks them complete, finalizes if auto-finalize
 *    is on, and deletes the local files if "deleteAfterUpload" is on.
 *  - After that, polls processing status until ready/failed and posts a
 *    completion notification.
 *
 * Network policy: any network; metered networks only if "wifiOnly" is off.
 */
class Uploader extends Thread {

    private static final String TAG = "JozvehUp";
    /**
     * Upper bound of one PUT body and of the buffer putChunk allocates: a 3.5 MiB file goes up as
     * three 1 MiB chunks and one 0.5 MiB chunk.
     */
    private static final int CHUNK = 1024 * 1024;
    /**
     * A live file is skipped while less than this lies beyond its acknowledged offset: 200 KiB
     * written with 150 KiB acknowledged leaves 50 KiB, so it waits.
     */
    private static final int LIVE_MIN_BYTES = 96 * 1024;

    private final RecorderService svc;
    private final Context ctx;
    /**
     * Monitor for the timed wait between rounds; wake() notifies it. It is not used to guard the
     * maps below.
     */
    private final Object lock = new Object();
    private volatile boolean running = true;
    /**
     * Volatile because the service thread reads it through hasWork(). It starts true so pending
     * work is reported before the first round has scanned the queue.
     */
    private volatile boolean hasWork = true;
    private volatile String status = "در حالِ آماده‌سازی…";
    /**
     * -1 means no progress figure; round() sets it whenever there is nothing to do or no bytes
     * were counted.
     */
    private volatile int percent = -1;

    /**
     * These three maps are keyed by clientId and touched only from round() and its callees on this
     * thread.
     */
    private final Map<String, Long> lastLiveUpload = new HashMap<>();
    private final Map<String, Long> lastPoll = new HashMap<>();
    private final Map<String, Boolean> offsetsSynced = new HashMap<>();
    /**
     * Count of consecutive failures, capped at 6. round() turns it into a wait of 2500 << backoff
     * ms: 1 gives 5 s, 4 gives 40 s, and 5 (80 s) is cut to 60 s.
     */
    private int backoff = 0;

    Uploader(RecorderService svc) {
        super("jozveh-uploader");
        this.svc = svc;
        // Application context used for every preference, store and system-service lookup.
        this.ctx = svc.getApplicationContext();
    }

    /**
     * Ends a wait that is in progress so the next round starts at once. If the thread is
     * mid-round, the notify has no effect and the next wait runs its full delay.
     */
    void wake() {
        synchronized (lock) { lock.notifyAll(); }
    }

    /**
     * running is cleared before waking, so the loop exits after the wait; a round in progress also
     * checks running between records and between chunks.
     */
    void shutdown() {
        running = false;
        wake();
    }

    /**
     * An interrupt also ends the wait early; the exception is swallowed and the interrupt flag
     * stays cleared.
     */
    private void sleepMs(long ms) {
        synchronized (lock) {
            try { lock.wait(ms); } catch (InterruptedException ignored) {}
        }
    }

    @Override
    public void run() {
        int idleRounds = 0;
        while (running) {
            long delay;
            try {
                // Any Throwable from a round is logged and retried after 10 s, so one bad record
                // cannot end the thread. This includes a JSONException from a malformed server
                // reply.
                delay = round();
            } catch (Throwable e) {
                Log.w(TAG, "round failed", e);
                delay = 10000;
            }
            // after two idle rounds with no live recording, ask the service to stop
            boolean live = RecEngine.get().activeClientId() != null;
            if (!hasWork && !live) {
                idleRounds++;
                if (idleRounds >= 2) {
                    svc.maybeStop();
                    // maybeStop runs again on each later idle round. The loop exits only if no
                    // recording became active meanwhile.
                    if (RecEngine.get().activeClientId() == null) break;
                }
            } else {
                idleRounds = 0;
            }
            sleepMs(delay);
        }
    }

    // one full pass over the queue; returns the delay before the next one
    private long round() throws Exception {
        // This first scan only decides whether anything is pending, so hasWork stays accurate even
        // when auth or network blocks the upload below.
        List<JSONObject> recs = RecStore.list(ctx);
        String live = RecEngine.get().activeClientId();
        boolean work = false;
        for (JSONObject r : recs) {
            if (needsWork(r, live)) { work = true; break; }
        }
        hasWork = work;
        if (!work) { percent = -1; return 15000; }

        String base = Prefs.baseUrl(ctx);
        String token = Prefs.token(ctx);
        // With missing credentials, pending records are labelled "auth" and the queue is retried
        // every 30 s.
        if (base.isEmpty() || token.isEmpty()) {
            status = "برای ارسال، وارد حساب شوید";
            markAll(recs, live, "auth");
            svc.refreshUploadNotification();
            return 30000;
        }
        int net = network();
        // network() returns 0 for no internet and 2 for metered; metered is blocked only when
        // wifiOnly is set.
        if (net == 0 || (net == 2 && Prefs.wifiOnly(ctx))) {
            status = net == 0 ? "منتظرِ اینترنت — ضبط‌ها روی گوشی امن‌اند" : "منتظرِ وای‌فای";
            markAll(recs, live, net == 0 ? "offline" : "waiting");
            svc.refreshUploadNotification();
            return 12000;
        }

        // Byte totals across all records feed the overall percent computed after the loop.
        long totalBytes = 0, doneBytes = 0;
        boolean didSomething = false;

        for (JSONObject r : recs) {
            if (!running) break;
            if (!needsWork(r, live)) continue;
            String id = r.optString("clientId");
            boolean isLive = id.equals(live);
            try {
                // A finalized record only has its processing status polled; nothing more is
                // uploaded for it.
                if (r.optBoolean("finalized", false)) {
                    pollStatus(r);
                    continue;
                }
                if (isLive && !Prefs.liveUpload(ctx)) continue;  // user wants everything deferred
                if (isLive) {
                    Long last = lastLiveUpload.get(id);
                    if (last != null && System.currentTimeMillis() - last < 20000) continue;
                }
                if (!ensureServer(r)) continue;                     // meta not yet accepted
                // Offsets are fetched once per clientId per Uploader instance, or again after
                // finish() drops the flag on a 409.
                if (!Boolean.TRUE.equals(offsetsSynced.get(id))) {
                    syncOffsets(r);                                 // take the server's byte offsets
                }
                // Ship every pending source in resumable chunks.
                boolean allSent = true;
                JSONArray files = r.optJSONArray("files");
                for (int i = 0; files != null && i < files.length(); i++) {
                    JSONObject fo = files.getJSONObject(i);
                    int idx = fo.optInt("idx");
                    File f = RecStore.file(ctx, id, idx);
                    // A missing file counts as size 0, so any offset covers it and it counts as
                    // sent.
                    long size = f.exists() ? f.length() : 0;
                    long off = uploaded(r, idx);
                    totalBytes += size;
                    if (isLive && size - off < LIVE_MIN_BYTES) {
                        // too little new audio on the live file — wait for more
                        doneBytes += off; allSent = false; continue;
                    }
                    // A non-live file is sent chunk after chunk. Each new offset is stored before
                    // the next chunk, so an interrupted upload resumes from the last acknowledged
                    // byte.
                    while (running && off < size) {
                        setState(r, "uploading", "");
                        status = isLive ? "ارسالِ هم‌زمان در حینِ ضبط"
                                : "در حالِ ارسالِ «" + title(r) + "»";
                        // Progress for this record: 3 MiB sent of 4 MiB gives 75. The cap keeps
                        // 100 from showing mid-upload, and max(1, …) avoids division by zero.
                        percent = (int) Math.min(99, RecStore.uploadedBytes(r) * 100
                                / Math.max(1, RecStore.fileBytes(ctx, r)));
                        svc.refreshUploadNotification();
                        long want = Math.min(CHUNK, size - off);
                        // The offset comes back from the server, not from off + want. A 409 can
                        // move it backward or forward, and the loop continues from there.
                        off = putChunk(r, idx, f, off, want);
                        setUploaded(r, idx, off);
                        didSomething = true;
                        emitUpload(r);
                        // Any accepted chunk clears the failure backoff.
                        backoff = 0;
                        // live recording: one chunk per file per pass
                        if (isLive) break;
                    }
                    doneBytes += off;
                    if (off < size) allSent = false;
                }
                // Live records return to the loop here and do not reach finish() while recording.
                if (isLive) {
                    lastLiveUpload.put(id, System.currentTimeMillis());
                    if (r.optBoolean("metaDirty", false)) pushMeta(r);
                    continue;
                }
                // finish() runs only once every file's acknowledged offset has reached its local
                // size.
                if (!allSent) continue;
                finish(r);
            } catch (HttpErr he) {
                Log.w(TAG, id + " http " + he.code + " " + he.getMessage());
                // A 401 stops the whole round, because every later request would use the same
                // token; the queue is retried after 60 s.
                if (he.code == 401) {
                    setState(r, "auth", "برای ارسال دوباره وارد شوید");
                    return 60000;
                } else if (he.code == 410) {
                    // The flag is set both in memory and in the store, so needsWork() skips the
                    // record from now on.
                    r.put("deleted", true);
                    RecStore.update(ctx, id, o -> o.put("deleted", true));
                } else if (he.code == 402) {
                    setState(r, "error", he.getMessage());
                } else {
                    setState(r, "error", he.getMessage());
                    backoff = Math.min(6, backoff + 1);
                }
                emitUpload(r);
            } catch (IOException ioe) {
                Log.w(TAG, id + " io " + ioe.getMessage());
                setState(r, "offline", "");
                emitUpload(r);
                backoff = Math.min(6, backoff + 1);
            }
        }

        // Overall percent over every file counted this round, capped at 99 like the per-record
        // figure.
        percent = totalBytes > 0 ? (int) Math.min(99, doneBytes * 100 / totalBytes) : -1;
        svc.refreshUploadNotification();
        // After real progress the next round starts in 0.3 s. Otherwise failures set the delay,
        // and then whether a recording is live does.
        if (didSomething) return 300;
        if (backoff > 0) return Math.min(60000, 2500L << backoff);
        return live != null ? 5000 : 6000;
    }

    /**
     * Deleted, paused (unless finalized) and already-notified records are skipped. A finalized
     * record stays eligible for 40 minutes after finalizedAt; without finalizedAt it falls outside
     * that window. A live record counts only when live upload is on.
     */
    private boolean needsWork(JSONObject r, String live) {
        if (r.optBoolean("deleted", false)) return false;
        if (r.optBoolean("uploadPaused", false) && !r.optBoolean("finalized", false)) return false;
        if (r.optBoolean("readyNotified", false)) return false;
        if (r.optBoolean("finalized", false)) {
            return System.currentTimeMillis() - r.optLong("finalizedAt", 0) < 40 * 60 * 1000L;
        }
        if (r.optString("clientId").equals(live)) return Prefs.liveUpload(ctx);
        return true;
    }

    /**
     * Only unfinalized records that need work are relabelled. An event is emitted only when the
     * state actually changes, so waiting rounds do not repeat events.
     */
    private void markAll(List<JSONObject> recs, String live, String state) {
        for (JSONObject r : recs) {
            if (!needsWork(r, live) || r.optBoolean("finalized", false)) continue;
            if (!state.equals(r.optString("uploadState"))) {
                setState(r, state, "");
                emitUpload(r);
            }
        }
    }

    /**
     * Falls back to a fixed placeholder title for status text when the record has none.
     */
    private String title(JSONObject r) {
        String t = r.optString("title", "");
        return t.isEmpty() ? "جلسه‌ی تازه" : t;
    }

    // ── state helpers ─────────────────────────────────────────────────────────
    private long uploaded(JSONObject r, int idx) {
        JSONObject u = r.optJSONObject("uploaded");
        return u == null ? 0 : u.optLong(String.valueOf(idx), 0);
    }

    /**
     * The offset is updated in memory, then the whole "uploaded" map is written to the store.
     * serverId and uploadState are copied too, so the stored record matches the working copy.
     */
    private void setUploaded(JSONObject r, int idx, long v) throws Exception {
        JSONObject u = r.optJSONObject("uploaded");
        if (u == null) u = new JSONObject();
        u.put(String.valueOf(idx), v);
        r.put("uploaded", u);
        final JSONObject uu = u;
        RecStore.update(ctx, r.optString("clientId"), o -> {
            o.put("uploaded", uu);
            // mirror serverId and upload state into the stored record
            if (r.has("serverId")) o.put("serverId", r.optString("serverId"));
            o.put("uploadState", r.optString("uploadState"));
        });
    }

    private void setState(JSONObject r, String state, String error) {
        // A finalized record stays done: a failed status poll does not undo its upload.
        if (r.optBoolean("finalized", false)) return;
        // Store failures are swallowed, so setting a state label cannot abort the upload path.
        try {
            r.put("uploadState", state);
            r.put("error", error == null ? "" : error);
            RecStore.update(ctx, r.optString("clientId"), o -> {
                o.put("uploadState", state);
                o.put("error", error == null ? "" : error);
            });
        } catch (Throwable ignored) {}
    }

    /**
     * The stored copy is emitted when present, so fields changed by other writers are included;
     * otherwise the working copy is used.
     */
    private void emitUpload(JSONObject r) {
        JSONObject fresh = RecStore.read(ctx, r.optString("clientId"));
        Bus.emit("upload", RecStore.toPublic(ctx, fresh != null ? fresh : r));
    }

    // ── server calls ──────────────────────────────────────────────────────────
    private boolean ensureServer(JSONObject r) throws Exception {
        // Registration runs when there is no serverId yet or the meta changed. It returns false if
        // the server answered without an _id.
        if (r.optString("serverId", "").isEmpty() || r.optBoolean("metaDirty", false)) {
            pushMeta(r);
            return !r.optString("serverId", "").isEmpty();
        }
        return true;
    }

    /**
     * Fills the POST body from the freshly stored title, course and bookmarks. Sources are named
     * by their position i, but each carries its own idx.
     */
    private void pushMeta(JSONObject r) throws Exception {
        // re-read in case title/bookmarks changed meanwhile
        JSONObject fresh = RecStore.read(ctx, r.optString("clientId"));
        if (fresh != null) {
            r.put("title", fresh.optString("title", ""));
            r.put("courseId", fresh.optString("courseId", ""));
            r.put("bookmarks", fresh.optJSONArray("bookmarks"));
        }
        JSONObject body = new JSONObject();
        body.put("clientId", r.optString("clientId"));
        body.put("title", r.optString("title", ""));
        String course = r.optString("courseId", "");
        if (!course.isEmpty()) body.put("courseId", course);
        body.put("source", "record");
        // iso() substitutes the current time when startedAt is missing or 0.
        body.put("recordedAt", iso(r.optLong("startedAt")));
        body.put("bookmarks", r.optJSONArray("bookmarks") != null
                ? r.optJSONArray("bookmarks") : new JSONArray());
        JSONArray sources = new JSONArray();
        JSONArray files = r.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject fo = files.getJSONObject(i);
            sources.put(new JSONObject()
                    .put("idx", fo.optInt("idx"))
                    .put("name", "src_" + i + ".aac")
                    .put("mime", "audio/aac"));
        }
        body.put("sources", sources);
        JSONObject res = request("POST", "/api/recordings", body);
        // getJSONObject throws if the reply lacks "recording". That JSONException is neither
        // HttpErr nor IOException, so it ends the round in run().
        String serverId = res.getJSONObject("recording").optString("_id");
        r.put("serverId", serverId);
        r.put("metaDirty", false);
        RecStore.update(ctx, r.optString("clientId"), o -> {
            o.put("serverId", serverId);
            o.put("metaDirty", false);
        });
    }

    /**
     * The server's byte counts replace local offsets even when they are lower, so audio the server
     * lost is sent again. Each source is written to the store separately.
     */
    private void syncOffsets(JSONObject r) throws Exception {
        JSONObject res = request("GET", "/api/recordings/" + r.optString("serverId") + "/sources", null);
        JSONArray srcs = res.optJSONArray("sources");
        for (int i = 0; srcs != null && i < srcs.length(); i++) {
            JSONObject s = srcs.getJSONObject(i);
            setUploaded(r, s.optInt("idx"), s.optLong("bytes"));
        }
        offsetsSynced.put(r.optString("clientId"), true);
    }

    /**
     * Reads exactly len bytes at off. If the file is now shorter, readFully throws EOFException,
     * which round() handles as an IOException.
     */
    private long putChunk(JSONObject r, int idx, File f, long off, long len) throws Exception {
        byte[] buf = new byte[(int) len];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(off);
            raf.readFully(buf);
        }
        URL url = new URL(Prefs.baseUrl(ctx) + "/api/recordings/" + r.optString("serverId")
                + "/sources/" + idx);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod("PUT");
            c.setConnectTimeout(20000);
            c.setReadTimeout(90000);
            c.setDoOutput(true);
            // A fixed length lets the body stream out without being buffered by the connection.
            c.setFixedLengthStreamingMode(buf.length);
            c.setRequestProperty("Authorization", "Bearer " + Prefs.token(ctx));
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("X-Offset", String.valueOf(off));
            try (OutputStream os = c.getOutputStream()) { os.write(buf); }
            int code = c.getResponseCode();
            JSONObject jo = readJson(c, code);
            // On a conflict the server reports its real offset, or that the source is finished.
            // Returning the local length then marks the file as fully sent.
            if (code == 409) {
                if (jo.has("bytes")) return jo.optLong("bytes");
                if (jo.optBoolean("finished")) return f.length();
            }
            if (code >= 400) throw new HttpErr(code, jo.optString("message", "خطای " + code));
            // If a successful reply has no bytes field, the whole chunk is assumed accepted.
            return jo.optLong("bytes", off + len);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Each source is completed with its local size. Then the recording may be finalized, local
     * files may be deleted, and the stored record is marked done.
     */
    private void finish(JSONObject r) throws Exception {
        String serverId = r.optString("serverId");
        JSONArray files = r.optJSONArray("files");
        long total = 0;
        for (int i = 0; files != null && i < files.length(); i++) {
            int idx = files.getJSONObject(i).optInt("idx");
            File f = RecStore.file(ctx, r.optString("clientId"), idx);
            long size = f.exists() ? f.length() : 0;
            total += size;
            try {
                request("POST", "/api/recordings/" + serverId + "/sources/" + idx + "/complete",
                        new JSONObject().put("total", size));
            } catch (HttpErr he) {
                // The rest of finish() is skipped, so the record stays unfinalized and is retried
                // next round with fresh offsets.
                if (he.code == 409) {
                    // local/server mismatch — re-check offsets next round
                    offsetsSynced.remove(r.optString("clientId"));
                    return;
                }
                throw he;
            }
        }
        // Bookmarks are re-read, so ones added while uploading reach the finalize call.
        JSONObject fresh = RecStore.read(ctx, r.optString("clientId"));
        if (fresh == null) fresh = r;
        boolean autoFinalize = Prefs.autoFinalize(ctx);
        boolean delAfter = Prefs.deleteAfterUpload(ctx);
        if (autoFinalize) {
            JSONObject body = new JSONObject();
            body.put("bookmarks", fresh.optJSONArray("bookmarks") != null
                    ? fresh.optJSONArray("bookmarks") : new JSONArray());
            request("POST", "/api/recordings/" + serverId + "/finalize", body);
        }
        if (delAfter) {
            // local files are no longer needed
            for (int i = 0; files != null && i < files.length(); i++) {
                int idx = files.getJSONObject(i).optInt("idx");
                RecStore.file(ctx, r.optString("clientId"), idx).delete();
            }
        }
        final long totalBytes = total;
        // Without auto-finalize, readyNotified is set here, which ends needsWork() for this record
        // at once.
        JSONObject updated = RecStore.update(ctx, r.optString("clientId"), o -> {
            o.put("finalized", true);
            o.put("finalizedAt", System.currentTimeMillis());
            o.put("uploadState", "done");
            o.put("totalBytes", totalBytes);
            o.put("error", "");
            if (delAfter) o.put("filesDeleted", true);
            if (!autoFinalize) o.put("readyNotified", true);  // nothing to poll for
        });
        if (updated != null) Bus.emit("upload", RecStore.toPublic(ctx, updated));
        status = "ارسال شد؛ در حالِ رونویسی…";
        Log.i(TAG, "finalized " + serverId);
    }

    /**
     * Each record's status is fetched at most once every 6 s; the throttle time is recorded before
     * the request, so a failed request also waits.
     */
    private void pollStatus(JSONObject r) throws Exception {
        String id = r.optString("clientId");
        Long last = lastPoll.get(id);
        if (last != null && System.currentTimeMillis() - last < 6000) return;
        lastPoll.put(id, System.currentTimeMillis());
        status = "در حالِ رونویسیِ «" + title(r) + "»";
        JSONObject res = request("GET", "/api/recordings/" + r.optString("serverId") + "/status", null);
        JSONObject rec = res.optJSONObject("recording");
        if (rec == null) return;
        String st = rec.optString("status");
        if ("ready".equals(st) || "failed".equals(st)) {
            // latch the notification once
            JSONObject updated = RecStore.update(ctx, id, o -> o.put("readyNotified", true));
            // A null result skips the notification, the event and the local delete.
            if (updated == null) return;
            svc.notifyDone(r.optString("serverId"), rec.optString("title", r.optString("title")),
                    "ready".equals(st), rec.optString("error"));
            Bus.emit("upload", RecStore.toPublic(ctx, updated));
            // The stored record itself is removed only when its audio files were deleted earlier.
            if (updated.optBoolean("filesDeleted", false)) RecStore.delete(ctx, id);
        }
    }

    /**
     * Sends one JSON request with the bearer token. Any status of 400 or more becomes HttpErr with
     * the server's message or a generic text.
     */
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        URL url = new URL(Prefs.baseUrl(ctx) + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setRequestProperty("Authorization", "Bearer " + Prefs.token(ctx));
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = c.getOutputStream()) { os.write(data); }
            }
            int code = c.getResponseCode();
            JSONObject jo = readJson(c, code);
            if (code >= 400) throw new HttpErr(code, jo.optString("message", "خطای " + code));
            return jo;
        } finally {
            c.disconnect();
        }
    }

    /**
     * The error stream is read for failure codes. An absent body, an empty body or any read or
     * parse failure yields an empty object, so callers get their optX defaults.
     */
    private static JSONObject readJson(HttpURLConnection c, int code) {
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            if (in == null) return new JSONObject();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            String s = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    /**
     * Returns 0 for no internet-capable network, 1 for unmetered and 2 for metered. A failing
     * lookup returns 1, so uploading is not held back.
     */
    private int network() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            if (net == null) return 0;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return 0;
            return cm.isActiveNetworkMetered() ? 2 : 1;
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * Formats as UTC ISO-8601 with milliseconds; a fresh formatter per call shares no state. A
     * non-positive input formats the current time.
     */
    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms > 0 ? ms : System.currentTimeMillis()));
    }

    /**
     * These accessors read volatile fields and are called from the service's thread.
     */
    boolean hasWork() { return hasWork; }
    int percent() { return percent; }
    String statusText() { return status; }

    /**
     * Carries the HTTP status so round() and finish() can branch on it.
     */
    static class HttpErr extends Exception {
        final int code;
        HttpErr(int c, String m) { super(m); code = c; }
    }
}
