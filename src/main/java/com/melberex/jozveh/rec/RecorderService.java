/*
 * Runs as a foreground service that relays notification actions to the recording engine and drives
 * an Uploader it creates in onCreate and shuts down in onDestroy. Each start command promotes the
 * service to foreground first, then applies the action, re-renders the notification and wakes the
 * uploader. updateForeground chooses between the recording notification, with a wake lock and the
 * microphone service type, and the upload-status notification, based on the engine's state. The
 * static instance lets other code reach the live service; while it is null, refresh,
 * updateNotification and wakeUploader do nothing. maybeStop ends the service only when no client
 * is active and the uploader reports no work.
 */
package com.melberex.jozveh.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.melberex.jozveh.MainActivity;
import com.melberex.jozveh.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Single foreground service that owns the whole recording + deferred-upload pipeline. It is sticky so a
 * recording in progress keeps going and queued uploads resume. While recording it shows the recording
 * notification, otherwise the upload status; once idle with the upload queue drained it stops itself.
 */
public class RecorderService extends Service {

    private static final String TAG = "JozvehSvc";
    // Intent actions handled by onStartCommand.
    public static final String A_PAUSE = "pause";
    public static final String A_RESUME = "resume";
    public static final String A_BOOKMARK = "bookmark";
    public static final String A_STOP = "stop";
    /**
     * Default action when none is given. It changes nothing in the engine and only refreshes the
     * notification and wakes the uploader.
     */
    public static final String A_SYNC = "sync";

    /**
     * The recording and upload notifications share this id, so each replaces the other in place.
     * Result notifications use their own ids.
     */
    public static final int NID = 4101;
    public static final String CH_REC = "jozveh_rec";
    public static final String CH_DONE = "jozveh_done";

    /**
     * Created in onCreate and shut down in onDestroy.
     */
    private Uploader uploader;
    /**
     * Held while the engine state is anything other than idle.
     */
    private PowerManager.WakeLock wake;
    // Whether the service currently holds foreground state.
    private boolean inForeground = false;
    /**
     * Volatile so static callers on other threads see the current service. It is set in onCreate
     * and cleared in onDestroy.
     */
    private static volatile RecorderService instance;

    /** Start/keep the service running. */
    public static void kick(Context ctx, String action) {
        // A null action becomes A_SYNC. If the platform refuses the start, the exception is logged
        // and swallowed, so the caller gets no signal.
        Intent i = new Intent(ctx, RecorderService.class).setAction(action == null ? A_SYNC : action);
        try {
            ContextCompat.startForegroundService(ctx, i);
        } catch (Throwable t) {
            Log.w(TAG, "startForegroundService failed", t);
        }
    }

    /** Update the ongoing notification in place and nudge the uploader. */
    public static void refresh(Context ctx) {
        // Unlike kick, this never starts the service; it only acts on an instance that is already
        // running.
        RecorderService s = instance;
        if (s != null) {
            s.updateForeground();
            if (s.uploader != null) s.uploader.wake();
        }
    }

    public static void updateNotification(Context ctx) {
        RecorderService s = instance;
        if (s != null) s.updateForeground();
    }

    public static void wakeUploader() {
        RecorderService s = instance;
        if (s != null && s.uploader != null) s.uploader.wake();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the uploader starts, and channels are created before any notification
        // is built.
        instance = this;
        createChannels(this);
        uploader = new Uploader(this);
        uploader.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Becomes a foreground service immediately (mandatory within the 5s window).
        updateForeground();
        // A sticky restart delivers a null intent, which is handled as a plain sync.
        String action = intent != null ? intent.getAction() : A_SYNC;
        RecEngine engine = RecEngine.get();
        if (A_PAUSE.equals(action)) {
            engine.pause();
        } else if (A_RESUME.equals(action)) {
            engine.resume();
        } else if (A_BOOKMARK.equals(action)) {
            engine.bookmark("");
        } else if (A_STOP.equals(action)) {
            JSONObject finished = engine.stop();
            // Route the user to the finished recording.
            String cid = finished.optString("clientId", null);
            // Stores the route to the finished recording for the app to pick up.
            if (cid != null) Prefs.setPendingRoute(this, "/l/" + cid);
        }
        // The second render shows the state after the action; after a stop, for example, the
        // upload notification replaces the recording one.
        updateForeground();
        uploader.wake();
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // arrives as the null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // User swiped the app away. Do NOT pause or stop — keep recording & uploading.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (uploader != null) uploader.shutdown();
        releaseWake();
        instance = null;
        super.onDestroy();
    }

    /** Stop the foreground service only when truly idle (no recording + empty upload queue). */
    void maybeStop() {
        RecEngine engine = RecEngine.get();
        boolean idle = engine.activeClientId() == null;
        boolean noWork = uploader == null || !uploader.hasWork();
        if (idle && noWork) {
            Log.i(TAG, "idle → stop");
            stopForegroundCompat();
            stopSelf();
        }
    }

    private void acquireWake() {
        // An existing held lock is reused. Because the lock is not reference counted, a single
        // release frees it however often acquire ran.
        if (wake != null && wake.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jozveh:rec");
        wake.setReferenceCounted(false);
        // Bound it: ~6h cap as a safety net (released once the engine is idle).
        wake.acquire(6 * 60 * 60 * 1000L);
    }

    private void releaseWake() {
        try {
            if (wake != null && wake.isHeld()) wake.release();
        } catch (Throwable ignore) {}
    }

    private void stopForegroundCompat() {
        // Also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        inForeground = false;
    }

    /** Decide the ongoing notification + foreground type based on current state; promote the service. */
    synchronized void updateForeground() {
        RecEngine engine = RecEngine.get();
        String state = engine.state();
        boolean recording = !"idle".equals(state);
        if (recording) acquireWake(); else releaseWake();

        Notification n = recording ? recordingNotification(engine) : uploadNotification();
        try {
            // The typed startForeground exists from API 29, and the microphone type is added only
            // from API 30.
            if (Build.VERSION.SDK_INT >= 29) {
                int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                if (recording && Build.VERSION.SDK_INT >= 30) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                startForeground(NID, n, types);
            } else {
                startForeground(NID, n);
            }
            inForeground = true;
        } catch (Throwable t) {
            Log.w(TAG, "startForeground failed", t);
            // Last resort: retry with the data-sync type only.
            try {
                // This retry drops the microphone type and keeps only data sync.
                if (Build.VERSION.SDK_INT >= 29) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                inForeground = true;
            } catch (Throwable ignore) {}
        }
    }

    // ── notifications ────────────────────────────────────────────────────────

    private PendingIntent openApp(String route, int req) {
        // The request code keeps the PendingIntents for different routes apart, so
        // FLAG_UPDATE_CURRENT does not overwrite one route's extra with another's.
        Intent i = new Intent(this, MainActivity.class);
        // Bring the existing task to the front and forward the deep-link route.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (route != null) i.putExtra("route", route);
        return PendingIntent.getActivity(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent action(String act, int req) {
        Intent i = new Intent(this, RecorderService.class).setAction(act);
        // From API 26 the service is started through the foreground path, because onStartCommand
        // promotes it right away.
        if (Build.VERSION.SDK_INT >= 26) {
            return PendingIntent.getForegroundService(this, req, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification recordingNotification(RecEngine engine) {
        JSONObject st = engine.statusJson();
        String title = st.optString("title", "");
        // Falls back to a default title when the engine status has none.
        if (title.isEmpty()) title = "جلسه\u200cی تازه";
        boolean paused = "paused".equals(engine.state());
        long elapsed = engine.elapsedMs();

        // Notification accent colour (#E0584F).
        int color = 0xFFE0584F;

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_REC)
                .setSmallIcon(R.drawable.ic_stat_rec)
                .setContentTitle(paused ? "ضبط متوقف است" : "در حالِ ضبط")
                .setContentText(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(color)
                .setContentIntent(openApp("/record", 1));

        // Running chronometer that freezes when paused (setWhen anchors it at the real elapsed start).
        if (paused) {
            b.setUsesChronometer(false);
            // Paused shows a fixed elapsed time from fmt instead of a running clock.
            b.setSubText(fmt(elapsed));
            b.addAction(0, "ادامه", action(A_RESUME, 11));
        } else {
            b.setUsesChronometer(true);
            // Anchoring when at now minus elapsed makes the chronometer read the elapsed time;
            // with elapsed 90,000 ms it shows 1:30.
            b.setWhen(System.currentTimeMillis() - elapsed);
            b.addAction(0, "مکث", action(A_PAUSE, 12));
        }
        // Bookmark and stop are always offered; only pause and resume swap places.
        b.addAction(0, "مهم بود", action(A_BOOKMARK, 13));
        b.addAction(0, "پایان", action(A_STOP, 14));
        return b.build();
    }

    private Notification uploadNotification() {
        String status = uploader != null ? uploader.statusText() : "در حالِ ارسال…";
        // Without an uploader, default status text is shown with no progress bar.
        int pct = uploader != null ? uploader.percent() : -1; // -1 = no progress bar

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_REC)
                .setSmallIcon(R.drawable.ic_stat_rec)
                .setContentTitle("جزوه\u200cیار")
                .setContentText(status)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setColor(0xFF1B2E8C)
                .setContentIntent(openApp("/", 2));
        // The bar appears only for 0 through 99; -1 or 100 hides it.
        if (pct >= 0 && pct < 100) b.setProgress(100, pct, false);
        return b.build();
    }

    /** Refresh upload progress, only if no recording owns the notification. */
    void refreshUploadNotification() {
        // Checks the active client rather than the state string that updateForeground uses.
        if (RecEngine.get().activeClientId() == null) updateForeground();
    }

    /** Post a tappable "done/failed" result notification for one recording. */
    void notifyDone(String serverId, String title, boolean succeeded, String error) {
        // The notification id and the request code both come from serverId.hashCode(), so each
        // server recording gets its own entry, and a later result for the same id replaces it.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String name = (title == null || title.isEmpty()) ? "جلسه\u200cی شما" : "«" + title + "»";
        String body = succeeded ? ("متنِ " + name + " آماده است؛ حالا می\u200cتوانید جزوه بسازید.")
                : (error == null ? "دوباره تلاش کنید" : error);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_DONE)
                .setSmallIcon(R.drawable.ic_stat_rec)
                .setContentTitle(succeeded ? "متن آماده است" : "رونویسی انجام نشد")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(succeeded
                        ? ("متنِ " + name + " آماده است؛ حالا می\u200cتوانید جزوه، خلاصه و آزمون بسازید.")
                        : (name + ": " + body)))
                .setAutoCancel(true)
                .setColor(0xFF1B2E8C)
                .setContentIntent(openApp("/r/" + serverId, serverId.hashCode()));
        try {
            nm.notify(serverId.hashCode(), b.build());
        } catch (Throwable ignore) {}
    }

    /**
     * For example 3,725,000 ms gives 3725 s, shown as "1:02:05", and 65,000 ms gives "1:05".
     * Locale.US keeps the digits ASCII.
     */
    private static String fmt(long ms) {
        long s = ms / 1000;
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    // ── channels ─────────────────────────────────────────────────────────────

    public static void createChannels(Context ctx) {
        // Does nothing below API 26. Creating a channel that already exists does not reset the
        // user's settings for it.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel rec = new NotificationChannel(CH_REC, "ضبط و ارسال",
                NotificationManager.IMPORTANCE_LOW);
        rec.setDescription("نمایشِ ضبطِ در جریان و ارسالِ پس\u200cزمینه");
        rec.setShowBadge(false);
        rec.setSound(null, null);
        // The ongoing channel is low importance, silent and without a badge. The result channel
        // below uses default importance so results can alert.
        nm.createNotificationChannel(rec);

        NotificationChannel done = new NotificationChannel(CH_DONE, "آماده\u200cشدنِ متن",
                NotificationManager.IMPORTANCE_DEFAULT);
        done.setDescription("خبرِ آماده\u200cشدنِ رونویسیِ جلسه");
        nm.createNotificationChannel(done);
    }
}
