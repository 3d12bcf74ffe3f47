/*
 * Drives two DAOs the way the app uses them, with each write followed by a read. Live data is
 * replaced twice and then polled through a separate connection; history is saved and then read
 * back at once through the same DAO. The polled check passes only when exactly the 100 rows of the
 * second list remain, and the history check needs all 50 rows with no wait at all.
 */
package com.al.obdroad.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.model.CmdDataDetails;
import com.al.obdroad.model.HistoryDetails;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.al.obdroad.Waits.await;
import static org.junit.Assert.assertEquals;

/** Rows a DAO writes on its background thread, then the next use of the same DAO. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWritesTest {

    private final AldaApplication app = AldaApplication.getInstance();

    @Test
    public void theNextUseOfTheSameDaoLosesNoBackgroundRows() {
        // A repeated live-data refresh: the second list replaces the first, whole.
        CommandDetailsDao commands = new CommandDetailsDao(app);
        commands.replaceLiveData(liveData("first", 100));
        commands.replaceLiveData(liveData("second", 100));
        // await keeps polling until the table holds the second list alone; any row left from the
        // first list, or only part of either list, keeps the condition false.
        await(() -> descriptions().equals(Collections.nCopies(100, "second")));

        // Searches saved, then read back at once for the upload.
        HistoryDetailsDao history = new HistoryDetailsDao(app);
        ArrayList<HistoryDetails> searches = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            HistoryDetails search = new HistoryDetails();
            search.setErrorCode("P0" + (100 + i));
            searches.add(search);
        }
        history.insertHistory(searches);
        // There is no wait here, so the read must already see every one of the 50 rows the insert
        // handed to the background thread.
        assertEquals(50, history.getUnsyncedHistory().size());
    }

    private static ArrayList<CmdDataDetails.LiveData> liveData(String description, int rows) {
        ArrayList<CmdDataDetails.LiveData> list = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            // Gson fills LiveData from the desc and command fields. Every row carries the same
            // description, so the poll above can compare whole lists.
            list.add(new Gson().fromJson("{\"desc\":\"" + description + "\",\"command\":\"07\"}", CmdDataDetails.LiveData.class));
        }
        return list;
    }

    /** Read through a DAO of its own. */
    private List<String> descriptions() {
        List<String> rows = new ArrayList<>();
        // The try-with-resources block closes the cursor first and then the database.
        try (SQLiteDatabase db = new CommandDetailsDao(app).getReadableDatabase();
             Cursor cursor = db.rawQuery("select description from command_details", null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        return rows;
    }
}
