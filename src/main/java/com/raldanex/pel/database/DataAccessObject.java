/*
 * Stores devices in SQLite through DatabaseManager: each device gets a row in the devices table,
 * which is unique by name, plus one row in the address table that matches its address class,
 * linked by the new row's id. Reading joins the devices table with the chosen address table and
 * rebuilds Device objects row by row through the cursorTo helpers. The address class's simple name
 * is written as the device type and later used as the query filter, so writes and reads must agree
 * on it. Each method opens the writable database itself and closes it before returning.
 */
package com.raldanex.pel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.raldanex.pel.bt.BluetoothAddress;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.ird.IrdAddress;
import com.raldanex.pel.wifi.WifiAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DataAccessObject implements DataAccessInterface {

    /**
     * Created once per instance; every public method gets its database from it through open().
     */
    private DatabaseManager dbHelper;

    public DataAccessObject(Context context) {
        dbHelper = new DatabaseManager(context);
    }

    private SQLiteDatabase open() throws SQLException {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Writes the device row first because its returned row id is the foreign key for the address
     * row; a missing last-connection time is stored as the current time in milliseconds.
     */
    @Override
    public void addDevice(Device<? extends Address> device) {
        SQLiteDatabase db = open();
        long deviceFk;
        ContentValues devicesValues = new ContentValues();
        devicesValues.put(DatabaseManager.COLUMN_DEVICE_NAME, device.getName());
        // The simple class name, such as WifiAddress, is what getRecentDevices compares against
        // cl.getSimpleName().
        devicesValues.put(DatabaseManager.COLUMN_DEVICE_TYPE, device.getAddress().getClass().getSimpleName());
        DateTime dateTime = device.getLastConnectionDateTime().or(DateTime.now());
        devicesValues.put(DatabaseManager.COLUMN_LAST_CONNECTED_TIME, dateTime.getMillis());
        // Name is UNIQUE, so adding a device whose name already exists deletes the old row and
        // inserts a new one with a fresh autoincrement id, which is then used as deviceFk.
        deviceFk = db.insertWithOnConflict(DatabaseManager.TABLE_RECENT_DEVICES, null, devicesValues, SQLiteDatabase.CONFLICT_REPLACE);

        Address deviceAddress = device.getAddress();
        // Exact class equality, not instanceof: a subclass of any of the three address types
        // matches no branch and gets only the devices row.
        if (WifiAddress.class.equals(deviceAddress.getClass())) {
            addWifiAddress(deviceFk, (WifiAddress) deviceAddress);
        } else if (BluetoothAddress.class.equals(deviceAddress.getClass())) {
            addBtAddress(deviceFk, (BluetoothAddress) deviceAddress);
        } else if (IrdAddress.class.equals(deviceAddress.getClass())) {
            addIrdAddress(deviceFk, (IrdAddress) deviceAddress);
        }

        db.close();
    }

    /**
     * device_id is the primary key and ip with port is UNIQUE, so CONFLICT_REPLACE drops any
     * earlier row holding either the same device id or the same IP and port. The protocol is
     * stored by enum name so cursorToWifiAddress can restore it with valueOf.
     */
    public <T extends Address> void addWifiAddress(long foreignId, WifiAddress address) {
        SQLiteDatabase db = open();
        ContentValues wifiValues = new ContentValues();
        wifiValues.put(DatabaseManager.COLUMN_DEVICE_FK, foreignId);
        wifiValues.put(DatabaseManager.COLUMN_WIFI_IP, address.getIP().getHostAddress());
        wifiValues.put(DatabaseManager.COLUMN_WIFI_PORT, address.getPort());
        wifiValues.put(DatabaseManager.COLUMN_WIFI_PROTOCOL, address.getProtocol().name());
        db.insertWithOnConflict(DatabaseManager.TABLE_WIFI_ADDRESSES, null, wifiValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * The MAC is stored in the address's toString form, which cursorToBluetoothAddress passes back
     * to the BluetoothAddress constructor; UNIQUE on mac means a second device with the same MAC
     * replaces the first row.
     */
    public <T extends Address> void addBtAddress(long foreignId, BluetoothAddress address) {
        SQLiteDatabase db = open();
        ContentValues btValues = new ContentValues();
        btValues.put(DatabaseManager.COLUMN_DEVICE_FK, foreignId);
        btValues.put(DatabaseManager.COLUMN_BT_MAC, address.toString());
        db.insertWithOnConflict(DatabaseManager.TABLE_BT_ADDRESSES, null, btValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Replaces any row with the same device id or the same IP and serial pair; the password is put
     * into a TEXT column as returned by getPassword.
     */
    public <T extends Address> void addIrdAddress(long foreignId, IrdAddress address) {
        SQLiteDatabase db = open();
        ContentValues irdValues = new ContentValues();
        irdValues.put(DatabaseManager.COLUMN_DEVICE_FK, foreignId);
        irdValues.put(DatabaseManager.COLUMN_IRD_IP, address.getIP().getHostAddress());
        irdValues.put(DatabaseManager.COLUMN_IRD_PEL_SERIAL, address.getSerial());
        irdValues.put(DatabaseManager.COLUMN_IRD_PEL_PASSWORD, address.getPassword());
        db.insertWithOnConflict(DatabaseManager.TABLE_IRD_ADDRESSES, null, irdValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Picks the SELECT for cl, joins devices.id to the address table's device_id and keeps only
     * rows whose type equals cl's simple name; there is no ORDER BY, so row order is whatever
     * SQLite returns.
     */
    @Override
    public <T extends Address> List<Device<T>> getRecentDevices(Class<T> cl) {
        List<Device<T>> devices = new ArrayList<>();
        SQLiteDatabase db = open();
        Cursor cursor = null;
        String query;
        String[] whereArgs;
        try {
            query = "";
            if (WifiAddress.class.equals(cl)) {
                query = "SELECT " +
                        DatabaseManager.COLUMN_DEVICE_NAME + ", " +
                        DatabaseManager.COLUMN_LAST_CONNECTED_TIME + ", " +
                        DatabaseManager.COLUMN_WIFI_IP + ", " +
                        DatabaseManager.COLUMN_WIFI_PORT + ", " +
                        DatabaseManager.COLUMN_WIFI_PROTOCOL + " FROM " +
                        DatabaseManager.TABLE_RECENT_DEVICES + " JOIN " +
                        DatabaseManager.TABLE_WIFI_ADDRESSES + " ON " +
                        DatabaseManager.COLUMN_ID + " = " +
                        DatabaseManager.COLUMN_DEVICE_FK + " WHERE " +
                        DatabaseManager.COLUMN_DEVICE_TYPE + " = ?";
            } else if (BluetoothAddress.class.equals(cl)) {
                query = "SELECT " +
                        DatabaseManager.COLUMN_DEVICE_NAME + ", " +
                        DatabaseManager.COLUMN_LAST_CONNECTED_TIME + ", " +
                        DatabaseManager.COLUMN_BT_MAC + " FROM " +
                        DatabaseManager.TABLE_RECENT_DEVICES + " JOIN " +
                        DatabaseManager.TABLE_BT_ADDRESSES + " ON " +
                        DatabaseManager.COLUMN_ID + " = " +
                        DatabaseManager.COLUMN_DEVICE_FK + " WHERE " +
                        DatabaseManager.COLUMN_DEVICE_TYPE + " = ?";
            } else if (IrdAddress.class.equals(cl)) {
                query = "SELECT " +
                        DatabaseManager.COLUMN_DEVICE_NAME + ", " +
                        DatabaseManager.COLUMN_LAST_CONNECTED_TIME + ", " +
                        DatabaseManager.COLUMN_IRD_IP + ", " +
                        DatabaseManager.COLUMN_IRD_PEL_SERIAL + ", " +
                        DatabaseManager.COLUMN_IRD_PEL_PASSWORD + " FROM " +
                        DatabaseManager.TABLE_RECENT_DEVICES + " JOIN " +
                        DatabaseManager.TABLE_IRD_ADDRESSES + " ON " +
                        DatabaseManager.COLUMN_ID + " = " +
                        DatabaseManager.COLUMN_DEVICE_FK + " WHERE " +
                        DatabaseManager.COLUMN_DEVICE_TYPE + " = ?";
            }
            whereArgs = new String[1];
            // Bound as a parameter, so the class name is matched as a value rather than spliced
            // into the SQL text.
            whereArgs[0] = cl.getSimpleName();

            cursor = db.rawQuery(query, whereArgs);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                devices.add(this.<T>cursorDeviceToDevice(cursor, cl));
                cursor.moveToNext();
            }
        } finally {
            // Runs even when a row fails to convert, so the cursor and database are closed before
            // the exception leaves the method.
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return devices;
    }

    /**
     * Looks columns up by name, so the order of columns in each SELECT does not matter; the
     * timestamp is read as epoch milliseconds, the form addDevice writes. The address comes from
     * the helper matching cl and is cast unchecked to T.
     */
    private <T extends Address> Device<T> cursorDeviceToDevice(Cursor cursor, Class<T> cl) {
        int colName = cursor.getColumnIndex(DatabaseManager.COLUMN_DEVICE_NAME);
        int colLast = cursor.getColumnIndex(DatabaseManager.COLUMN_LAST_CONNECTED_TIME);
        long timeStamp = cursor.getLong(colLast);
        Address address = null;
        if (WifiAddress.class.equals(cl)) {
            address = cursorToWifiAddress(cursor);
        } else if (BluetoothAddress.class.equals(cl)) {
            address = cursorToBluetoothAddress(cursor);
        } else if (IrdAddress.class.equals(cl)) {
            address = cursorToIrdAddress(cursor);
        }
        return new Device<>(cursor.getString(colName), (T) address, new DateTime(timeStamp));
    }

    /**
     * Deletes rows of the devices table whose last connection is at or before the current time
     * minus maxAge.
     */
    @Override
    public void pruneOldDevices() {
        // Devices last connected longer ago than this many milliseconds are removed
        long maxAge = 889032704L;
        SQLiteDatabase db = open();
        // Worked example: if now were 1,000,000,000,000 ms, the cutoff would be 999,110,967,296,
        // and a device stored with exactly that time is deleted because the test is <=. The cutoff
        // is bound as text, but a bound value has no affinity, so SQLite applies the column's
        // INTEGER affinity and compares numerically.
        String[] pruneArgs = new String[]{Long.toString(System.currentTimeMillis() - maxAge)};
        try {
            db.delete(DatabaseManager.TABLE_RECENT_DEVICES, DatabaseManager.COLUMN_LAST_CONNECTED_TIME + " <= ?", pruneArgs);
        } finally {
            db.close();
        }
    }

    /**
     * A stored protocol name that is not a WifiAddress.Protocol constant makes valueOf throw
     * IllegalArgumentException; an IP that InetAddress cannot resolve is rethrown as
     * IllegalStateException naming the stored value.
     */
    private WifiAddress cursorToWifiAddress(Cursor cursor) {
        int colIp = cursor.getColumnIndex(DatabaseManager.COLUMN_WIFI_IP);
        int colPort = cursor.getColumnIndex(DatabaseManager.COLUMN_WIFI_PORT);
        int colProtocol = cursor.getColumnIndex(DatabaseManager.COLUMN_WIFI_PROTOCOL);
        String ip = cursor.getString(colIp);
        int port = cursor.getInt(colPort);
        WifiAddress.Protocol protocol = WifiAddress.Protocol.valueOf(cursor.getString(colProtocol));
        try {
            return new WifiAddress(InetAddress.getByName(ip), port, protocol);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Database included illegal value for device IP: " + ip);
        }
    }

    private BluetoothAddress cursorToBluetoothAddress(Cursor cursor) {
        int colMac = cursor.getColumnIndex(DatabaseManager.COLUMN_BT_MAC);
        String mac = cursor.getString(colMac);
        return new BluetoothAddress(mac);
    }

    /**
     * Same IP handling as cursorToWifiAddress; serial and password are read back as plain strings.
     */
    private IrdAddress cursorToIrdAddress(Cursor cursor) {
        int colIp = cursor.getColumnIndex(DatabaseManager.COLUMN_IRD_IP);
        int colSerial = cursor.getColumnIndex(DatabaseManager.COLUMN_IRD_PEL_SERIAL);
        int colPassword = cursor.getColumnIndex(DatabaseManager.COLUMN_IRD_PEL_PASSWORD);
        String ip = cursor.getString(colIp);
        String serial = cursor.getString(colSerial);
        String password = cursor.getString(colPassword);
        try {
            return new IrdAddress(InetAddress.getByName(ip), serial, password);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Database included illegal value for device IP: " + ip);
        }
    }
}
