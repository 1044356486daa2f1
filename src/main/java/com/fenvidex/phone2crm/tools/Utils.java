package com.fenvidex.phone2crm.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenvidex.phone2crm.App;
import com.fenvidex.phone2crm.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final String LOG_TAG = "Utils";

    /** Opens the store page of the app (or of packageName); errorText is toasted when no store app is there. */
    public static void rateApp(Activity activity, String packageName, String errorText) {
        String id = TextUtils.isEmpty(packageName) ? activity.getPackageName() : packageName;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /** No analytics service is linked: the event goes to the app's log. */
    public static void fbAnalytics(Context ctx, String event, String category, String label, String value, int count) {
        Log.i("Analytics", String.format("%s [%s|%s|%s] x%d", event, category, label, value, count), 0);
    }

    /** The first Google account on the device, or "" when there is none. */
    public static String getAccount() {
        try {
            Account[] accounts = AccountManager.get(App.getContext()).getAccountsByType("com.google");
            if (accounts.length > 0)
                return accounts[0].name;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getAccount E: " + e.getMessage());
        }
        return "";
    }

    /** A SimpleDateFormat pattern: the time in the device's 12/24-hour setting for "time", else the date. */
    public static String getSystemDateFormat(Context ctx, String type) {
        if ("time".equals(type))
            return DateFormat.is24HourFormat(ctx) ? "HH:mm" : "hh:mm a";
        return "dd/MM/yyyy";
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Replaces the given group of the first match of regex in text, e.g. group 2 of
     * "^([^\.]+)(\..*)?$" in "No subscription. Buy one." with "" gives "No subscription". The text
     * comes back unchanged when nothing matches or the group is absent.
     */
    public static String hidePartStr(String text, String regex, int group, String replacement) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find() || m.group(group) == null)
            return text;
        return text.substring(0, m.start(group)) + replacement + text.substring(m.end(group));
    }

    /** False when the address has letters (an alphanumeric SMS sender); "" and "-1" pass. */
    public static boolean isDigitOnly(String number) {
        return number != null && number.matches("[0-9+\\-() #*]*");
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Keeps the digits and a leading "+": "+1 (555) 010-0101" gives "+15550100101". */
    public static String normalizePhoneNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    /** Writes the calls' CRM sync states back to the settings. */
    public static void saveStatusCall() {
        Prefs.getPrefsPtr().saveDataMap();
    }

    /** 75 gives "01:15", 3725 gives "1:02:05". */
    public static String secToTime(int sec) {
        if (sec >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60);
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    public static void showInformationAlertDialog(Context ctx, int titleRes, int messageRes) {
        new AlertDialog.Builder(ctx)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Cuts text to max characters, with "..." after a cut when dots is set; null gives "". */
    public static String subStr(String text, int max, boolean dots) {
        if (text == null)
            return "";
        if (text.length() <= max)
            return text;
        return text.substring(0, max) + (dots ? "..." : "");
    }

    /** GETs url and returns the body; a reply other than 200 throws. authorization may be null. */
    public static String httpGet(String url, String authorization) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (authorization != null)
                conn.setRequestProperty("Authorization", authorization);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + url);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
