/*
 * Stores diagnostic search history locally, hands back the rows not yet synced, and deletes them
 * by id once they are sent. insertHistory writes on a background thread that closes its own
 * connection. getUnsyncedHistory and deleteHistory call awaitWriter first, and all three methods
 * are synchronized on the DAO. On one instance, a read or delete after an insert therefore sees
 * the inserted rows, unless the waiting thread is interrupted. Rows leave the unsynced set only
 * through deleteHistory; nothing in this class changes is_sync.
 */
package com.al.obdroad.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.model.HistoryDetails;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryDetailsDao extends DatabaseHelper {

    public HistoryDetailsDao(Context context) {
        super(context);
    }

    /**
     * Returns every row with is_sync = 0 in the order the query yields them, or an empty list. The
     * user id is not stored in the table; it is read from preferences on each call, so every row
     * carries the current "user_mobile_num" value, or "" if that value is unset.
     */
    public synchronized ArrayList<HistoryDetails> getUnsyncedHistory() {

        // Waiting first means rows from a pending insertHistory are included, and that thread's
        // db.close() cannot land in the middle of this read.
        awaitWriter();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * from history_details where is_sync = 0", null);
        ArrayList<HistoryDetails> list = new ArrayList<>();
        String userId = SharedPrefs.getString(AldaApplication.getInstance(), "user_mobile_num", "");
        try {
            if (cursor.moveToFirst()) {
                do {
                    HistoryDetails historyDetails = new HistoryDetails();
                    // id is an INTEGER primary key, so its text form always parses.
                    int id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("id")));
                    String vinNumber = cursor.getString(cursor.getColumnIndex("vin_number"));
                    String errorCode = cursor.getString(cursor.getColumnIndex("errorCode"));
                    String errorType = cursor.getString(cursor.getColumnIndex("error_type"));
                    String deviceId = cursor.getString(cursor.getColumnIndex("imei_number"));
                    String lat = cursor.getString(cursor.getColumnIndex("latitude"));
                    String lon = cursor.getString(cursor.getColumnIndex("longitude"));
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String deviceModel = cursor.getString(cursor.getColumnIndex("device_model"));
                    String osVersion = cursor.getString(cursor.getColumnIndex("os_version"));
                    String searchDate = cursor.getString(cursor.getColumnIndex("search_date"));

                    historyDetails.setId(id);
                    historyDetails.setVinNumber(vinNumber);
                    historyDetails.setErrorCode(errorCode);
                    historyDetails.setErrorType(errorType);
                    historyDetails.setLatitude(lat);
                    historyDetails.setLongitude(lon);
                    historyDetails.setAddress(address);
                    // The model's dateTime comes from search_date; the date_time column with its
                    // default timestamp is never read back.
                    historyDetails.setDateTime(searchDate);
                    historyDetails.setUserId(userId);
                    historyDetails.setDeviceId(deviceId);
                    historyDetails.setDeviceModel(deviceModel);
                    historyDetails.setOsVersion(osVersion);

                    list.add(historyDetails);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed before the database, and both closes run even if reading a row
            // throws.
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * Runs on a background thread and returns before any row is written. The next use of the same
     * DAO waits for those rows.
     */
    public synchronized void insertHistory(final ArrayList<HistoryDetails> historyList) {

        awaitWriter();
        // The connection is opened on the calling thread and handed to the background thread,
        // which owns it from then on and closes it in its finally block.
        final SQLiteDatabase db = getWritableDatabase();

        Thread t = new Thread() {
            public void run() {

                try {
                    for (HistoryDetails historyDetails : historyList) {
                        ContentValues values = new ContentValues();
                        values.put("vin_number", historyDetails.getVinNumber());
                        values.put("errorCode", historyDetails.getErrorCode());
                        values.put("error_type", historyDetails.getErrorType());
                        // The device id, device model and OS version come from the current device
                        // at insert time. Any such values on the passed HistoryDetails objects are
                        // ignored.
                        values.put("imei_number", AppUtils.getDeviceId(AldaApplication.getInstance()));
                        values.put("latitude", historyDetails.getLatitude());
                        values.put("longitude", historyDetails.getLongitude());
                        values.put("address", historyDetails.getAddress());
                        values.put("device_model", ObdManager.getDeviceModelName());
                        values.put("os_version", ObdManager.getOsVersion());
                        values.put("search_date", historyDetails.getDateTime());
                        // New rows always start unsynced, so getUnsyncedHistory will return them
                        // until deleteHistory removes them.
                        values.put("is_sync", 0);

                        db.insert("history_details", null, values);
                    }
                } finally {
                    db.close();
                }
            }
        };
        // writer is assigned and the thread started inside this synchronized method, so any later
        // synchronized call on this DAO finds a started thread to join.
        writer = t;
        t.start();
    }

    /**
     * Deletes the rows whose id matches one of the given values. For example, ids {"3", "7"} build
     * "DELETE FROM history_details WHERE id IN (?, ?);", with each id bound as an argument rather
     * than pasted into the SQL text.
     */
    public synchronized void deleteHistory(String[] ids) {
        // One bound placeholder per id
        String placeholders = TextUtils.join(", ", Collections.nCopies(ids.length, "?"));
        awaitWriter();
        // Waits for any pending insert, so rows it is still writing can be deleted and its close
        // cannot hit this connection.
        SQLiteDatabase db = getWritableDatabase();

        db.execSQL(String.format("DELETE FROM history_details WHERE id IN (%s);", placeholders), ids);
        db.close();
    }
}
