package com.melberex.jozveh.rec;

import org.json.JSONObject;

/** Hands the engine's and uploader's events, from any thread, to the one listener (the plugin). */
public final class Bus {
    public interface Listener { void onEvent(String name, JSONObject data); }

    private static volatile Listener listener;

    private Bus() {}

    public static synchronized void set(Listener l) { listener = l; }

    /** Removes l only while it is still the listener set, so an older instance can't clear a newer one. */
    public static synchronized void clear(Listener l) {
        if (listener == l) listener = null;
    }

    /** Dropped when no listener is set. */
    public static void emit(String name, JSONObject data) {
        Listener l = listener;
        if (l != null) l.onEvent(name, data);
    }
}
