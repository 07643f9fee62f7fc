/*
 * Gives the web layer helpers to share or copy text, fetch a file over HTTP and hand it to the
 * system share sheet or download queue, print the current WebView, keep the screen on and open
 * URLs. Each method reads its options from the PluginCall and settles that call itself.
 * saveToDownloads hands the same call to downloadAndShare below API 29. File names pass through
 * safeName before they become paths. Network and file work runs on a separate thread, while window
 * and print work is posted to the UI thread.
 */
package com.melberex.jozveh.plugins;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ابزارهای اشتراک/ذخیره و چاپِ اسناد.
 * رابطِ جاوااسکریپت (Capacitor "JozvehFiles"):
 *   shareText({title,text}) | copyText({text})
 *   downloadAndShare({url,filename,mime})  — دانلود + شِیت اشتراک
 *   saveToDownloads({url,filename,mime})   — مستقیم در Downloads/Jozveh (اندروید ۱۰+)
 *   printPage({title})                     — چاپِ صفحه از WebView (PDF یا چاپگر)
 *   keepScreenOn({on}) | openUrl({url})
 */
@CapacitorPlugin(name = "JozvehFiles")
public class JozvehFilesPlugin extends Plugin {

    @PluginMethod
    public void shareText(PluginCall call) {
        // A missing text becomes an empty string, so the chooser still opens with nothing in it.
        String text = call.getString("text", "");
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        String title = call.getString("title", "");
        if (!title.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, title);
        Intent chooser = Intent.createChooser(i, "فرستادن با…");
        // NEW_TASK lets startActivity run from whatever context getContext returns, whether or not
        // it is an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        call.resolve();
    }

    @PluginMethod
    public void copyText(PluginCall call) {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing text copies an empty string; "jozveh" is only the clip's label.
        cm.setPrimaryClip(ClipData.newPlainText("jozveh", call.getString("text", "")));
        call.resolve();
    }

    /** دانلود فایل در کش و باز کردنِ شِیت اشتراک. بی‌نیاز از مجوزِ ذخیره کار می‌کند. */
    @PluginMethod
    public void downloadAndShare(PluginCall call) {
        String url = call.getString("url");
        // Example: "a/b:c.docx" becomes "a b c.docx"; with no filename option the default name is
        // used.
        String filename = safeName(call.getString("filename", "jozveh.docx"));
        String mime = call.getString("mime", "application/octet-stream");
        // The url is checked before the thread starts, so a missing url is rejected at once.
        if (url == null) { call.reject("url لازم است"); return; }
        // The download runs off the calling thread; the call is resolved or rejected later from
        // inside this thread.
        new Thread(() -> {
            try {
                File dir = new File(getContext().getCacheDir(), "exports");
                dir.mkdirs();
                // Exports share cacheDir/exports, so a second export with the same name overwrites
                // the first.
                File file = new File(dir, filename);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Allows 20 s to connect and 120 s for each read.
                conn.setConnectTimeout(20000); conn.setReadTimeout(120000);
                try {
                    int code = conn.getResponseCode();
                    // On a status of 400 or more nothing is written; the return still passes
                    // through the finally block, so the connection is closed.
                    if (code >= 400) { call.reject("دریافتِ فایل ناموفق بود (" + code + ")"); return; }
                    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                        // Copies in 16 KiB chunks until read reports the end of the stream.
                        byte[] buf = new byte[16384]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                } finally {
                    conn.disconnect();
                }
                // getUriForFile throws if no path configured for this authority covers the file;
                // the catch below turns that into a rejection.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(mime);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant is set on both the inner intent and the chooser, so the chosen
                // app can open the content URI.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(send, "فرستادن یا ذخیره\u200cی فایل");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(chooser);
                call.resolve();
            } catch (Throwable e) {
                call.reject("دریافتِ فایل ناموفق بود: " + e.getMessage());
            }
        }).start();
    }

    /** ذخیرهٔ مستقیمِ فایل در Downloads/Jozveh با DownloadManager (اندروید ۱۰+)؛ پایین‌تر به downloadAndShare می‌رود. */
    @PluginMethod
    public void saveToDownloads(PluginCall call) {
        String url = call.getString("url");
        String filename = safeName(call.getString("filename", "jozveh.docx"));
        // API 29 is Android 10. Below it the same call goes to downloadAndShare, which reads
        // filename and mime again itself.
        if (Build.VERSION.SDK_INT < 29) {
            // اندروید ۹ و کمتر: به downloadAndShare (شِیت) می‌رویم.
            downloadAndShare(call);
            return;
        }
        try {
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(filename); req.setDescription("جزوه‌یار");
            req.setMimeType(call.getString("mime", "application/octet-stream"));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The target is the public Downloads/Jozveh/<name>.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Jozveh/" + filename);
            dm.enqueue(req);
            // Resolves with saved:true once the request is queued, not when the download finishes.
            JSObject res = new JSObject(); res.put("saved", true);
            call.resolve(res);
        } catch (Throwable e) {
            call.reject("ذخیره ممکن نشد: " + e.getMessage());
        }
    }

    /** چاپِ صفحهٔ فعلی (WebView) از طریقِ چاپگر/ذخیره PDF سیستم. */
    @PluginMethod
    public void printPage(PluginCall call) {
        String title = call.getString("title", "جزوه‌یار");
        Activity a = getActivity();
        // The WebView and the print system are used on the UI thread; errors there are turned into
        // a rejection.
        a.runOnUiThread(() -> {
            try {
                WebView wv = getBridge().getWebView();
                PrintManager pm = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(title);
                PrintAttributes attrs = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
                pm.print(title, adapter, attrs);
                call.resolve();
            } catch (Throwable e) { call.reject("چاپ باز نشد: " + e.getMessage()); }
        });
    }

    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        // getBoolean can return null; Boolean.TRUE.equals maps that to false, so the flag is
        // cleared.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        Activity a = getActivity();
        a.runOnUiThread(() -> {
            // The flag stays on the window until a later call clears it.
            if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        try {
            // If no app can handle the URI, or building the intent fails, the call is rejected
            // with the exception message.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString("url")));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Throwable e) { call.reject(e.getMessage()); }
    }

    private static String safeName(String n) {
        // A null name falls back to "jozveh".
        if (n == null) n = "jozveh";
        // کاراکترهای ممنوعِ مسیر فایل
        String s = n.replaceAll("[\\\\/:*?\"<>|\\n\\r]+", " ").trim();
        // A name made only of forbidden characters, e.g. "??", becomes " " and then "" after trim,
        // so "jozveh" is returned.
        return s.isEmpty() ? "jozveh" : s;
    }
}
