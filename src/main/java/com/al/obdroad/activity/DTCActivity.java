/*
 * Runs a yes/no troubleshooting walk for the trouble code passed in the launching intent. Each
 * screen's rows come from MasterDataDao and are drawn as text, an optional image and an optional
 * live-value line. onCreate builds the step-0 header and the step-1 start screen. onClickYes and
 * onClickNo fetch the next screen from the stored answer value and push "Yes,value" or "No,value"
 * onto stepHistory, and onClickBack pops that history and replays the previous entry. Every
 * rebuild goes through addItemView, which also fills textBuffer for speech and restarts the shared
 * live-data poller when a row carries a live command.
 */
package com.al.obdroad.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.al.ediag.R;
import com.al.obdroad.AldaApplication;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.database.MasterDataDao;
import com.al.obdroad.interfaces.RoleManagement;
import com.al.obdroad.model.MasterDataDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnClickListener only for the volume icon. The yes, no, back and alert handlers are
 * public methods that take a single View, the form that layout onClick attributes require.
 */
public class DTCActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = DTCActivity.class.getCanonicalName();
    private LinearLayout contentLayout;
    private LinearLayout componentLayout;
    private MasterDataDao dataHelper;

    private TextView stepView;
    /**
     * Step values that the next Yes or No press will query. They are copied from the first row of
     * whichever screen is showing, and a null or empty value on the start screen removes the
     * matching button.
     */
    private String yesValue, noValue;

    private View headerDivider;

    /**
     * rootItems holds the step "0" rows, startItems the step "1" rows, and currentList the rows of
     * the screen reached by the last answer or back press.
     */
    private ArrayList<MasterDataDetails> rootItems, startItems, currentList;

    private MasterDataDetails rootDetails, startDetails;

    // Each entry after the start screen is "<Yes|No>,<step value>"
    private ArrayList<String> stepHistory = new ArrayList<>();

    private ScrollView scrollContainer;

    private TextView errorCodeView;

    private String troubleCode;

    private ImageView backButton;

    private FloatingActionButton yesButton, noButton;

    private ImageView backImage;

    private TextView backLabel;

    /**
     * Set once, when the step-0 row names an image, so that onClickBack can show the header panel
     * again on return to the start screen.
     */
    private boolean hasImage = false;
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Text of every row on the current screen, joined with no separator. Each rebuild clears it
     * first, and it is read for speech by the rebuilds, the volume toggle and connectedReceiver.
     */
    private StringBuilder textBuffer = new StringBuilder();

    private ImageView volumeButton;

    /**
     * Starts true in onCreate and is flipped only by toggleVolume.
     */
    private boolean volumeEnabled;

    private TextView descriptionView;

    private ImageView headerImage;

    /**
     * Set by each rebuild loop before calling addItemView; the row at index 0 gets the bold blue
     * heading style.
     */
    private int itemIndex = 0;

    private ImageView arrowView;

    /**
     * Registered only between onResume and onPause. On each connection broadcast it speaks the
     * current screen's text again, provided there is any and volume is on.
     */
    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                Log.d(TAG, "Connected with dawnalw : ");


                if (textBuffer.toString().length() > 0) {
                    if (DiagnosticsActivity.instance.speechHelper != null && volumeEnabled) {
                        DiagnosticsActivity.instance.speechHelper.speak(textBuffer.toString());
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Static, so it is shared with the poller thread. addItemView writes it and onPause sets it to
     * null.
     */
    private static String liveDataCode = null;

    // Polls the ECU for the live value belonging to the current step
    private Runnable liveDataTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Connects lazily on a tick. liveDataRunning turns true only when connectToDevice
                // succeeds, so a failed attempt is retried on every later tick.
                if (!liveDataRunning) {
                    connectForLiveData();
                }
                Log.d(TAG, "Live data for trouble code 18DA00FA21" + liveDataCode.substring(4));
                // Drops the first four characters of the live command and appends the rest to the
                // fixed prefix, e.g. a command "ABCD12" sends the prefix followed by "12".
                sendRequest("18DA00FA21" + liveDataCode.substring(4));
                // Waits one second for the reply before dispatching frames, which keeps each run
                // inside the two-second period.
                Thread.sleep(1000);
                dispatchFrames(1);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Static, so one poller is shared. stopLiveDataPolling runs before startLiveDataPolling so an earlier
     * executor is shut down rather than left running.
     */
    private static ScheduledExecutorService scheduler;

    /**
     * Registered in onCreate and unregistered in onDestroy. It shows "desc : value unit", e.g.
     * "Speed : 40 km/h", and a missing extra shows as the text "null" through string
     * concatenation.
     */
    private BroadcastReceiver liveDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String desc = intent.getStringExtra("odo_desc");
                String value = intent.getStringExtra("odo_value");
                String unit = intent.getStringExtra("odo_unit");

                Log.d(TAG, "Live data values for mLiveDataReceiver : " + value + " Desc : " + desc + " Unit : " + unit);
                // Until a row with a live command has been drawn there is no target view, so
                // broadcasts are only logged.
                if (null != liveDataView) {

                    liveDataView.setText(desc + " : " + value + " " + unit);

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };
    private boolean liveDataRunning;

    /**
     * Replaced for each item with a live command. The live-data receiver writes to whichever view
     * was created last.
     */
    private TextView liveDataView;

    /**
     * Asks for ECU status only after a successful connection, then sets the flag so the poller
     * stops reconnecting.
     */
    private void connectForLiveData() {

        if (connectToDevice()) {
            getEcuStatus();
            liveDataRunning = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and the display of this window on non-secure screens.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // The layout must be in place before initViews looks up its views.
        inflateContent(R.layout.activity_error_dtc);

        volumeEnabled = true;
        hideToolbar();
        initViews();

        arrowView = findViewById(R.id.im_sh_hi_arr);
        headerDivider = findViewById(R.id.v_header_divider);

        arrowView.setBackgroundResource(R.drawable.arrow_up1);
        // Shows or hides the description and divider together, with arrow_up1 while they are shown
        // and arrow_down while hidden.
        arrowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (descriptionView.getVisibility() == View.VISIBLE) {
                        headerDivider.setVisibility(View.GONE);
                        descriptionView.setVisibility(View.GONE);
                        arrowView.setBackgroundResource(R.drawable.arrow_down);

                    } else {
                        headerDivider.setVisibility(View.VISIBLE);
                        descriptionView.setVisibility(View.VISIBLE);
                        arrowView.setBackgroundResource(R.drawable.arrow_up1);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, ex.toString(), ex);
                }
            }
        });

    }

    private void hideToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
    }

    private void initViews() {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        ImageView errorImage = findViewById(R.id.imv_err);
        backButton = findViewById(R.id.imv_dtc_back);
        scrollContainer = findViewById(R.id.scroll_container);
        contentLayout = findViewById(R.id.content_lay);
        stepView = findViewById(R.id.current_step);
        descriptionView = findViewById(R.id.description);
        yesButton = findViewById(R.id.yesimg);
        noButton = findViewById(R.id.noimg);
        yesButton.bringToFront();
        noButton.bringToFront();
        volumeButton = findViewById(R.id.imv_volume);
        volumeButton.setOnClickListener(this);
        errorCodeView = findViewById(R.id.tv_err_code);
        backImage = findViewById(R.id.backimg);
        backLabel = findViewById(R.id.tv_backimg);
        headerImage = findViewById(R.id.header_img);
        componentLayout = findViewById(R.id.component_lay);

        // Makes the hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Free users lose both answer buttons, so they can only read the start screen.
        if (RoleManagement.getUserRole().equals("free_user")) {
            yesButton.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
        } else {
            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);
        }

        // One shared params object (full width, wrapped height, 10-pixel margins) is reused by
        // every text view.
        itemLayoutParams = new LinearLayout.LayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        itemLayoutParams.setMargins(10, 10, 10, 10);
        // The code is uppercased once here, and that form is used for display and for every DAO
        // lookup.
        troubleCode = getIntent().getStringExtra("tcode").toUpperCase();

        MasterDataDao dataDao = new MasterDataDao(this);
        MasterDataDetails dataDetails = dataDao.getMasterDetails(troubleCode);

        // A reaction of "yes" in any case selects the main error icon, and any other non-null
        // value selects the warning icon. A null reaction leaves the layout's image unchanged.
        if (dataDetails.getReaction() != null) {
            errorImage.setImageResource(dataDetails.getReaction().equalsIgnoreCase("yes") ? R.drawable.err_main : R.drawable.err_warning);
        }
        errorCodeView.setText(troubleCode);

        dataHelper = new MasterDataDao(this);

        // Step "0" is the header row, and only the first match is used.
        rootItems = dataHelper.getMasterDataByStep(troubleCode, "0");
        if (rootItems.size() > 0) {
            rootDetails = rootItems.get(0);
        }

        // With no step-0 row there is nothing to show, so the activity finishes. The return skips
        // the rest of setup, including registering liveDataReceiver.
        if (rootDetails == null) {
            Toast.makeText(this, getResources().getString(R.string.error_not_found), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        showRootStep();

        // Step "1" rows form the start screen, and its first row supplies the first Yes and No
        // targets.
        startItems = dataHelper.getMasterDataByStep(troubleCode, "1");

        if (startItems.size() > 0) {
            startDetails = startItems.get(0);

            yesValue = startDetails.getResultYes();
            noValue = startDetails.getResultNo();

            // A start screen with no target for an answer drops that button.
            if ((yesValue == null || yesValue.equals(""))
                    && yesButton.getVisibility() == View.VISIBLE) {
                yesButton.setVisibility(View.GONE);
            }
            if ((noValue == null || noValue.equals(""))
                    && noButton.getVisibility() == View.VISIBLE) {
                noButton.setVisibility(View.GONE);
            }
        }
        // Cleared so that the spoken text covers only the start screen.
        textBuffer.setLength(0);
        if (RoleManagement.getUserRole().equals("free_user")) {
            // Free users do not get the last start item
            for (int startItem = 0; startItem < startItems.size() - 1; startItem++) {
                itemIndex = startItem;
                addItemView(startItems.get(startItem));
            }
        } else {
            for (int startItem = 0; startItem < startItems.size(); startItem++) {
                itemIndex = startItem;
                addItemView(startItems.get(startItem));
            }
        }

        // Speaks the whole start screen once all of its rows are added.
        if (DiagnosticsActivity.instance.speechHelper != null && volumeEnabled) {
            DiagnosticsActivity.instance.speechHelper.speak(textBuffer.toString());
        }

        // Base entry of the history. onClickBack treats a size of 1 as the start screen, and step
        // labels count entries, so the start screen is STEP 1.
        stepHistory.add("StartScreen");

        showStepNumber();
        AppConfig.dtcScreenActive = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(
                liveDataReceiver, new IntentFilter("event_live_diagno"));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * The label is the history size, e.g. the start screen plus two answers gives "STEP 3".
     */
    private void showStepNumber() {
        stepView.setText("STEP " + stepHistory.size());
    }

    /**
     * Fills the header from the step-0 row. Its image is found by base name in the app files
     * directory. The image's tag holds the resolved path, or null when no file matched, and a
     * click opens ZoomActivity only when the tag is set.
     */
    private void showRootStep() {
        descriptionView.setText(rootDetails.getScreenContentText());

        if (rootDetails.getScreenContentImage() != null && !rootDetails.getScreenContentImage().equals("")) {
            hasImage = true;
            componentLayout.setVisibility(View.VISIBLE);

            String directoryPath = AldaApplication.getInstance().getFilesDir() + "/" + rootDetails.getScreenContentImage();
            String extension = findImageExtension(AldaApplication.getInstance().getFilesDir().toString(), rootDetails.getScreenContentImage());
            String imgPath = null;
            if (extension != null) {
                if ((new File(directoryPath + extension)).exists()) {
                    Bitmap image = BitmapFactory.decodeFile(directoryPath + extension);
                    headerImage.setImageBitmap(image);
                    imgPath = directoryPath + extension;
                }
            }
            // Stays null when no file with that base name exists, which disables the zoom click
            // below.
            headerImage.setTag(imgPath);

            if (headerImage != null) {
                headerImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Object tag = headerImage.getTag();
                        if (tag != null) {
                            String path = tag.toString();
                            Intent intent = new Intent(DTCActivity.this, ZoomActivity.class);
                            intent.putExtra("imgPath", path + "");
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses a single thread, with the first run after two seconds and then every two seconds. With
     * fixed-rate scheduling, a run longer than the period delays the next one instead of
     * overlapping it.
     */
    private void startLiveDataPolling() {

        try {
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(liveDataTask, 2000, 2000,
                    TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * shutdownNow interrupts a running task, and that ends its one-second sleep through the caught
     * exception. Setting the field to null makes a repeat call do nothing.
     */
    private static void stopLiveDataPolling() {

        try {
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * The argument is the current state: true mutes and stops speech, while false unmutes and
     * speaks the current screen from its start. Without a speech helper nothing changes, including
     * the flag and the icon.
     */
    private void toggleVolume(boolean volume) {

        if (volume) {
            if (DiagnosticsActivity.instance.speechHelper != null) {
                volumeEnabled = false;
                DiagnosticsActivity.instance.speechHelper.stop();
                volumeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_light_blue_500_36dp));
            } else {
                return;
            }
        } else {
            if (DiagnosticsActivity.instance.speechHelper != null) {
                volumeEnabled = true;
                DiagnosticsActivity.instance.speechHelper.speak(textBuffer.toString());
                volumeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_light_blue_500_36dp));
            } else {
                return;
            }
        }

    }

    /**
     * Returns the extension, dot included, of the first listed file whose name before its last dot
     * equals name. For example, "pump" matches "pump.jpg" and gives ".jpg", but does not match
     * "pump.old.png", whose base is "pump.old". Files without a dot are skipped, and null means no
     * match.
     */
    private String findImageExtension(String path, String name) {
        File folder = new File(path);
        File[] listOfFiles = folder.listFiles();
        String imageExtension = null;

        for (int i = 0; i < listOfFiles.length; i++) {
            String data = listOfFiles[i].getName();
            if (data.contains(".")) {
                data = data.substring(0, data.lastIndexOf('.'));
                if (data.equals(name)) {
                    String result = listOfFiles[i].getName();
                    imageExtension = result.substring(result.lastIndexOf("."));
                    break;
                }
            }
        }
        return imageExtension;
    }

    /**
     * Builds one vertical block (text, then an optional live line, then an optional image) and
     * appends it to contentLayout. Callers must set itemIndex and clear textBuffer before their
     * loop.
     */
    public void addItemView(MasterDataDetails details) {

        Log.d(TAG, "Error add view index : " + itemIndex);

        TextView itemText = new TextView(this);
        if (itemIndex == 0) {
            itemText.setTextColor(ContextCompat.getColor(DTCActivity.this, R.color.c_material_blue_800));
            itemText.setTypeface(itemText.getTypeface(), Typeface.BOLD);
        } else {
            itemText.setTextColor(Color.parseColor("#212121"));
        }

        itemText.setText(details.getScreenContentText());
        // No separator is added, so the text of adjacent rows runs together in speech.
        textBuffer.append(details.getScreenContentText());
        itemText.setTextSize(14);
        itemText.setLayoutParams(itemLayoutParams);
        itemText.setGravity(Gravity.CENTER_VERTICAL);

            // A command longer than one character replaces liveDataCode and restarts the poller,
            // so only the most recent such row is polled.
            if (null != details.getLiveCmd() && details.getLiveCmd().length() > 1) {
                liveDataCode = details.getLiveCmd();
                Log.d(TAG, "Is any live data available : " + liveDataCode);
                stopLiveDataPolling();
                startLiveDataPolling();

                // A fresh view is made for each such row, and liveDataReceiver writes to it.
                liveDataView = new TextView(this);
                liveDataView.setText(getResources().getString(R.string.live_data_loading));
                liveDataView.setTextSize(14);
                liveDataView.setLayoutParams(itemLayoutParams);
                liveDataView.setTextColor(ContextCompat.getColor(DTCActivity.this, R.color.c_material_blue_800));
                liveDataView.setGravity(Gravity.CENTER_VERTICAL);
            }



        LinearLayout verticalLayout = new LinearLayout(DTCActivity.this);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        verticalLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        verticalLayout.setGravity(Gravity.CENTER);

        verticalLayout.addView(itemText);

        // liveDataView is never reset, so every later block tries to add it again. addView throws
        // IllegalStateException while the view already has a parent, and the catch leaves it in
        // the block where it was first added.
        if (null != liveDataView) {
            try {
                verticalLayout.addView(liveDataView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A null name, an empty name or the literal "null" in any case means the row has no image.
        if (details.getScreenContentImage() != null) {
            if (details.getScreenContentImage().equals("")
                    || details.getScreenContentImage().equalsIgnoreCase("null")) {

            } else {
                ImageView itemImage = new ImageView(this);
                String directoryPath = AldaApplication.getInstance()
                        .getFilesDir() + "/" + details.getScreenContentImage();
                String extension = findImageExtension(AldaApplication
                        .getInstance().getFilesDir().toString(), details
                        .getScreenContentImage());
                if (extension != null) {
                    if ((new File(directoryPath + extension)).exists()) {
                        Bitmap image = BitmapFactory.decodeFile(directoryPath
                                + extension);
                        itemImage.setImageBitmap(image);
                        directoryPath += extension;
                    } else {
                        // When the file is missing, a placeholder is shown and the tag becomes an
                        // empty string, so a click still opens ZoomActivity, with an empty path.
                        directoryPath = "";
                        itemImage
                                .setBackgroundResource(R.drawable.no_image_thumb);
                    }
                } else {
                    directoryPath = "";

                    itemImage.setBackgroundResource(R.drawable.no_image_thumb);
                }
                itemImage.setLayoutParams(itemLayoutParams);
                // This call replaces the shared params, so the image wraps its content and has no
                // margins.
                itemImage.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                itemImage.setAdjustViewBounds(true);
                itemImage.setTag(directoryPath);
                verticalLayout.addView(itemImage);
                itemImage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DTCActivity.this,
                                ZoomActivity.class);
                        intent.putExtra("imgPath", v.getTag() + "");
                        startActivity(intent);
                    }
                });
            }
        }

        contentLayout.addView(verticalLayout);
        if (scrollContainer != null) {
            // Paging upward after each block moves the view back toward the top of the rebuilt
            // screen.
            scrollContainer.pageScroll(View.FOCUS_UP);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the volume icon is registered with this listener.
        if (v.getId() == R.id.imv_volume) {
            this.toggleVolume(this.volumeEnabled);
        }
    }

    /**
     * Shows the training-required dialog through the base activity's helper.
     */
    public void onClickAlert(View view) {
        showAlertDialog(getResources().getString(R.string.training_required), getResources().getString(R.string.need_training));
    }

    /**
     * Pops the current entry. If only StartScreen remains, it reloads the step "1" rows and brings
     * back the header panel. Otherwise it reruns the last entry's query: history [StartScreen,
     * "Yes,5", "No,9"] becomes [StartScreen, "Yes,5"], queries value "5" with the Yes flag and
     * shows STEP 2.
     */
    public void onClickBack(View view) {

        try {
            // On an empty history this throws, and the outer catch leaves the screen unchanged.
            stepHistory.remove(stepHistory.size() - 1);
            if (stepHistory.size() == 1) {
                showStepNumber();
                currentList.clear();
                currentList = dataHelper.getMasterDataByStep(troubleCode, "1");
                if (hasImage) {
                    componentLayout.setVisibility(View.VISIBLE);
                }
            } else {
                int size = stepHistory.size() - 1;
                showStepNumber();
                // Splits an entry such as "No,9" into its answer ("No") and its step value ("9").
                String[] sp = stepHistory.get(size).split(",");
                if (sp[0].equalsIgnoreCase("Yes")) {
                    currentList = dataHelper.queryMasterData(troubleCode, sp[1], true, true);
                } else {
                    currentList = dataHelper.queryMasterData(troubleCode, sp[1], true, false);
                }
            }

            // Rebuilds the screen the same way an answer does, with the next targets taken from
            // the first row.
            if (currentList.size() > 0) {

                contentLayout.removeAllViews();
                yesValue = currentList.get(0).getResultYes();
                noValue = currentList.get(0).getResultNo();
                textBuffer.setLength(0);
                for (int index = 0; index < currentList.size(); index++) {
                    itemIndex = index;
                    addItemView(currentList.get(index));
                }

                if (DiagnosticsActivity.instance.speechHelper != null && volumeEnabled) {
                    DiagnosticsActivity.instance.speechHelper.speak(textBuffer.toString());
                }

            } else {
                yesButton.setVisibility(View.INVISIBLE);
                noButton.setVisibility(View.INVISIBLE);
            }

            // Brings back buttons that an options "1" screen had made INVISIBLE.
            if (yesButton.getVisibility() == View.INVISIBLE) {
                yesButton.setVisibility(View.VISIBLE);
            }
            if (noButton.getVisibility() == View.INVISIBLE) {
                noButton.setVisibility(View.VISIBLE);
            }

            // On return to the start screen the back controls are hidden again. onClickYes and
            // onClickNo test this INVISIBLE state to detect the first move.
            if (stepHistory.size() == 1) {
                backImage.setVisibility(View.INVISIBLE);
                backLabel.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Queries with noValue. History and screen change only when rows come back, so an answer with
     * no rows leaves everything as it was.
     */
    public void onClickNo(View view) {

        currentList = dataHelper.queryMasterData(troubleCode, noValue, true,
                false);
        Log.d(TAG, "@@@NoValue" + noValue);

        if (currentList.size() > 0) {
            // Pushed before the label update so that the new step is counted.
            stepHistory.add("No" + "," + noValue);
            showStepNumber();
            contentLayout.removeAllViews();
            // The next targets are read before the rows are drawn, so the following press
            // continues from this screen.
            yesValue = currentList.get(0).getResultYes();
            noValue = currentList.get(0).getResultNo();

            textBuffer.setLength(0);
            for (int index = 0; index < currentList.size(); index++) {
                itemIndex = index;
                addItemView(currentList.get(index));
            }

            if (DiagnosticsActivity.instance.speechHelper != null && volumeEnabled) {
                DiagnosticsActivity.instance.speechHelper.speak(textBuffer.toString());
            }

            // A first row whose options equal "1" hides both answer buttons, leaving back as the
            // only way off this screen.
            String screenOption = currentList.get(0).getOptions();
            if (screenOption.equalsIgnoreCase("1")) {
                yesButton.setVisibility(View.INVISIBLE);
                noButton.setVisibility(View.INVISIBLE);
            }
        }
        // The first move off the start screen shows the back controls and hides the step-0 image
        // panel. Later moves skip this because back is no longer INVISIBLE, and an answer that
        // leads to no rows does not move.
        if (currentList.size() > 0 && backImage.getVisibility() == View.INVISIBLE) {
            backImage.setVisibility(View.VISIBLE);
            backLabel.setVisibility(View.VISIBLE);

            if (componentLayout.getVisibility() == View.VISIBLE) {

                componentLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Mirrors onClickNo, using yesValue and the true flag, and pushes a "Yes,value" entry.
     */
    public void onClickYes(View view) {

        currentList = dataHelper.queryMasterData(troubleCode, yesValue, true,
                true);
        Log.d(TAG, "@@@yesValue" + yesValue);
        if (currentList.size() > 0) {
            stepHistory.add("Yes" + "," + yesValue);
            showStepNumber();
            contentLayout.removeAllViews();
            yesValue = currentList.get(0).getResultYes();
            noValue = currentList.get(0).getResultNo();

            textBuffer.setLength(0);
            for (int index = 0; index < currentList.size(); index++) {
                itemIndex = index;

                addItemView(currentList.get(index));
            }

            if (DiagnosticsActivity.instance.speechHelper != null && volumeEnabled) {
                DiagnosticsActivity.instance.speechHelper.speak(textBuffer.toString());
            }

            String screenOption = currentList.get(0).getOptions();
            if (screenOption.equalsIgnoreCase("1")) {
                yesButton.setVisibility(View.INVISIBLE);
                noButton.setVisibility(View.INVISIBLE);
            }
        }
        // Same first-move handling as in onClickNo.
        if (currentList.size() > 0 && backImage.getVisibility() == View.INVISIBLE) {
            backImage.setVisibility(View.VISIBLE);
            backLabel.setVisibility(View.VISIBLE);
            if (componentLayout.getVisibility() == View.VISIBLE) {
                componentLayout.setVisibility(View.GONE);

            }
        }

    }

    /**
     * Clears the screen flag set in onCreate and unregisters liveDataReceiver. liveDataRunning is
     * reset so that a later poll tick would connect again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "On Destroy called...");

        AppConfig.dtcScreenActive = false;
        liveDataRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                liveDataReceiver);
    }

    /**
     * Stops speech, clears the live command, stops the poller and unregisters connectedReceiver.
     * The poller restarts only when addItemView draws a live command, so after a resume the live
     * line does not update until the screen is rebuilt.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "On pause called...");

        if (null != DiagnosticsActivity.instance.speechHelper) {
            DiagnosticsActivity.instance.speechHelper.stop();
        }

        liveDataCode = null;
        stopLiveDataPolling();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                connectedReceiver);
    }

    /**
     * Registers connectedReceiver, which onPause unregisters.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "On resume called...");

        LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver,
                new IntentFilter("connected_with_dawnlaw"));

    }
}
