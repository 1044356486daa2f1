package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to logcat and into a buffer of the newest lines, which the
 * support request mails along. The level of the three-argument forms is written into the line.
 */
public class Log {
    private static final int MAX_LINES = 300;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    public static void d(String tag, String msg) {
        d(tag, msg, 0);
    }

    public static void d(String tag, String msg, int level) {
        android.util.Log.d(tag, msg);
        keep("D" + level, tag, msg);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, 0);
    }

    public static void e(String tag, String msg, int level) {
        android.util.Log.e(tag, msg);
        keep("E" + level, tag, msg);
    }

    public static void i(String tag, String msg, int level) {
        android.util.Log.i(tag, msg);
        keep("I" + level, tag, msg);
    }

    /** Debug line of the history screens. */
    public static void hd(String tag, String msg) {
        d(tag, msg, 0);
    }

    /** Event line of the history and billing screens. */
    public static void he(String tag, String msg) {
        i(tag, msg, 0);
    }

    private static synchronized void keep(String level, String tag, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        lines.addLast(time + " " + level + "/" + tag + ": " + msg);
        while (lines.size() > MAX_LINES)
            lines.removeFirst();
    }

    public static synchronized String getLogText() {
        return String.join("\n", lines);
    }

    public static void sendSuggestionsByEmail(Activity activity, String email, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e("Log", "sendSuggestionsByEmail E: " + e.getMessage());
        }
    }
}
