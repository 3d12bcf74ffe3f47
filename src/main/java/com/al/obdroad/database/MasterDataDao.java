/*
 * Reads the troubleshooting flow stored in master_data and replaces it wholesale. The readers
 * cover a step-0 summary per error code, the rows sharing a step's checking group, the rows
 * reached by a yes or no answer, the codes flagged for a reaction, and the distinct code list.
 * Screen text for each row is taken from a language column chosen by the "language_selection"
 * preference. Each reader opens and closes its own connection. saveMasterData neither sets writer
 * nor is waited on, so a read made during a save can see an empty or partly filled table.
 */
package com.al.obdroad.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.model.MasterDataDetails;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.util.MasterDataDetailsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MasterDataDao extends DatabaseHelper {

    public MasterDataDao(Context context) {
        super(context);
    }

    /**
     * Any exception from the delete is only printed, so a failed delete leaves the old rows in
     * place and the following inserts are added to them.
     */
    private synchronized void clearMasterData(SQLiteDatabase db) {
        try {
            String sql = "DELETE FROM master_data";
            db.execSQL(sql);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a details object holding only the description and the reaction, both taken from the
     * first row for this code with flowStepNo '0'. If there is no such row or the query throws,
     * both fields stay "", and the method never returns null. Unlike getMasterDataByStep,
     * errorCode is compared exactly, so the case must match the stored value.
     */
    public MasterDataDetails getMasterDetails(String errorCode) {

        String content = "";
        String reactionalError = "";
        SQLiteDatabase db = getReadableDatabase();
        MasterDataDetails masterDataDetails = new MasterDataDetails();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM master_data where errorCode = ? AND flowStepNo ='0'",
                    new String[]{String.valueOf(errorCode)});

            if (cursor.moveToFirst()) {
                // Preference values map as 1 to TAM, 2 to HINDI, 3 to TELUGU, 4 to MALAYALAM and 5
                // to KANNADA; 0 and any other value pick the base screenContentText column. This
                // mapping follows the switch, not the column order in onCreate.
                int lang = SharedPrefs.getInt(AldaApplication.getInstance(), "language_selection", 0);
                int langTextIndex;
                switch (lang) {
                    case 0:
                    default:
                        langTextIndex = cursor.getColumnIndex("screenContentText");
                        break;
                    case 1:
                        langTextIndex = cursor.getColumnIndex("screenContentText_TAM");
                        break;
                    case 2:
                        langTextIndex = cursor.getColumnIndex("screenContentText_HINDI");
                        break;
                    case 3:
                        langTextIndex = cursor.getColumnIndex("screenContentText_TELUGU");
                        break;
                    case 4:
                        langTextIndex = cursor.getColumnIndex("screenContentText_MALAYALAM");
                        break;
                    case 5:
                        langTextIndex = cursor.getColumnIndex("screenContentText_KANNADA");
                        break;
                }
                // A NULL cell in the chosen language column yields null here; the code does not
                // fall back to the base text.
                content = cursor.getString(langTextIndex);
                reactionalError = cursor.getString(cursor.getColumnIndex("reactional_error"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        masterDataDetails.setErrorDescription(content);
        masterDataDetails.setReaction(reactionalError);
        return masterDataDetails;
    }

    /**
     * Uses two queries. The first finds a row for this code and step, only to learn its checking
     * value. The second returns every row of the code that shares that checking value, sorted by
     * MasterDataDetailsComparator. For example, step "2" with checking "C1" returns all rows of
     * that code with checking "C1". Rows with user_type 'S' are excluded both times. If no step
     * row matches, the result is an empty list.
     */
    public ArrayList<MasterDataDetails> getMasterDataByStep(String errorCode, String flowStepNo) {
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<MasterDataDetails> list = new ArrayList<>();

        // upper() is applied only to the stored column, so a caller passing "p0101" never matches;
        // "P0101" matches stored "p0101" or "P0101". The explicit IS NULL keeps rows with no
        // user_type, because NULL != 'S' is not true in SQL.
        Cursor stepCursor = db.rawQuery("Select * from master_data where upper(errorCode ) = ?" +
                " and flowStepNo = ? and (user_type != 'S' or user_type IS NULL)",
                new String[]{String.valueOf(errorCode), String.valueOf(flowStepNo)});

        if (stepCursor.moveToFirst()) {

            // If several rows match the step, only the first row's checking value is used.
            String checking = stepCursor.getString(stepCursor.getColumnIndex("checking"));

            Cursor cursor = db.rawQuery("Select * from master_data where upper(errorCode)=?" +
                    " and checking =? and (user_type != 'S' or user_type IS NULL)",
                    new String[]{String.valueOf(errorCode), String.valueOf(checking)});
            if (cursor.moveToFirst()) {
                do {
                    MasterDataDetails masterDataDetails = new MasterDataDetails();
                    masterDataDetails.setPerformanceId(cursor.getString(cursor.getColumnIndex("performanceId")));
                    masterDataDetails.setErrorCode(cursor.getString(cursor.getColumnIndex("errorCode")));
                    masterDataDetails.setFlowStepNo(cursor.getString(cursor.getColumnIndex("flowStepNo")));
                    masterDataDetails.setErrorDescription(cursor.getString(cursor.getColumnIndex("errorDescription")));
                    masterDataDetails.setComponent(cursor.getString(cursor.getColumnIndex("component")));
                    masterDataDetails.setChecking(cursor.getString(cursor.getColumnIndex("checking")));
                    masterDataDetails.setReaction(cursor.getString(cursor.getColumnIndex("reactional_error")));
                    masterDataDetails.setOptions(cursor.getString(cursor.getColumnIndex("options")));
                    masterDataDetails.setResultYes(cursor.getString(cursor.getColumnIndex("resultYes")));
                    masterDataDetails.setResultNo(cursor.getString(cursor.getColumnIndex("resultNo")));

                    // The preference is read again for every row, so all rows use the language
                    // selected when each row is read.
                    int lang = SharedPrefs.getInt(AldaApplication.getInstance(), "language_selection", 0);
                    int langTextIndex;
                    switch (lang) {
                        case 0:
                        default:
                            langTextIndex = cursor.getColumnIndex("screenContentText");
                            break;
                        case 1:
                            langTextIndex = cursor.getColumnIndex("screenContentText_TAM");
                            break;
                        case 2:
                            langTextIndex = cursor.getColumnIndex("screenContentText_HINDI");
                            break;
                        case 3:
                            langTextIndex = cursor.getColumnIndex("screenContentText_TELUGU");
                            break;
                        case 4:
                            langTextIndex = cursor.getColumnIndex("screenContentText_MALAYALAM");
                            break;
                        case 5:
                            langTextIndex = cursor.getColumnIndex("screenContentText_KANNADA");
                            break;
                    }
                    // The language mapping is the same as in getMasterDetails.
                    masterDataDetails.setScreenContentText(cursor.getString(langTextIndex));
                    masterDataDetails.setScreenContentImage(cursor.getString(cursor.getColumnIndex("screenContentImage")));
                    masterDataDetails.setDelflag(cursor.getString(cursor.getColumnIndex("delflag")));
                    masterDataDetails.setLiveCmd(cursor.getString(cursor.getColumnIndex("liveCmd")));
                    masterDataDetails.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
                    masterDataDetails.setFuelSystem(cursor.getString(cursor.getColumnIndex("fuel_system")));
                    list.add(masterDataDetails);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            // Sorting happens only when the step was found; otherwise the empty list is returned
            // unsorted.
            Collections.sort(list, new MasterDataDetailsComparator());
        }
        // The step cursor is closed on both paths, including when no step row matched.
        stepCursor.close();
        return list;
    }

    /**
     * The checking argument is the value compared against whichever column the flags select. With
     * fromChecking, rows match on checking and user_type 'S' rows are filtered out. Otherwise rows
     * match on resultYes when isYes is true, else on resultNo, with no user_type filter. For
     * example, fromChecking false, isYes true and checking "5" return the rows whose resultYes is
     * "5". errorCode is compared exactly, case included.
     */
    public ArrayList<MasterDataDetails> queryMasterData(String errorCode, String checking, boolean fromChecking, boolean isYes) {
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<MasterDataDetails> list = new ArrayList<>();
        String fetchQuery;
        if (fromChecking) {
            // Only fixed column names are concatenated into the SQL; both caller values are bound
            // as arguments.
            fetchQuery = "Select * from master_data where errorCode = ? and " + "checking" + " = ?" +
                    " and (user_type != 'S' or user_type IS NULL)";
        } else {
            if (isYes)
                fetchQuery = "Select * from master_data where errorCode = ? and " + "resultYes" + " = ?";
            else
                fetchQuery = "Select * from master_data where errorCode = ? and " + "resultNo" + " = ?";
        }

        // String.valueOf on a null String returns the text "null", so a null argument is compared
        // as that literal word rather than as SQL NULL.
        Cursor cursor = db.rawQuery(fetchQuery, new String[]{String.valueOf(errorCode), String.valueOf(checking)});
        if (cursor.moveToFirst()) {
            do {
                MasterDataDetails masterDataDetails = new MasterDataDetails();
                masterDataDetails.setPerformanceId(cursor.getString(cursor.getColumnIndex("performanceId")));
                masterDataDetails.setErrorCode(cursor.getString(cursor.getColumnIndex("errorCode")));
                masterDataDetails.setFlowStepNo(cursor.getString(cursor.getColumnIndex("flowStepNo")));
                masterDataDetails.setErrorDescription(cursor.getString(cursor.getColumnIndex("errorDescription")));
                masterDataDetails.setComponent(cursor.getString(cursor.getColumnIndex("component")));
                masterDataDetails.setChecking(cursor.getString(cursor.getColumnIndex("checking")));
                masterDataDetails.setReaction(cursor.getString(cursor.getColumnIndex("reactional_error")));
                masterDataDetails.setOptions(cursor.getString(cursor.getColumnIndex("options")));
                masterDataDetails.setResultYes(cursor.getString(cursor.getColumnIndex("resultYes")));
                masterDataDetails.setResultNo(cursor.getString(cursor.getColumnIndex("resultNo")));

                int lang = SharedPrefs.getInt(AldaApplication.getInstance(), "language_selection", 0);
                int langTextIndex;
                switch (lang) {
                    case 0:
                    default:
                        langTextIndex = cursor.getColumnIndex("screenContentText");
                        break;
                    case 1:
                        langTextIndex = cursor.getColumnIndex("screenContentText_TAM");
                        break;
                    case 2:
                        langTextIndex = cursor.getColumnIndex("screenContentText_HINDI");
                        break;
                    case 3:
                        langTextIndex = cursor.getColumnIndex("screenContentText_TELUGU");
                        break;
                    case 4:
                        langTextIndex = cursor.getColumnIndex("screenContentText_MALAYALAM");
                        break;
                    case 5:
                        langTextIndex = cursor.getColumnIndex("screenContentText_KANNADA");
                        break;
                }
                // Unlike getMasterDataByStep, this method sets no userType or fuelSystem on the
                // results.
                masterDataDetails.setScreenContentText(cursor.getString(langTextIndex));
                masterDataDetails.setScreenContentImage(cursor.getString(cursor.getColumnIndex("screenContentImage")));

                masterDataDetails.setDelflag(cursor.getString(cursor.getColumnIndex("delflag")));
                masterDataDetails.setLiveCmd(cursor.getString(cursor.getColumnIndex("liveCmd")));
                list.add(masterDataDetails);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        Collections.sort(list, new MasterDataDetailsComparator());
        return list;
    }

    /**
     * Returns, in input order, each given code that has at least one row whose reactional_error is
     * exactly 'Yes' (the comparison is case-sensitive). A code listed twice in the input appears
     * twice in the result. If a query throws, the loop stops and the codes found so far are
     * returned.
     */
    public ArrayList<String> getErrorCodesWithReactionalError(ArrayList<String> errorCodes) {

        ArrayList<String> listForReaction = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        try {
            for (String errorCode : errorCodes) {
                // Closes the previous code's cursor; finally closes the last one.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.rawQuery("SELECT * FROM master_data where errorCode = ? AND reactional_error ='Yes'",
                        new String[]{String.valueOf(errorCode)});

                if (cursor.moveToFirst()) {
                    listForReaction.add(errorCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return listForReaction;
    }

    /**
     * Returns each errorCode once, in the order the query first yields it. For example, rows P1,
     * P2, P1 give [P1, P2]. A row with a NULL errorCode contributes one null entry, and an
     * exception while reading leaves only the codes read before it.
     */
    public List<String> getAllErrorCodes() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("Select errorCode from master_data", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String errorCode = cursor.getString(cursor.getColumnIndex("errorCode"));
                    list.add(errorCode);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
        Set<String> uniqueCodes = new LinkedHashSet<>(list);

        return new ArrayList<>(uniqueCodes);
    }

    /**
     * Opens the connection on the calling thread, then returns at once. A background thread
     * deletes every master_data row, inserts the new list and closes the connection. Because both
     * the delete and the inserts run on that thread, readers still see the old rows until it
     * starts, then an empty or growing table.
     */
    public synchronized void saveMasterData(final List<MasterDataDetails> masterDataDetailsList) {

        final SQLiteDatabase db = getWritableDatabase();

        Thread t = new Thread() {
            public void run() {
                clearMasterData(db);

                for (MasterDataDetails masterDataDetails : masterDataDetailsList) {
                    ContentValues values = new ContentValues();
                    values.put("performanceId", masterDataDetails.getPerformanceId());
                    values.put("errorCode", masterDataDetails.getErrorCode());
                    values.put("errorDescription", masterDataDetails.getErrorDescription());
                    values.put("flowStepNo", masterDataDetails.getFlowStepNo());
                    values.put("component", masterDataDetails.getComponent());
                    values.put("checking", masterDataDetails.getChecking());
                    values.put("reactional_error", masterDataDetails.getReaction());
                    values.put("options", masterDataDetails.getOptions());
                    values.put("resultYes", masterDataDetails.getResultYes());
                    values.put("resultNo", masterDataDetails.getResultNo());
                    values.put("screenContentText", masterDataDetails.getScreenContentText());
                    values.put("screenContentImage", masterDataDetails.getScreenContentImage());
                    values.put("liveCmd", masterDataDetails.getLiveCmd());
                    values.put("delflag", masterDataDetails.getDelflag());
                    values.put("user_type", masterDataDetails.getUserType());
                    values.put("fuel_system", masterDataDetails.getFuelSystem());
                    values.put("screenContentText_TAM", masterDataDetails.getScreenContentTextTN());
                    values.put("screenContentText_HINDI", masterDataDetails.getScreenContentTextHI());
                    values.put("screenContentText_TELUGU", masterDataDetails.getScreenContentTextTE());
                    values.put("screenContentText_MALAYALAM", masterDataDetails.getScreenContentTextML());
                    values.put("screenContentText_KANNADA", masterDataDetails.getScreenContentTextKN());
                    values.put("screenContentImage_NB", masterDataDetails.getScreenContentImageNB());
                    values.put("screenContentImage_HD", masterDataDetails.getScreenContentImageHD());

                    // SQLiteDatabase.insert reports a failure by returning -1 rather than
                    // throwing, so a row that fails to insert is skipped and the loop goes on.
                    db.insert("master_data", null, values);
                }
                if (db.isOpen()) {
                    db.close();
                }
            }
        };
        // The thread is not stored in writer, so no awaitWriter call waits for this save.
        t.start();
        // The flag is set right after the thread starts, before any row is written and regardless
        // of whether the inserts succeed.
        SharedPrefs.putBoolean(AldaApplication.getInstance(), "first_time_sync", true);
    }
}
