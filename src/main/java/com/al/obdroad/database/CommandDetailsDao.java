package com.al.obdroad.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.al.obdroad.model.CmdDataDetails;
import com.al.obdroad.services.RestResponseHandler;

import java.util.ArrayList;

/**
 * Stores the live-data command list, one row per command.
 */
public class CommandDetailsDao extends DatabaseHelper {

    public CommandDetailsDao(Context context) {
        super(context);
    }

    private void clearCommandDetails(SQLiteDatabase db) {
        try {
            String sql = "DELETE FROM command_details";
            db.execSQL(sql);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole table. The delete runs on the calling thread before this returns, but the
     * inserts run later on a background thread, so readers can briefly see an empty or partly
     * filled table. A second call on the same DAO first waits for the previous inserts.
     */
    public synchronized void replaceLiveData(final ArrayList<CmdDataDetails.LiveData> liveDataArrayList) {

        awaitWriter();
        final SQLiteDatabase db = getWritableDatabase();
        // A failed delete is only logged, and the inserts still run after it.
        clearCommandDetails(db);

        Thread t = new Thread() {
            public void run() {
                try {
                    for (CmdDataDetails.LiveData liveData : liveDataArrayList) {
                        String command = RestResponseHandler.prefixCommand(liveData.getCommand());
                        ContentValues values = new ContentValues();
                        values.put("description", liveData.getDesc());
                        values.put("unit", liveData.getUnit());
                        values.put("command", command);
                        values.put("formula", liveData.getFormula());
                        // The category comes from the prefixed command, so it must be computed
                        // after prefixCommand.
                        values.put("formula_id", RestResponseHandler.getCommandCategory(command));
                        db.insert("command_details", null, values);
                    }
                } finally {
                    // The thread closes the connection once the last row is written or an insert
                    // throws.
                    db.close();
                }
            }
        };
        writer = t;
        t.start();
    }
}
