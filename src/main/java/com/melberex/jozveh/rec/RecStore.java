/*
 * Keeps per-recording metadata as JSON on disk, one directory per client id under the app's files
 * directory, holding meta.json beside src_<idx>.aac source files. read, write, update and the scan
 * inside list all hold the class monitor, so update's read-modify-write cannot interleave with
 * another store write in this process. write replaces meta.json through a synced temp file and a
 * rename. list also turns leftover recording or paused metas into interrupted unless the engine
 * reports that client as active, and sorts newest first. fileBytes, uploadedBytes and toPublic
 * derive sizes and upload progress from each meta's files and uploaded entries.
 */
package com.melberex.jozveh.rec;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tiny on-disk store for recording metadata + chunk progress. One JSON meta file per clientId under
 * filesDir/recordings/<clientId>/meta.json. Written atomically under a process-wide lock so the
 * recorder and uploader can coordinate.
 */
public final class RecStore {
    private static final String TAG = "JozvehStore";
    private static boolean recovered;

    private RecStore() {}

    /**
     * Creates filesDir/recordings on first use, so callers that list it or nest directories under
     * it need no existence check.
     */
    public static File root(Context ctx) {
        File d = new File(ctx.getFilesDir(), "recordings");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Does not create the directory; write creates it on first save. The id passes through safe,
     * so ids that differ only in replaced characters share one directory, e.g. "a b" and "a:b"
     * both map to "a_b".
     */
    public static File dir(Context ctx, String clientId) {
        return new File(root(ctx), safe(clientId));
    }

    /** File path for source idx: src_<idx>.aac */
    public static File file(Context ctx, String clientId, int idx) {
        return new File(dir(ctx, clientId), "src_" + idx + ".aac");
    }

    /**
     * A null id maps to "x"; for example "lec 1/2" becomes "lec_1_2". Already sanitized names come
     * back unchanged, which lets listLocked pass directory names straight back in as ids.
     */
    private static String safe(String s) {
        // Replace anything outside a safe filename charset.
        return s == null ? "x" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Returns null both when meta.json is absent and when reading or parsing fails (logged), so
     * callers cannot tell a missing recording from a corrupt one. The whole file is buffered in 8
     * KB chunks and decoded as UTF-8.
     */
    public static synchronized JSONObject read(Context ctx, String clientId) {
        File f = new File(dir(ctx, clientId), "meta.json");
        if (!f.exists()) return null;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            }
            return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Log.w(TAG, "read meta failed " + clientId, t);
            return null;
        }
    }

    /**
     * The meta must carry a string "clientId", which picks the directory; without it getString
     * throws, the failure is logged and nothing is written. Errors are swallowed, so callers get
     * no signal that a save failed.
     */
    public static synchronized void write(Context ctx, JSONObject meta) {
        try {
            String id = meta.getString("clientId");
            File d = dir(ctx, id);
            if (!d.exists()) d.mkdirs();
            File f = new File(d, "meta.json");
            File tmp = new File(d, "meta.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                // Forcing the bytes to disk before the rename means meta.json is replaced only by
                // a fully written copy.
                out.getFD().sync();
            }
            // If rename cannot replace an existing target, the old file is deleted and the rename
            // retried. read takes the same lock, so no reader in this process sees the moment
            // between the two steps.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        } catch (Throwable t) {
            Log.w(TAG, "write meta failed", t);
        }
    }

    /** Read-modify-write under the lock. */
    public interface Mutator { void apply(JSONObject meta) throws Exception; }

    /**
     * Returns null without calling the mutator when no meta exists. If the mutator throws, nothing
     * is written, but the returned object still carries any changes made before the throw. The
     * nested read and write take the lock this method already holds, which Java monitors allow.
     */
    public static synchronized JSONObject update(Context ctx, String clientId, Mutator m) {
        JSONObject meta = read(ctx, clientId);
        if (meta == null) return null;
        try {
            m.apply(meta);
            write(ctx, meta);
        } catch (Throwable t) {
            Log.w(TAG, "update failed", t);
        }
        return meta;
    }

    /**
     * The active id is fetched before the store lock is taken, so the engine call never runs while
     * that lock is held.
     */
    public static List<JSONObject> list(Context ctx) {
        // A meta left in a live state (recording / paused) while not the engine's active recording is an
        // orphan — mark it interrupted so it isn't shown as live. The active client is left alone.
        String active = RecEngine.get().activeClientId();
        synchronized (RecStore.class) {
            return listLocked(ctx, active);
        }
    }

    /**
     * Skips plain files and directories whose meta cannot be read. Demoted metas are written back
     * before being returned, so the list already shows interrupted. Sorting compares b before a,
     * giving descending startedAt (200 before 100); a meta without startedAt counts as 0 and sorts
     * last.
     */
    private static List<JSONObject> listLocked(Context ctx, String active) {
        List<JSONObject> out = new ArrayList<>();
        File[] kids = root(ctx).listFiles();
        if (kids == null) return out;
        for (File k : kids) {
            if (!k.isDirectory()) continue;
            JSONObject m = read(ctx, k.getName());
            if (m == null) continue;
            String st = m.optString("state");
            // When no recording is active, active is null and the equals check is false, so every
            // live-looking meta gets demoted.
            if (("recording".equals(st) || "paused".equals(st)) && !m.optString("clientId").equals(active)) {
                try {
                    m.put("state", "interrupted");
                    write(ctx, m);
                } catch (Throwable ignore) {}
            }
            out.add(m);
        }
        Collections.sort(out, (a, b) -> Long.compare(b.optLong("startedAt"), a.optLong("startedAt")));
        return out;
    }

    /** Total bytes of the listed source files; a missing file counts with its recorded size. */
    public static long fileBytes(Context ctx, JSONObject meta) {
        // For each listed source, the file's current length is used if it exists, otherwise its
        // recorded bytes; e.g. src_0 on disk at 5000 plus a missing src_1 recorded as 3000 gives
        // 8000.
        JSONArray files = meta.optJSONArray("files");
        if (files == null) return 0;
        long total = 0;
        for (int i = 0; i < files.length(); i++) {
            File f = file(ctx, meta.optString("clientId"), files.optJSONObject(i).optInt("idx"));
            total += f.exists() ? f.length() : files.optJSONObject(i).optLong("bytes", 0);
        }
        return total;
    }

    /** Total uploaded byte offset across sources. */
    public static long uploadedBytes(JSONObject meta) {
        // Sums every value in the uploaded object, counting non-numeric ones as 0;
        // {"0":4096,"1":1024} gives 5120.
        JSONObject up = meta.optJSONObject("uploaded");
        if (up == null) return 0;
        long t = 0;
        Iterator<String> it = up.keys();
        while (it.hasNext()) t += up.optLong(it.next(), 0);
        return t;
    }

    /**
     * Deletes each direct child and then the directory, without checking results or taking the
     * store lock.
     */
    public static void delete(Context ctx, String clientId) {
        File d = dir(ctx, clientId);
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) k.delete();
        d.delete();
    }

    /** Public-facing meta for the UI / API. */
    public static JSONObject toPublic(Context ctx, JSONObject meta) {
        // Every key is written with a default, so consumers always see the full shape. If anything
        // throws midway, the partly filled object is returned.
        JSONObject o = new JSONObject();
        try {
            String id = meta.optString("clientId");
            o.put("clientId", id);
            o.put("title", meta.optString("title", ""));
            o.put("courseId", meta.optString("courseId", ""));
            o.put("startedAt", meta.optLong("startedAt"));
            o.put("durationMs", meta.optLong("durationMs"));
            o.put("state", meta.optString("state"));
            o.put("serverId", meta.optString("serverId", ""));
            o.put("uploadState", meta.optString("uploadState", "pending"));
            o.put("finalized", meta.optBoolean("finalized", false));
            o.put("error", meta.optString("error", ""));
            o.put("deleted", meta.optBoolean("deleted", false));
            o.put("uploadPaused", meta.optBoolean("uploadPaused", false));
            o.put("bookmarks", meta.optJSONArray("bookmarks") != null ? meta.optJSONArray("bookmarks") : new JSONArray());
            long diskBytes = fileBytes(ctx, meta);
            long progress = uploadedBytes(meta);
            // Once the local files are deleted, report the stored total as both size and progress.
            if (meta.optBoolean("filesDeleted", false)) {
                // Example: totalBytes 9000 with 8800 uploaded reports 9000 for both size and
                // progress. Without totalBytes, the uploaded sum stands in for the size.
                diskBytes = meta.optLong("totalBytes", progress);
                progress = diskBytes;
            }
            o.put("bytes", diskBytes);
            // Clamping keeps progress from exceeding size, e.g. 6000 uploaded against 5000 on disk
            // reports 5000.
            o.put("uploadedBytes", Math.min(progress, diskBytes));
            JSONArray files = new JSONArray();
            JSONArray metaFiles = meta.optJSONArray("files");
            // Hide the media once it's been deleted locally.
            if (metaFiles != null && !meta.optBoolean("filesDeleted", false)) {
                for (int i = 0; i < metaFiles.length(); i++) {
                    int idx = metaFiles.optJSONObject(i).optInt("idx");
                    File f = file(ctx, id, idx);
                    // Sources whose file is gone are left out, so this array can be shorter than
                    // the meta's files list.
                    if (!f.exists()) continue;
                    JSONObject fo = new JSONObject();
                    fo.put("idx", idx);
                    fo.put("path", f.getAbsolutePath());
                    fo.put("bytes", f.length());
                    files.put(fo);
                }
            }
            o.put("files", files);
        } catch (Throwable ignore) {}
        return o;
    }
}
