/*
 * Downloads the image files the server lists into the app's private files directory and reports
 * progress by local broadcast. startSync stores the activity and asks ObdManager to fetch the file
 * list, with this object as the listener. onSuccess handles an error status with a dialog and a
 * session-expired status with a dialog and logout. Otherwise it parses the list, resets the
 * counters and starts one image load per file. Each load callback increments the shared
 * downloadedCount and publishes a percent of fileCount, or -1 on failure, then saves the bitmap as
 * a JPEG if the name resolves inside the directory and no file of that name exists yet.
 */
package com.al.obdroad.services;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.activity.BaseActivity;
import com.al.obdroad.activity.SettingsActivity;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.DownloadFileDto;
import com.al.obdroad.model.FileDetailsDto;
import com.al.obdroad.model.FileTypeDto;
import com.al.obdroad.model.RestSingleResponseDto;
import com.al.obdroad.util.AppUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class FileSyncHandler implements RestResponseListener {
    /**
     * fileCount is the list size from the latest onSuccess and serves as the progress divisor;
     * downloadedCount counts finished loads, whether they failed or not. With an empty list no
     * load starts, so the division never runs.
     */
    private int fileCount;
    private int downloadedCount;
    /**
     * A single loader is shared by all instances and set up once with default settings in the
     * static block when the class loads.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    static {
        imageLoader.init(ImageLoaderConfiguration.createDefault(AldaApplication.getInstance()));
    }

    private BaseActivity activity;

    /**
     * Listeners for "sync_status" receive a percent from 0 to 100, or -1 when an image load or the
     * list fetch fails.
     */
    private void publishProgress(int percent) {

        Intent intent = new Intent("sync_status");
        intent.putExtra("extras_sync_percent", percent);
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * synchronized covers only starting the load; the callbacks run later, outside this lock, and
     * update the counters there.
     */
    private synchronized void downloadImage(String uri, final String fileName) {
        imageLoader.loadImage(uri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                File file = new File(AldaApplication.getInstance().getFilesDir(), fileName);

                downloadedCount++;

                // The division is on ints and truncates before Math.round. For example, 2 of 3
                // gives 66. Progress counts finished loads, including files that are then skipped
                // and failed loads.
                int percentDownloaded = Math.round(downloadedCount * 100 / fileCount);

                publishProgress(percentDownloaded);

                FileOutputStream out = null;
                try {
                    // Canonical paths catch names that escape the directory; for example,
                    // "../x.jpg" resolves to the directory's parent. The return skips writing, and
                    // finally still runs.
                    if (!isInsideDirectory(AldaApplication.getInstance().getFilesDir(), file)) {
                        return;
                    }
                    // An existing file is left as it is, so a name that was already downloaded is
                    // never overwritten.
                    if (file.exists()) {
                        return;
                    }
                    file.createNewFile();
                    out = new FileOutputStream(file);
                    // Every image is re-encoded as a JPEG at quality 100, whatever format the
                    // server sent.
                    loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load is counted too, so the count still reaches fileCount, and is
                // published as -1.
                downloadedCount++;
                publishProgress(-1);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                onLoadingFailed(imageUri, view, null);
            }
        });
    }

    /**
     * The separator is appended so that a sibling such as files2 is not taken as inside files; the
     * directory itself also gives false.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    private void showMessageDialog(String message,
                                          DialogInterface.OnClickListener listener) {
        try {
            // Uses SettingsActivity.mMainInstance as context. Any exception while building or showing
            // the dialog is logged and no dialog appears.
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.mMainInstance);
            builder.setMessage(message).setPositiveButton("OK", listener).setCancelable(false);

            Dialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * activity is kept for the session-expired dialog and logout in onSuccess.
     */
    public void startSync(BaseActivity activity) {
        // activity is set before the fetch starts so onSuccess can use it in the session-expired
        // case.
        this.activity = activity;
        new ObdManager().fetchFileData(this);
    }

    @Override
    public void onSuccess(RestSingleResponseDto result) {
        try {
            JSONObject response = result.getResponseJson();

            // A reply with no Status, or with any value other than E or SE, is treated as the file
            // list.
            if (response.has("Status")) {
                String status = response.getString("Status");

                if (status.equalsIgnoreCase("E")) {
                    if (response.has("Message")) {
                        try {
                            final String message = response.getString("Message");

                            if (message.contains("There is a newer version available for download")) {
                                // A missing url throws; the inner catch logs it and no dialog
                                // appears.
                                final String url = result.getResponseJson().getString("url");

                                showUpgradeDialog(message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        AppUtils.openUrl(SettingsActivity.mMainInstance, url);
                                    }
                                });

                            } else {
                                showMessageDialog(message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    // An E status ends the sync here even when there is no Message, so nothing is
                    // downloaded.
                    return;
                } else if (status.equalsIgnoreCase("SE")) {
                    // If no activity is stored, the session-expired case returns without showing
                    // anything.
                    if (activity != null) {
                        activity.showMessageDialog("Session Expired", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RestResponseHandler.logout(activity, activity);
                            }
                        });
                    }
                    return;
                }
            }

            // The progress bar is shown before parsing begins.
            SettingsActivity.showProgressBar();

            DownloadFileDto downloadFileDto = new Gson().fromJson(response.toString(), DownloadFileDto.class);

            FileTypeDto fileTypeDto = downloadFileDto.getObdImages();

            // The counters are reset here, so each new list starts from zero.
            fileCount = fileTypeDto.getData().size();
            downloadedCount = 0;

            for (FileDetailsDto fileDetailsDto : fileTypeDto.getData()) {
                // Each file's address is the base URL, then a fixed repository path, then its url
                // field; the file is saved under its name field.
                downloadImage(downloadFileDto.getBaseURL() + "/alfresco/d/d/workspace/SpacesStore/" + fileDetailsDto.getUrl(), fileDetailsDto.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the message dialog, except that its button reads Upgrade and the method is
     * public.
     */
    public void showUpgradeDialog(String message,
                                  DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.mMainInstance);
            builder.setMessage(message).setPositiveButton("Upgrade", listener)
                    .setCancelable(false);

            Dialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onFailure(RestSingleResponseDto result) {
        // A failed fetch of the list itself is reported as -1, the same marker as a failed image.
        publishProgress(-1);
    }
}
