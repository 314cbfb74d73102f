/*
 * Creates and migrates the SQLite file Pel.db for the device store and publishes the table and
 * column names that DataAccessObject builds its SQL from. The devices table holds one row per
 * distinct name; each of the three address tables holds at most one row per device, keyed by
 * device_id, which points at devices.id. SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version is below DATABASE_VERSION.
 */
package com.raldanex.pel.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade with the file's old version on the next
     * open.
     */
    private static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Pel.db";

    public static final String TABLE_RECENT_DEVICES = "devices";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DEVICE_NAME = "name";
    public static final String COLUMN_LAST_CONNECTED_TIME = "last_connected";
    public static final String COLUMN_DEVICE_TYPE = "type";

    public static final String TABLE_WIFI_ADDRESSES = "wifi_addresses";
    public static final String COLUMN_DEVICE_FK = "device_id";
    /**
     * The Wi-Fi and IRD tables both use ip; DataAccessObject joins only one address table per
     * query, so the unqualified name is never ambiguous.
     */
    public static final String COLUMN_WIFI_IP = "ip";
    public static final String COLUMN_WIFI_PORT = "port";
    public static final String COLUMN_WIFI_PROTOCOL = "protocol";

    public static final String TABLE_BT_ADDRESSES = "bt_addresses";
    public static final String COLUMN_BT_MAC = "mac";

    public static final String TABLE_IRD_ADDRESSES = "ird_addresses";
    public static final String COLUMN_IRD_IP = "ip";
    public static final String COLUMN_IRD_PEL_SERIAL = "pel_serial";
    public static final String COLUMN_IRD_PEL_PASSWORD = "pel_password";

    /**
     * UNIQUE on name is what makes DataAccessObject's CONFLICT_REPLACE insert replace an existing
     * device of the same name.
     */
    private static final String CREATE_TABLE_RECENT_DEVICES = "CREATE TABLE IF NOT EXISTS " +
            TABLE_RECENT_DEVICES + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_DEVICE_NAME + " TEXT, " +
            COLUMN_DEVICE_TYPE + " TEXT, " +
            COLUMN_LAST_CONNECTED_TIME + " INTEGER, " +
            "UNIQUE(" + COLUMN_DEVICE_NAME + "));";

    /**
     * Default UDP matches the column added in onUpgrade, so rows carried over from version 1 read
     * back with UDP.
     */
    private static final String CREATE_TABLE_WIFI_ADDRESSES = "CREATE TABLE IF NOT EXISTS " +
            TABLE_WIFI_ADDRESSES + " (" +
            COLUMN_DEVICE_FK + " INTEGER PRIMARY KEY, " +
            COLUMN_WIFI_IP + " TEXT, " +
            COLUMN_WIFI_PORT + " INTEGER, " +
            COLUMN_WIFI_PROTOCOL + " STRING DEFAULT 'UDP' NOT NULL, " +
            "UNIQUE(" + COLUMN_WIFI_IP + ", " + COLUMN_WIFI_PORT + "));";

    private static final String CREATE_TABLE_BT_ADDRESSES = "CREATE TABLE IF NOT EXISTS " +
            TABLE_BT_ADDRESSES + " (" +
            COLUMN_DEVICE_FK + " INTEGER PRIMARY KEY, " +
            COLUMN_BT_MAC + " TEXT, " +
            "UNIQUE(" + COLUMN_BT_MAC + "));";

    private static final String CREATE_TABLE_IRD_ADDRESSES = "CREATE TABLE IF NOT EXISTS " +
            TABLE_IRD_ADDRESSES + " (" +
            COLUMN_DEVICE_FK + " INTEGER PRIMARY KEY, " +
            COLUMN_IRD_IP + " TEXT, " +
            COLUMN_IRD_PEL_SERIAL + " TEXT, " +
            COLUMN_IRD_PEL_PASSWORD + " TEXT, " +
            "UNIQUE(" + COLUMN_IRD_IP + ", " + COLUMN_IRD_PEL_SERIAL + "));";

    private static final String DROP_TABLE_RECENT_DEVICES = "DROP TABLE IF EXISTS " + TABLE_RECENT_DEVICES + ";";
    private static final String DROP_TABLE_WIFI_ADDRESSES = "DROP TABLE IF EXISTS " + TABLE_WIFI_ADDRESSES + ";";
    private static final String DROP_TABLE_BT_ADDRESSES = "DROP TABLE IF EXISTS " + TABLE_BT_ADDRESSES + ";";
    private static final String DROP_TABLE_IRD_ADDRESSES = "DROP TABLE IF EXISTS " + TABLE_IRD_ADDRESSES + ";";

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A failing statement is printed and not rethrown, so the tables after it in this list are not
     * created.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE_RECENT_DEVICES);
            database.execSQL(CREATE_TABLE_WIFI_ADDRESSES);
            database.execSQL(CREATE_TABLE_BT_ADDRESSES);
            database.execSQL(CREATE_TABLE_IRD_ADDRESSES);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * From version 1 the changes are applied in place: the protocol column is added and the IRD
     * table created, keeping stored devices; any other old version drops and recreates all four
     * tables, discarding their rows. setTransactionSuccessful is reached only if every statement
     * succeeds, so otherwise endTransaction rolls the whole upgrade back, and the exception is
     * printed, not rethrown.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            database.beginTransaction();
            if (oldVersion == 1) {
                database.execSQL("ALTER TABLE " + TABLE_WIFI_ADDRESSES + " ADD COLUMN " + COLUMN_WIFI_PROTOCOL + " STRING DEFAULT 'UDP' NOT NULL;");
                database.execSQL(CREATE_TABLE_IRD_ADDRESSES);
            } else {
                database.execSQL(DROP_TABLE_RECENT_DEVICES);
                database.execSQL(CREATE_TABLE_RECENT_DEVICES);
                database.execSQL(DROP_TABLE_WIFI_ADDRESSES);
                database.execSQL(CREATE_TABLE_WIFI_ADDRESSES);
                database.execSQL(DROP_TABLE_BT_ADDRESSES);
                database.execSQL(CREATE_TABLE_BT_ADDRESSES);
                database.execSQL(DROP_TABLE_IRD_ADDRESSES);
                database.execSQL(CREATE_TABLE_IRD_ADDRESSES);
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }
}
