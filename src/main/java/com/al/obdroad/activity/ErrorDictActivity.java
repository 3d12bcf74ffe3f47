/*
 * Sets up an error-code search box and opens the troubleshooting screen for the chosen code. A
 * typed query is trimmed before use. A tapped suggestion supplies the first text column of its row
 * in the suggestions cursor. Both paths end in openTroubleShooting, which starts DTCActivity with
 * the code in the "tcode" extra.
 */
package com.al.obdroad.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.al.ediag.R;
import com.almetor.arcmenulibrary.ArcMenu;

/**
 * Error-code dictionary: a search box whose suggestions come from ErrorCodeProvider. A chosen or
 * typed code opens its troubleshooting screen.
 */
public class ErrorDictActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_error_dict);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
        final SearchView searchView = findViewById(R.id.sv_error_code);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search configuration declared for this activity's component drives the suggestions
        // shown in the box.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                openTroubleShooting(query.trim());
                // Returning true consumes the submit, so SearchView does not also fire its own
                // search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                // The cursor is null until suggestions have loaded. A position the cursor cannot
                // reach opens nothing, but the click is still consumed.
                if (cursor != null && cursor.moveToPosition(position)) {
                    openTroubleShooting(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                }
                // True keeps SearchView from launching its own intent for the suggestion.
                return true;
            }
        });
        setupMenuForRole(findViewById(R.id.arcMenu));
    }

    private void openTroubleShooting(String code) {
        Intent intent = new Intent(this, DTCActivity.class);
        intent.putExtra("tcode", code);
        startActivity(intent);
    }
}
