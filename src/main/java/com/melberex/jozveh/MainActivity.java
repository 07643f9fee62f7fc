package com.melberex.jozveh;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;
import com.melberex.jozveh.plugins.JozvehFilesPlugin;
import com.melberex.jozveh.plugins.JozvehRecorderPlugin;
import com.melberex.jozveh.plugins.JozvehUpdatePlugin;
import com.melberex.jozveh.rec.Prefs;

/**
 * The render-process listener and plugins go on bridgeBuilder; they take effect only if added
 * before super.onCreate builds the bridge.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // قبل از super (که bridge را می‌سازد)
        registerPlugin(JozvehRecorderPlugin.class);
        registerPlugin(JozvehFilesPlugin.class);
        registerPlugin(JozvehUpdatePlugin.class);
        // اگر پردازشِ رندرِ WebView از بین برود، WebView را برمی‌داریم و اکتیویتی را دوباره می‌سازیم.
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                runOnUiThread(() -> {
                    try {
                        // Detaching before destroy leaves no destroyed WebView in the layout;
                        // recreate() then builds a new bridge and WebView.
                        ViewGroup p = (ViewGroup) view.getParent();
                        if (p != null) p.removeView(view);
                        view.destroy();
                    } catch (Exception ignored) {}
                    recreate();
                });
                return true; // خودمان مدیریت کردیم؛ اپ بسته نشود
            }
        });
        super.onCreate(savedInstanceState);
        captureRoute(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent, so a later recreate() starts from it.
        setIntent(intent);
        captureRoute(intent);
    }

    /** مسیرِ رسیده در extra «route» را در Prefs نگه می‌دارد و از intent حذف می‌کند. */
    private void captureRoute(Intent intent) {
        if (intent == null) return;
        String r = intent.getStringExtra("route");
        if (r == null || r.isEmpty()) return;
        Prefs.setPendingRoute(this, r);
        // With the extra gone, recreate() runs captureRoute on the same intent without storing the
        // route again.
        intent.removeExtra("route");
    }
}
