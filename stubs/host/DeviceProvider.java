/*
 * Stand-in for the device's call log, contacts and SMS providers, which a Robolectric host lacks.
 * One provider over an in-memory SQLite database filled from a small data file (stubs/device.json,
 * or the file the system property "device.data" names); the tests and the start register it for
 * the authorities the app queries: call_log, com.android.contacts and sms. It honours projection,
 * selection, sort order and the QUERY_ARG_* bundle keys, and notifies observers on insert.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Iterator;

public class DeviceProvider extends ContentProvider {
    public static final String[] AUTHORITIES = {"call_log", "com.android.contacts", "sms"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, name TEXT, numberlabel TEXT, numbertype INTEGER)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, person INTEGER, body TEXT,"
                + " date INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT,"
                + " type INTEGER DEFAULT 2, digits TEXT)");
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("device.data", "stubs/device.json"))), StandardCharsets.UTF_8));
            for (Iterator<String> tables = data.keys(); tables.hasNext(); ) {
                String table = tables.next();
                JSONArray rows = data.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++)
                    db.insertOrThrow(table, null, toValues(table, rows.getJSONObject(i)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("device data: " + e.getMessage(), e);
        }
        return true;
    }

    /** "day" (0 today, -1 yesterday...) and "time" ("HH:mm") give a row's date. */
    private static ContentValues toValues(String table, JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("day") && !key.equals("time"))
                values.put(key, row.getString(key));
        }
        if (row.has("day")) {
            String[] hm = row.getString("time").split(":");
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, row.getInt("day"));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            cal.set(Calendar.SECOND, 0);
            values.put("date", cal.getTimeInMillis());
        }
        if (table.equals("contacts"))
            values.put("digits", row.getString("number").replaceAll("[^0-9]", ""));
        return values;
    }

    /**
     * Any authority other than call_log and sms maps to the one contacts table, whatever the path.
     * Android's contacts provider instead serves different data for different paths.
     */
    private static String table(Uri uri) {
        switch (uri.getAuthority()) {
            case "call_log":
                return "calls";
            case "sms":
                return "sms";
            default:
                return "contacts";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        args = args != null ? args : Bundle.EMPTY;
        String selection = args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        String[] selectionArgs = args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        String order = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] sortColumns = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (order == null && sortColumns != null)
            order = String.join(", ", sortColumns) + (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING ? " DESC" : " ASC");
        String limit = args.containsKey(ContentResolver.QUERY_ARG_LIMIT)
                ? String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)) : null;
        // A phone lookup matches only when the digits are exactly equal, so "+1 555 0101" finds a
        // row stored as "5550101" only if that row's digits are also 15550101. Android's
        // PhoneLookup compares numbers loosely and can match such variants.
        if (uri.getAuthority().equals("com.android.contacts") && uri.getPathSegments().size() > 1
                && uri.getPathSegments().get(0).equals("phone_lookup")) {
            selection = "digits = ?" + (selection != null ? " AND (" + selection + ")" : "");
            String[] all = {uri.getLastPathSegment().replaceAll("[^0-9]", "")};
            if (selectionArgs != null) {
                all = java.util.Arrays.copyOf(all, 1 + selectionArgs.length);
                System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
            }
            selectionArgs = all;
        }
        Cursor c = db.query(table(uri), projection, selection, selectionArgs, null, null, order, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Bundle args = new Bundle();
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        return query(uri, projection, args, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Gives null for every URI, whereas Android's call log, contacts and SMS providers return the
     * MIME type of the rows a URI names.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
