/*
 * Serves search suggestions by matching the typed text, taken from the last segment of the query
 * URI, against the full error-code list from MasterDataDao. Only query does any work; insert,
 * update, delete and getType return null or 0 and change nothing.
 */
package com.al.obdroad.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.database.MasterDataDao;

import java.util.List;

public class ErrorCodeProvider extends ContentProvider {

    private static final String TAG = ErrorCodeProvider.class.getCanonicalName();
    /**
     * Replaced with a fresh list from the DAO on every query, so it holds only the codes read by
     * the latest query.
     */
    private List<String> errorCodes;

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "Get data query in Content provider..." +uri);

        errorCodes = new MasterDataDao(AldaApplication.getInstance()).getAllErrorCodes();

        // These are the columns the search framework reads for suggestions: a row id, the text
        // shown, and the value handed back as the intent data id.
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        });

        if(errorCodes != null) {
            // Both sides are upper-cased, so matching is a case-insensitive substring test. For
            // example, with codes P0100, P0101 and C0200, the segment "p01" and a limit of 1, the
            // loop stops after adding the row (0, P0100, P0100).
            final String base = uri.getLastPathSegment().toUpperCase();
            //finding max number of elements that will be visible on screen
            final int limit = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
            final int size = errorCodes.size();
            for(int i = 0; i < size && matrixCursor.getCount() < limit; i++) {
                final String entry = errorCodes.get(i);
                if(entry.toUpperCase().contains(base)){
                    // The row id is the code's index in the full list, not a running row count, so
                    // ids skip over codes that did not match.
                    matrixCursor.addRow(new Object[]{i, entry, entry});
                }
            }
        }

        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }


    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
