/*
 * Reads and writes the app's settings in one private preferences file. Access goes either through
 * static helpers that take any Context or through the shared instance from getPrefsPtr. That
 * instance also caches the calls' CRM sync states: getStatusMap parses the stored JSON object once
 * per instance, getDataFromMap reads the cache, and saveDataMap writes the whole cache back. The
 * file is therefore not reread while the instance lives.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenvidex.phone2crm.App;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.activity.CrmLoginActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's settings, all in one preferences file.
 */
public class Prefs {
    private static final String PREFS_NAME = "phone2crm";
    public static final String PREFS_VOICE_CLOUD = "voicecloud";
    /** CRM sync state of each call id, as a JSON object: 10 syncing, 0 done, -2 warning, -10 error. */
    public static final String PREFS_CALL_STATUS = "callstatus";
    private static Prefs prefsPtr;

    private final Context context;
    private final SharedPreferences prefs;
    private Map<Long, Integer> statusMap;

    private Prefs(Context context) {
        this.context = context;
        // Going through the application context makes the static helpers and the instance reach
        // the same file whichever context they are given.
        this.prefs = prefsOf(context);
    }

    private static SharedPreferences prefsOf(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Prefs getPrefsPtr() {
        Context ctx = App.getContext();
        // A different App context, for example a new application object, gets a new instance whose
        // status cache starts unloaded.
        if (prefsPtr == null || prefsPtr.context != ctx)
            prefsPtr = new Prefs(ctx);
        return prefsPtr;
    }

    public static boolean getBoolPrefsByKey(Context ctx, String key, boolean defValue) {
        return prefsOf(ctx).getBoolean(key, defValue);
    }

    public static void saveBoolPrefsByKey(Context ctx, String key, boolean value) {
        prefsOf(ctx).edit().putBoolean(key, value).apply();
    }

    public static String getStringPrefsByKey(Context ctx, String key) {
        // A missing key gives "", never null.
        return prefsOf(ctx).getString(key, "");
    }

    public static void saveStringPrefsByKey(Context ctx, String key, String value) {
        prefsOf(ctx).edit().putString(key, value).apply();
    }

    public String getPrefsByKey(String key) {
        return prefs.getString(key, "");
    }

    public void savePrefsByKey(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** Where voice records go: "crm" (the default) or Google Drive. */
    public String getVoiceCloud() {
        String cloud = getPrefsByKey(PREFS_VOICE_CLOUD);
        return TextUtils.isEmpty(cloud) ? "crm" : cloud;
    }

    /** True when logged in to the CRM; otherwise opens the CRM login screen. */
    public boolean isAuthAndRequestIfNeed() {
        if (CrmData.isLogged())
            return true;
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context, from App.getContext, need
        // not be an activity, and starting an activity from a non-activity context without it
        // throws.
        context.startActivity(new Intent(context, CrmLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return false;
    }

    private synchronized Map<Long, Integer> getStatusMap() {
        if (statusMap == null) {
            statusMap = new HashMap<>();
            // A bad entry, such as a non-numeric key, ends the loop. Entries read before it stay,
            // the rest are dropped and, since the map is already set, never parsed again.
            try {
                String stored = getPrefsByKey(PREFS_CALL_STATUS);
                // An unset or empty value parses as {}, giving an empty map.
                JSONObject jo = new JSONObject(TextUtils.isEmpty(stored) ? "{}" : stored);
                for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                    String id = it.next();
                    statusMap.put(Long.parseLong(id), jo.getInt(id));
                }
            } catch (Exception e) {
                Log.e("Prefs", "getStatusMap E: " + e.getMessage());
            }
        }
        return statusMap;
    }

    /** The CRM sync state of a call, or -1 when it has none. */
    public int getDataFromMap(long id) {
        Integer state = getStatusMap().get(id);
        // -1 lies outside the stored states: id 42 stored as 0 gives 0, and an id never stored
        // gives -1.
        return state != null ? state : -1;
    }

    /** Writes the calls' sync states back to the preferences file. */
    public synchronized void saveDataMap() {
        JSONObject jo = new JSONObject();
        try {
            // Keys go out as decimal strings, so id 42 with state 0 is written as {"42":0}.
            for (Map.Entry<Long, Integer> entry : getStatusMap().entrySet())
                jo.put(String.valueOf(entry.getKey()), entry.getValue());
        } catch (Exception e) {
            Log.e("Prefs", "saveDataMap E: " + e.getMessage());
        }
        savePrefsByKey(PREFS_CALL_STATUS, jo.toString());
    }
}
