/*
 * Connects the web layer to the recording engine (RecEngine), the stored sessions (RecStore) and
 * the background RecorderService. On load it registers itself on Bus, so recorder events reach JS
 * listeners, and it creates the notification channels; on destroy it clears that registration. The
 * control methods act on the engine or the store, then kick the service with A_SYNC. configure
 * writes settings into Prefs' SharedPreferences and wakes the uploader. Sessions are keyed by
 * clientId: the one being recorded is changed through the engine, and the others through RecStore.
 */
package com.melberex.jozveh.plugins;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.melberex.jozveh.rec.Bus;
import com.melberex.jozveh.rec.Prefs;
import com.melberex.jozveh.rec.RecEngine;
import com.melberex.jozveh.rec.RecStore;
import com.melberex.jozveh.rec.RecorderService;

import java.util.List;

import org.json.JSONObject;

/**
 * API ضبط‌کننده برای WebView. رابطِ جاوااسکریپت (Capacitor "JozvehRecorder"):
 * checkPermissions / requestPermissions / configure / start / pause / resume / bookmark /
 * stop / getState / update / list / delete / addListener.
 */
@CapacitorPlugin(
    name = "JozvehRecorder",
    permissions = {
        @Permission(alias = "microphone", strings = { android.Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notifications", strings = { android.Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class JozvehRecorderPlugin extends Plugin implements Bus.Listener {

    @Override
    public void load() {
        Bus.set(this);
        // Channels are created at load, so notifications posted later have a channel on Android 8
        // and above.
        RecorderService.createChannels(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        Bus.clear(this);
    }

    // ===== رویدادها → WebView =====
    @Override
    public void onEvent(String name, JSONObject data) {
        // Only "level" events are dropped when no JS listener exists; every other event is
        // forwarded.
        if ("level".equals(name) && !hasListeners("level")) return; // level فقط اگر کسی گوش می‌دهد
        try {
            // A payload that fails to convert is ignored, so the emitter is not disturbed.
            notifyListeners(name, JSObject.fromJSONObject(data));
        } catch (Throwable ignored) {}
    }

    // ===== مجوزها =====
    private JSObject permState() {
        JSObject o = new JSObject();
        o.put("microphone", getPermissionState("microphone").toString());
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so it is reported as
        // "granted".
        o.put("notifications", Build.VERSION.SDK_INT >= 33 ? getPermissionState("notifications").toString() : "granted");
        return o;
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) { call.resolve(permState()); }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Notifications are requested only on API 33+, matching permState.
        String[] req = Build.VERSION.SDK_INT >= 33
            ? new String[]{"microphone", "notifications"} : new String[]{"microphone"};
        // "permsCallback" names the callback method by string, so renaming that method requires
        // changing this literal too.
        requestPermissionForAliases(req, call, "permsCallback");
    }

    // Resolves with the fresh state whatever the user chose; the caller must read the values.
    @PermissionCallback
    private void permsCallback(PluginCall call) { call.resolve(permState()); }

    /** باز کردنِ «تنظیماتِ اپلیکیشن» (برای وقتی مجوزِ میکروفون دائمی ممنوع شده — کاربر دستی آنجا فعال می‌کند). */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Throwable ignored) {}
        // Resolves even when the settings screen could not be opened.
        call.resolve();
    }

    // ===== پیکربندی/توکن =====
    @PluginMethod
    public void configure(PluginCall call) {
        SharedPreferences sp = Prefs.sp(getContext());
        SharedPreferences.Editor e = sp.edit();
        // Only options present in the call are written; absent keys keep their stored values.
        // Booleans map null to false, and apply writes asynchronously.
        if (call.hasOption("baseUrl")) e.putString("baseUrl", call.getString("baseUrl", ""));
        if (call.hasOption("token")) e.putString("token", call.getString("token", ""));
        if (call.hasOption("wifiOnly")) e.putBoolean("wifiOnly", Boolean.TRUE.equals(call.getBoolean("wifiOnly")));
        if (call.hasOption("autoFinalize")) e.putBoolean("autoFinalize", Boolean.TRUE.equals(call.getBoolean("autoFinalize")));
        if (call.hasOption("deleteAfterUpload")) e.putBoolean("deleteAfterUpload", Boolean.TRUE.equals(call.getBoolean("deleteAfterUpload")));
        if (call.hasOption("liveUpload")) e.putBoolean("liveUpload", Boolean.TRUE.equals(call.getBoolean("liveUpload")));
        e.apply();
        // The uploader is woken so it can see changed settings.
        RecorderService.wakeUploader();
        call.resolve();
    }

    // ===== کنترلِ ضبط =====
    @PluginMethod
    public void start(PluginCall call) {
        // Without a granted microphone the engine is never touched.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("اجازه‌ی میکروفون داده نشده است");
            return;
        }
        String clientId = call.getString("clientId");
        if (clientId == null || clientId.isEmpty()) { call.reject("clientId لازم است"); return; }
        try {
            // quality defaults to "standard" and mic to "mic"; any exception from the engine
            // rejects with its message.
            JSONObject meta = RecEngine.get().start(getContext(), clientId,
                call.getString("title", ""), call.getString("courseId", ""),
                call.getString("quality", "standard"), call.getString("mic", "mic"));
            RecorderService.kick(getContext(), RecorderService.A_SYNC);
            call.resolve(JSObject.fromJSONObject(meta));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void pause(PluginCall call) { RecEngine.get().pause(); call.resolve(safe(RecEngine.get().statusJson())); }

    @PluginMethod
    public void resume(PluginCall call) { RecEngine.get().resume(); call.resolve(safe(RecEngine.get().statusJson())); }

    @PluginMethod
    public void bookmark(PluginCall call) {
        // The double returned by the engine is passed back unchanged as t.
        double t = RecEngine.get().bookmark(call.getString("note", ""));
        JSObject o = new JSObject(); o.put("t", t); call.resolve(o);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The engine's final meta is returned after the service is kicked to sync.
        JSONObject meta = RecEngine.get().stop();
        RecorderService.kick(getContext(), RecorderService.A_SYNC);
        call.resolve(safe(meta));
    }

    @PluginMethod
    public void getState(PluginCall call) { call.resolve(safe(RecEngine.get().statusJson())); }

    @PluginMethod
    public void update(PluginCall call) {
        String clientId = call.getString("clientId");
        // hasOption separates absent (null, left unchanged) from present (possibly ""); e.g.
        // {clientId, title:"X"} changes only the title.
        String title = call.hasOption("title") ? call.getString("title", "") : null;
        String courseId = call.hasOption("courseId") ? call.getString("courseId", "") : null;
        // A null clientId matches neither branch and just resolves.
        if (clientId != null && clientId.equals(RecEngine.get().activeClientId())) {
            RecEngine.get().updateMeta(title, courseId);
        } else if (clientId != null) {
            // Stored sessions are edited on disk and marked metaDirty before the sync kick.
            RecStore.update(getContext(), clientId, o -> {
                if (title != null) o.put("title", title);
                if (courseId != null) o.put("courseId", courseId);
                o.put("metaDirty", true);
            });
            RecorderService.kick(getContext(), RecorderService.A_SYNC);
        }
        call.resolve();
    }

    @PluginMethod
    public void list(PluginCall call) {
        List<JSONObject> all = RecStore.list(getContext());
        JSArray arr = new JSArray();
        for (JSONObject m : all) {
            // اعلام‌شده و فایل‌ها پاک‌شده: پنهان
            if (m.optBoolean("readyNotified", false) && m.optBoolean("filesDeleted", false)) continue;
            arr.put(RecStore.toPublic(getContext(), m));
        }
        JSObject out = new JSObject();
        out.put("items", arr);
        call.resolve(out);
    }

    @PluginMethod
    public void delete(PluginCall call) {
        String clientId = call.getString("clientId");
        // The session being recorded cannot be deleted; a null clientId resolves with nothing
        // deleted.
        if (clientId != null && clientId.equals(RecEngine.get().activeClientId())) {
            call.reject("اول ضبط را تمام کنید"); return;
        }
        if (clientId != null) RecStore.delete(getContext(), clientId);
        call.resolve();
    }

    /** توقف/ادامهٔ دستیِ آپلودِ یک جلسه. */
    @PluginMethod
    public void pauseUpload(PluginCall call) {
        String clientId = call.getString("clientId");
        // An absent paused option means pause. Resuming clears error and kicks a sync, while
        // pausing only wakes the uploader.
        boolean paused = Boolean.TRUE.equals(call.getBoolean("paused", true));
        if (clientId == null) { call.reject("clientId لازم است"); return; }
        RecStore.update(getContext(), clientId, o -> {
            o.put("uploadPaused", paused); if (!paused) o.put("error", "");
        });
        if (!paused) RecorderService.kick(getContext(), RecorderService.A_SYNC);
        else RecorderService.wakeUploader();
        call.resolve();
    }

    /** شروعِ دستیِ همگام‌سازی، اگر جلسه‌ی در انتظارِ آپلود یا ضبطِ فعالی باشد. */
    @PluginMethod
    public void syncNow(PluginCall call) {
        boolean hasPending = false;
        // The first session that is not deleted, readyNotified or uploadPaused counts as pending;
        // a sync is also kicked while a recording is active.
        for (JSONObject m : RecStore.list(getContext())) {
            if (m.optBoolean("deleted", false) || m.optBoolean("readyNotified", false) || m.optBoolean("uploadPaused", false)) continue;
            hasPending = true; break;
        }
        if (hasPending || RecEngine.get().activeClientId() != null) RecorderService.kick(getContext(), RecorderService.A_SYNC);
        call.resolve();
    }

    /** مسیرِ ذخیره‌شده از intentِ باز شدن را (اگر باشد) برمی‌گرداند و پاک می‌کند. */
    @PluginMethod
    public void consumeLaunchRoute(PluginCall call) {
        JSObject out = new JSObject();
        // Returns and clears the route MainActivity saved from the launch intent; "route" is left
        // out when none is stored.
        String p = Prefs.takePendingRoute(getContext());
        if (p != null) out.put("route", p);
        call.resolve(out);
    }

    private static JSObject safe(JSONObject o) {
        // Any conversion failure yields an empty object, so callers still resolve.
        try { return JSObject.fromJSONObject(o); } catch (Throwable e) { return new JSObject(); }
    }
}
