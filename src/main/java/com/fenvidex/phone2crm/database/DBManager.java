package com.fenvidex.phone2crm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvidex.phone2crm.App;

/**
 * Local table of phone numbers already matched to CRM objects.
 */
public class DBManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "phone2crm.db";
    private static final String TABLE_CONTACTS = "contacts";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_OBJECT_ID = "object_id";
    private static DBManager instance;
    private final Context context;

    private DBManager(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    private static synchronized SQLiteDatabase open() {
        Context ctx = App.getContext();
        if (instance == null || instance.context != ctx)
            instance = new DBManager(ctx);
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (" + COLUMN_NUMBER + " TEXT PRIMARY KEY, "
                + COLUMN_OBJECT_ID + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The row stored for a number, or null. A null db means the app's own database. */
    public static ContentValues searchRowTableContacts(SQLiteDatabase db, String number) {
        if (db == null)
            db = open();
        try (Cursor c = db.query(TABLE_CONTACTS, null, COLUMN_NUMBER + " = ?", new String[]{number}, null, null, null)) {
            if (!c.moveToFirst())
                return null;
            ContentValues row = new ContentValues();
            row.put(COLUMN_NUMBER, c.getString(c.getColumnIndexOrThrow(COLUMN_NUMBER)));
            row.put(COLUMN_OBJECT_ID, c.getString(c.getColumnIndexOrThrow(COLUMN_OBJECT_ID)));
            return row;
        }
    }

    public static void addRowTableContacts(String number, String objectId) {
        ContentValues row = new ContentValues();
        row.put(COLUMN_NUMBER, number);
        row.put(COLUMN_OBJECT_ID, objectId);
        open().insertWithOnConflict(TABLE_CONTACTS, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
