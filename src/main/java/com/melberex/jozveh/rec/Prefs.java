package com.melberex.jozveh.rec;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, as JozvehRecorderPlugin.configure writes them, and the route that the last
 * launch intent brought for the page to take.
 */
public final class Prefs {
    private static final String ROUTE = "pendingRoute";

    private Prefs() {}

    public static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("jozveh", Context.MODE_PRIVATE);
    }

    public static String baseUrl(Context ctx) { return sp(ctx).getString("baseUrl", ""); }

    public static String token(Context ctx) { return sp(ctx).getString("token", ""); }

    public static boolean wifiOnly(Context ctx) { return sp(ctx).getBoolean("wifiOnly", false); }

    public static boolean autoFinalize(Context ctx) { return sp(ctx).getBoolean("autoFinalize", true); }

    public static boolean deleteAfterUpload(Context ctx) { return sp(ctx).getBoolean("deleteAfterUpload", false); }

    public static boolean liveUpload(Context ctx) { return sp(ctx).getBoolean("liveUpload", true); }

    public static void setPendingRoute(Context ctx, String route) {
        sp(ctx).edit().putString(ROUTE, route).apply();
    }

    /** The kept route, once: it is cleared as it is taken. Null when none is kept. */
    public static synchronized String takePendingRoute(Context ctx) {
        String route = sp(ctx).getString(ROUTE, null);
        if (route != null) sp(ctx).edit().remove(ROUTE).apply();
        return route;
    }
}
