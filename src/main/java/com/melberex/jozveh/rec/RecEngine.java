package com.melberex.jozveh.rec;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The process's one recorder. A recording is a meta in RecStore plus one AAC (ADTS) source file per
 * stretch between pauses: src_0.aac, then src_1.aac after the first resume, and so on, which the
 * Uploader ships while they grow. Each change goes to the page as a "state" event and to the
 * service's notification; while recording, "level" events carry the input level (0..1).
 */
public final class RecEngine {
    private static final String TAG = "JozvehRec";
    private static final long LEVEL_MS = 200;
    private static final RecEngine INSTANCE = new RecEngine();

    private Context ctx;
    private MediaRecorder recorder;
    // null while idle
    private String clientId;
    private String quality;
    private String mic;
    private boolean paused;
    private int idx;
    // Recording time before the current stretch, and where that stretch began (elapsedRealtime).
    private long elapsedBefore;
    private long stretchStart;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable levelTick = new Runnable() {
        @Override
        public void run() {
            int amp;
            synchronized (RecEngine.this) {
                if (recorder == null) return;
                try { amp = recorder.getMaxAmplitude(); } catch (Throwable t) { amp = 0; }
            }
            try {
                Bus.emit("level", new JSONObject().put("level", Math.min(1.0, amp / 32767.0)));
            } catch (Throwable ignored) {}
            handler.postDelayed(this, LEVEL_MS);
        }
    };

    private RecEngine() {}

    public static RecEngine get() { return INSTANCE; }

    /** Starts recording clientId; throws while another recording is active or when the recorder can't start. */
    public JSONObject start(Context c, String clientId, String title, String courseId, String quality,
                            String mic) throws Exception {
        JSONObject meta;
        synchronized (this) {
            if (this.clientId != null) throw new IllegalStateException("ضبطِ دیگری در جریان است");
            ctx = c.getApplicationContext();
            this.quality = quality;
            this.mic = mic;
            meta = new JSONObject()
                    .put("clientId", clientId).put("title", title).put("courseId", courseId)
                    .put("quality", quality).put("mic", mic)
                    .put("startedAt", System.currentTimeMillis())
                    .put("state", "recording")
                    .put("files", new JSONArray().put(new JSONObject().put("idx", 0)))
                    .put("bookmarks", new JSONArray());
            RecStore.dir(ctx, clientId).mkdirs();
            try {
                recorder = open(RecStore.file(ctx, clientId, 0));
            } catch (Exception e) {
                throw new Exception("ضبط شروع نشد: " + e.getMessage(), e);
            }
            RecStore.write(ctx, meta);
            this.clientId = clientId;
            paused = false;
            idx = 0;
            elapsedBefore = 0;
            stretchStart = SystemClock.elapsedRealtime();
        }
        changed(true);
        return meta;
    }

    /** Closes the current source file and keeps its size in the meta. */
    public void pause() {
        synchronized (this) {
            if (clientId == null || paused) return;
            close();
            elapsedBefore += SystemClock.elapsedRealtime() - stretchStart;
            paused = true;
            RecStore.update(ctx, clientId, o -> {
                o.put("state", "paused");
                putBytes(o);
            });
        }
        changed(false);
    }

    /** Goes on in the next source file, src_<idx+1>.aac. */
    public void resume() {
        synchronized (this) {
            if (clientId == null || !paused) return;
            int next = idx + 1;
            try {
                recorder = open(RecStore.file(ctx, clientId, next));
            } catch (Exception e) {
                Log.w(TAG, "resume failed", e);
                return;
            }
            idx = next;
            paused = false;
            stretchStart = SystemClock.elapsedRealtime();
            RecStore.update(ctx, clientId, o -> {
                o.put("state", "recording");
                o.getJSONArray("files").put(new JSONObject().put("idx", next));
            });
        }
        changed(false);
    }

    /** Adds {t, note} at the current recording time t (seconds) and returns t; -1 when idle. */
    public double bookmark(String note) {
        double t;
        synchronized (this) {
            if (clientId == null) return -1;
            t = elapsedMs() / 1000.0;
            RecStore.update(ctx, clientId, o -> {
                o.getJSONArray("bookmarks").put(new JSONObject().put("t", t).put("note", note));
                o.put("metaDirty", true);
            });
        }
        changed(true);
        return t;
    }

    /** Ends the recording and returns its meta; an empty object when none is active. */
    public JSONObject stop() {
        JSONObject meta;
        synchronized (this) {
            if (clientId == null) return new JSONObject();
            if (!paused) {
                close();
                elapsedBefore += SystemClock.elapsedRealtime() - stretchStart;
            }
            long duration = elapsedBefore;
            meta = RecStore.update(ctx, clientId, o -> {
                o.put("state", "stopped");
                o.put("durationMs", duration);
                putBytes(o);
            });
            clientId = null;
            paused = false;
        }
        changed(true);
        return meta != null ? meta : new JSONObject();
    }

    /** Changes the active recording's title or courseId; null leaves a field as it is. */
    public void updateMeta(String title, String courseId) {
        synchronized (this) {
            if (clientId == null) return;
            RecStore.update(ctx, clientId, o -> {
                if (title != null) o.put("title", title);
                if (courseId != null) o.put("courseId", courseId);
                o.put("metaDirty", true);
            });
        }
        changed(true);
    }

    public synchronized String state() {
        return clientId == null ? "idle" : paused ? "paused" : "recording";
    }

    public synchronized String activeClientId() { return clientId; }

    /** Recording time, paused time left out. */
    public synchronized long elapsedMs() {
        if (clientId == null) return 0;
        return elapsedBefore + (paused ? 0 : SystemClock.elapsedRealtime() - stretchStart);
    }

    public synchronized JSONObject statusJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("state", state());
            if (clientId == null) return o;
            JSONObject meta = RecStore.read(ctx, clientId);
            if (meta == null) meta = new JSONObject();
            o.put("clientId", clientId);
            o.put("title", meta.optString("title", ""));
            o.put("courseId", meta.optString("courseId", ""));
            o.put("elapsedMs", elapsedMs());
            o.put("bookmarks", meta.optJSONArray("bookmarks") != null ? meta.optJSONArray("bookmarks") : new JSONArray());
        } catch (Throwable ignored) {}
        return o;
    }

    // Called outside the engine's lock: the service's notification reads the engine under its own.
    private void changed(boolean forUpload) {
        Bus.emit("state", statusJson());
        if (forUpload) RecorderService.refresh(ctx);
        else RecorderService.updateNotification(ctx);
        handler.removeCallbacks(levelTick);
        if ("recording".equals(state())) handler.post(levelTick);
    }

    private MediaRecorder open(File out) throws Exception {
        MediaRecorder r = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(ctx) : new MediaRecorder();
        try {
            r.setAudioSource(source(mic));
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioChannels(1);
            r.setAudioSamplingRate(44100);
            r.setAudioEncodingBitRate("high".equals(quality) ? 128000 : 64000);
            r.setOutputFile(out.getAbsolutePath());
            r.prepare();
            r.start();
            return r;
        } catch (Exception e) {
            r.release();
            throw e;
        }
    }

    private void close() {
        if (recorder == null) return;
        // stop() throws when nothing was recorded yet; the file is kept as it is.
        try { recorder.stop(); } catch (RuntimeException e) { Log.w(TAG, "stop: " + e.getMessage()); }
        recorder.release();
        recorder = null;
    }

    private void putBytes(JSONObject meta) throws Exception {
        JSONArray files = meta.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            File file = RecStore.file(ctx, clientId, f.optInt("idx"));
            if (file.exists()) f.put("bytes", file.length());
        }
    }

    private static int source(String mic) {
        if (mic == null) return MediaRecorder.AudioSource.MIC;
        switch (mic) {
            case "camcorder": return MediaRecorder.AudioSource.CAMCORDER;
            case "voice_recognition": return MediaRecorder.AudioSource.VOICE_RECOGNITION;
            case "unprocessed": return MediaRecorder.AudioSource.UNPROCESSED;
            default: return MediaRecorder.AudioSource.MIC;
        }
    }
}
