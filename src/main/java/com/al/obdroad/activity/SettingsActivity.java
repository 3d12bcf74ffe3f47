/*
 * Settings screen that lists three actions (language, sync, logout) in a RecyclerView, with a
 * number progress bar driven by local "sync_status" broadcasts. onCreate inflates the layout and
 * runs initViews, which builds the list and ties each row position to its action. onStart
 * registers the broadcast receiver and onStop drops it, so progress updates reach the bar only
 * between those two calls. Sync goes through a confirm dialog, then an optional storage-permission
 * request (code 10, answered in onRequestPermissionsResult), then startSync. A language choice is
 * saved, applied to the configuration, and the activity relaunches itself through
 * onConfigurationChanged.
 */
package com.al.obdroad.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.al.ediag.R;
import com.al.obdroad.adapter.SettingsAdapter;
import com.al.obdroad.common.DividerDecoration;
import com.al.obdroad.listener.RecyclerItemClickListener;
import com.al.obdroad.model.SettingsDto;
import com.al.obdroad.prefs.SharedPrefs;
import com.al.obdroad.progressbar.NumberProgressBar;
import com.al.obdroad.services.ObdManager;
import com.al.obdroad.services.RestResponseHandler;
import com.al.obdroad.util.AppUtils;
import com.almetor.arcmenulibrary.ArcMenu;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    /**
     * Static so the static showProgressBar can reach it. It holds the bar of whichever instance last
     * ran initViews.
     */
    private static NumberProgressBar progressBar;
    /**
     * Public and static, and reassigned to whichever instance last ran initViews.
     */
    public static SettingsActivity mMainInstance;
    /**
     * Built once in the constructor, so the same receiver object is passed to both register and
     * unregister; LocalBroadcastManager matches receivers by that reference.
     */
    private BroadcastReceiver syncReceiver;

    public SettingsActivity() {
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The try covers a null progressBar (before initViews), where getVisibility would
                // throw before the null check in hideProgressBar is ever reached.
                try {
                    // A missing extra reads as 0, which is in the shown range and puts the bar at
                    // 0.
                    int sync = intent.getIntExtra("extras_sync_percent", 0);
                    // Values 0 to 99 show and update the bar; 100 or more, and negatives, hide it.
                    // Example: 45 shows the bar at 45, and 100 hides it.
                    if (sync >= 0 && sync < 100) {
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            showProgressBar();
                        }
                        progressBar.setProgress(sync);
                    } else {
                        hideProgressBar();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted this goes straight to startSync. Otherwise it
     * requests the permission, first showing an explanation dialog when the system says a
     * rationale is due, and sync then continues only from onRequestPermissionsResult.
     */
    private void syncWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getResources().getString(R.string.access_storage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 10 must match the check in onRequestPermissionsResult, or a
                        // grant would never start the sync.
                        ActivityCompat.requestPermissions(SettingsActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10);
            }
            // Return so startSync doesn't run before the user answers the request.
            return;
        }

        startSync();
    }

    private void hideToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showLanguageDialog() {
        // The saved index preselects the radio item; 0 is used when nothing is stored, which
        // matches the English default below.
        int language = SharedPrefs.getInt(this, "language_selection", 0);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.language_selection)
                .setSingleChoiceItems(R.array.select_language, language, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before the locale switch, so the relaunched screen and the next
                        // dialog both show this choice as checked.
                        SharedPrefs.putInt(SettingsActivity.this, "language_selection", which);
                        String languageToLoad = "en";
                        // The case numbers must follow the order of the select_language array; 0
                        // and any index above 5 give "en". Example: which 3 gives "te".
                        switch (which) {
                            case 1:
                                languageToLoad = "ta";
                                break;
                            case 2:
                                languageToLoad = "hi";
                                break;
                            case 3:
                                languageToLoad = "te";
                                break;
                            case 4:
                                languageToLoad = "ml";
                                break;
                            case 5:
                                languageToLoad = "kn";
                                break;
                            default:
                                languageToLoad = "en";
                                break;
                        }
                        Locale locale = new Locale(languageToLoad);
                        // Sets both the JVM default locale and the base context configuration, so
                        // code that reads Locale.getDefault and resource lookups use the same
                        // language.
                        Locale.setDefault(locale);
                        Configuration config = getBaseContext().getResources().getConfiguration();
                        config.setLocale(locale);
                        // Called directly to apply the change; it also finishes and relaunches
                        // this activity.
                        onConfigurationChanged(config);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only intents with the "sync_status" action reach syncReceiver.
     */
    private void registerSyncReceiver() {
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(syncReceiver, new IntentFilter("sync_status"));
    }

    private void initViews() {
        hideToolbar();
        // Static handle to this instance, replaced each time an instance runs initViews.
        mMainInstance = SettingsActivity.this;
        RecyclerView list = findViewById(R.id.rv_settings);
        // Assigns the static bar, so showProgressBar and the receiver act on this screen's bar
        // from here on.
        progressBar = findViewById(R.id.number_progress_bar);
        list.addItemDecoration(new DividerDecoration(this, getResources().getDrawable(R.drawable.divider)));
        list.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        list.setItemAnimator(new DefaultItemAnimator());

        list.addOnItemTouchListener(new RecyclerItemClickListener(this, list, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions match the order in which settingsList is filled below (0 language, 1
                // sync, 2 logout). Reordering or adding rows means changing this switch with them.
                switch (position) {
                    case 0:
                        changeLanguage();
                        break;
                    case 1:
                        // Sync is refused offline with a toast, before any dialog appears.
                        if (!AppUtils.isNetworkAvailable(SettingsActivity.this)) {
                            Toast.makeText(SettingsActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                            return;
                        }
                        ImageView imageView = view.findViewById(R.id.imv_setting);
                        showSyncConfirmDialog(getResources().getString(R.string.sync), getResources().getString(R.string.want_sync), imageView);
                        break;
                    case 2:
                        showLogoutDialog();
                        break;
                }

            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));

        // Three rows in fixed order; their positions are the cases handled by the click listener
        // above.
        ArrayList<SettingsDto> settingsList = new ArrayList<>();

        SettingsDto settingsDto1 = new SettingsDto();
        settingsDto1.setDrawable(R.drawable.ic_language_white_36dp);
        settingsDto1.setName(getResources().getString(R.string.language_selection));

        settingsList.add(settingsDto1);

        SettingsDto settingsDto2 = new SettingsDto();
        settingsDto2.setDrawable(R.drawable.ic_sync_grey_500_36dp);
        settingsDto2.setName(getResources().getString(R.string.sync));

        settingsList.add(settingsDto2);

        SettingsDto settingsDto3 = new SettingsDto();
        settingsDto3.setDrawable(R.drawable.ic_exit_to_app_white_36dp);
        settingsDto3.setName(getResources().getString(R.string.logout));

        settingsList.add(settingsDto3);



        SettingsAdapter adapter = new SettingsAdapter(settingsList);
        list.setAdapter(adapter);

        setupMenuForRole(findViewById(R.id.arcMenu));
    }

    private void showLogoutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.want_exit));
        // Not cancelable, so the user must choose yes or no; back and taps outside the dialog
        // don't close it.
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.yes_to_exit))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RestResponseHandler.logout(SettingsActivity.this, SettingsActivity.this);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void changeLanguage() {
        showLanguageDialog();
    }

    private void startSync() {
        // A new RestResponseHandler is created on each call and given this activity through
        // attachActivity; the toast is shown right away without waiting on it.
        RestResponseHandler responseHandler = new RestResponseHandler();
        responseHandler.attachActivity(SettingsActivity.this);

        Toast.makeText(this, getResources().getString(R.string.sync_background), Toast.LENGTH_SHORT).show();
    }

    private void unregisterSyncReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(syncReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 10, the storage request from syncWithPermission, is handled here.
        if (requestCode == 10) {
            // Sync starts only when the first result is a grant; a denial, or an empty result from
            // a cancelled request, does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSync();
            }
            return;
        }
    }

    /**
     * Does nothing while progressBar is null, that is, before any instance has run initViews.
     */
    public static void showProgressBar() {
        try {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showSyncConfirmDialog(String title, String message, final ImageView imageView) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(title);
            alertDialogBuilder
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Where isMarshmallowOrLater is true, the storage permission is
                            // checked at run time; otherwise startSync runs at once.
                            if (ObdManager.isMarshmallowOrLater()) {
                                syncWithPermission();
                            } else {
                                startSync();
                            }
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pushes the new configuration into the base context resources before the relaunch, so the
        // new instance loads its strings in the chosen locale.
        getBaseContext().getResources().updateConfiguration(newConfig,
                getBaseContext().getResources().getDisplayMetrics());
        Intent intent = getIntent();
        // NEW_TASK combined with CLEAR_TASK empties the task before the relaunch, so no activity
        // built with the old locale stays on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_settings);
        // Runs after inflateContent because initViews looks up views from that layout.
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterSyncReceiver in onStop; progress broadcasts sent while the screen
        // is stopped are not delivered to it.
        registerSyncReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterSyncReceiver();
    }

}
