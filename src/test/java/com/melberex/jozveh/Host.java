package com.melberex.jozveh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.melberex.jozveh.rec.RecEngine;
import com.melberex.jozveh.rec.RecStore;
import com.melberex.jozveh.rec.RecorderService;

import java.io.File;
import java.io.FileOutputStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: plays Android and the page around the real MainActivity under Robolectric. It posts
 * the page's plugin calls through Capacitor's MessageHandler, runs RecorderService through a
 * ServiceController when the app starts it, delivers intents for MainActivity, answers permission
 * requests as Allow and gives a connected network. Its shadows are named in robolectric.properties.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> activity;
    public ServiceController<RecorderService> service;
    /** Activities the app started other than MainActivity (choosers, settings, viewers). */
    public final List<Intent> started = new ArrayList<>();
    /** Events that reached the page's listeners: "<eventName> <data>". */
    public final List<String> events = new ArrayList<>();
    private final Map<String, String> listeners = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private int seq, startId;

    public Host(Intent launch) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        network(false);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        pump();
    }

    public MainActivity activity() { return activity.get(); }

    public WebView webView() { return activity().getBridge().getWebView(); }

    /** A connected network, Wi-Fi or (metered) mobile. */
    public void network(boolean metered) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = metered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Posts Plugin.method(options) as the page does and returns Capacitor's answer ({success, data,
     * error}), or null when none came in 10 s; addListener calls return null, their later answers
     * land in events.
     */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++seq);
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options == null || options.isEmpty() ? "{}" : options));
        if ("addListener".equals(method)) listeners.put(id, msg.getJSONObject("options").optString("eventName"));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        if (listeners.containsKey(id)) { pump(); return null; }
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            JSONObject answer = pump().remove(id);
            if (answer != null) return answer;
        }
        return null;
    }

    /** The resolved data of a call that must succeed. */
    public JSONObject ok(String plugin, String method, String options) throws Exception {
        JSONObject r = call(plugin, method, options);
        if (r == null || !r.optBoolean("success")) throw new AssertionError(plugin + "." + method + ": " + r);
        return r.optJSONObject("data") != null ? r.optJSONObject("data") : new JSONObject();
    }

    /** Appends bytes to the active recording's current source file, as the microphone would. */
    public void mic(int bytes) throws Exception {
        String id = RecEngine.get().activeClientId();
        JSONArray files = RecStore.read(app, id).getJSONArray("files");
        File f = RecStore.file(app, id, files.getJSONObject(files.length() - 1).getInt("idx"));
        byte[] audio = new byte[bytes];
        new Random(bytes).nextBytes(audio);
        try (FileOutputStream out = new FileOutputStream(f, true)) { out.write(audio); }
    }

    /** Lets ms pass, for the app's clock and the uploader's thread alike. */
    public void waitMs(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 50) {
            Thread.sleep(Math.min(50, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
            pump();
        }
    }

    /** Runs what is due on the main thread and does Android's part; returns the call answers that arrived. */
    public Map<String, JSONObject> pump() {
        Map<String, JSONObject> answers = new HashMap<>();
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest req = shadowOf((Activity) activity()).getLastRequestedPermission();
            if (req != null && req != answered) {
                answered = req;
                shadowOf(app).grantPermissions(req.requestedPermissions);
                int[] granted = new int[req.requestedPermissions.length];
                for (int i = 0; i < granted.length; i++) granted[i] = PackageManager.PERMISSION_GRANTED;
                activity().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(RecorderService.class, i).create();
                service.withIntent(i).startCommand(0, ++startId);
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    activity.newIntent(i);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                    started.add(i);
                }
            }
        }
        synchronized (Scripts.evaluated) {
            for (String s : Scripts.evaluated) {
                int at = s.indexOf("fromNative(");
                if (at < 0) continue;
                try {
                    JSONObject r = new JSONObject(s.substring(at + 11, s.lastIndexOf(')')));
                    String id = r.optString("callbackId");
                    if (listeners.containsKey(id)) events.add(listeners.get(id) + " " + r.optJSONObject("data"));
                    else answers.put(id, r);
                } catch (Exception ignored) {}
            }
            Scripts.evaluated.clear();
        }
        return answers;
    }

    /** The app's posted notifications. */
    public List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** The posted notification with this title, or null. */
    public Notification notification(String title) {
        for (Notification n : notifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /** Taps the notification action with this title, or with null, the content of the first notification. */
    public void tap(String action) throws Exception {
        for (Notification n : notifications()) {
            if (action == null) { n.contentIntent.send(); pump(); return; }
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (action.contentEquals(a.title)) { a.actionIntent.send(); pump(); return; }
            }
        }
        throw new AssertionError("no notification action " + action);
    }

    public void close() {
        RecEngine.get().stop();
        if (service != null) service.destroy();
        activity.pause().stop().destroy();
    }

    /** Keeps every script that the bridge runs in the WebView: call answers and events. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> evaluated = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (evaluated) { evaluated.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    /** A device has a service-worker controller; Robolectric gives none. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
