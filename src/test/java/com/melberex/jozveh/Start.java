package com.melberex.jozveh;

import android.app.Notification;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (see README): launches MainActivity, with -Droute as a
 * notification tap would, and plays the calls file named by -Dcalls, a line each:
 * "Plugin.method {json}", "tap [action title]", "wait <ms>", "mic <bytes>" or a # comment.
 * Not matched by the plain test run's names.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("route") != null) launch.putExtra("route", System.getProperty("route"));
        Host host = new Host(launch);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            if (words[0].equals("wait")) host.waitMs(Long.parseLong(words[1].trim()));
            else if (words[0].equals("tap")) host.tap(words.length > 1 ? words[1].trim() : null);
            else if (words[0].equals("mic")) host.mic(Integer.parseInt(words[1].trim()));
            else {
                String[] target = words[0].split("\\.", 2);
                JSONObject r = host.call(target[0], target[1], words.length > 1 ? words[1] : "{}");
                if (r != null && r.optBoolean("success")) System.out.println("  = " + r.opt("data"));
                else if (r != null) System.out.println("  ! " + r.optJSONObject("error").optString("message"));
                else if (!words[0].endsWith(".addListener")) System.out.println("  (no answer)");
            }
            for (String e : host.events) System.out.println("  event " + e);
            host.events.clear();
            for (Intent i : host.started) {
                Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  activity " + i.getAction() + (inner != null ? " " + inner.toUri(0) : " " + i.getData()));
            }
            host.started.clear();
            for (Notification n : host.notifications()) {
                StringBuilder s = new StringBuilder("  notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (n.actions != null) for (Notification.Action a : n.actions) s.append(" [").append(a.title).append(']');
                System.out.println(s);
            }
        }
        host.close();
    }
}
