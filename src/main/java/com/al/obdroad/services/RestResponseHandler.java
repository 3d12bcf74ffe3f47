/*
 * Connects the app's REST layer to local storage and the session. attachActivity keeps the current
 * screen and starts the master-data fetch, a file sync and the live-data fetch, passing this
 * handler as the listener. onSuccess then dispatches on the response's service identifier: it
 * parses master data or command live data with Gson and writes it through the matching DAO. On a
 * session-expired status it asks the attached activity to show a dialog whose button runs logout.
 * The static helpers manage the auth token held in AppConfig and build the fixed-width command
 * keys that getCommandCategory looks up.
 */
package com.al.obdroad.services;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.activity.BaseActivity;
import com.al.obdroad.activity.LoginEdiagnosActivity;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.database.CommandDetailsDao;
import com.al.obdroad.database.MasterDataDao;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.CmdDataDetails;
import com.al.obdroad.model.MasterDataDetails;
import com.al.obdroad.model.RestSingleResponseDto;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen set by attachActivity; onSuccess needs it to show the session-expired dialog
 * and skips the dialog while it is null.
 */
public class RestResponseHandler implements RestResponseListener {
    private BaseActivity activity;

    /**
     * Maps a full eight-character command key to a category number from 12 to 22, with -1 for null
     * or any key not listed. Keys built by prefixCommand fit here directly, e.g. "7" becomes
     * "03210007", which maps to 12.
     */
    public static synchronized int getCommandCategory(String key){
        if (key == null) return -1;
        switch (key){
            case "03210007": return 12;
            case "03210008": return 12;
            case "03210083": return 12;
            case "0321010D": return 12;
            case "03210109": return 12;
            case "03210078": return 12;
            case "03210063": return 12;
            case "03210067": return 12;
            case "03210074": return 12;
            case "03210191": return 12;

            case "03210077": return 13;
            case "03210079": return 13;
            case "032100A4": return 13;

            case "03210026": return 14;

            case "0321005E": return 15;

            case "03210009": return 16;
            case "03210190": return 16;
            case "0321011C": return 16;

            case "0321010F": return 17;
            case "0321010B": return 17;
            case "03210068": return 17;

            case "03210065": return 18;
            case "03210069": return 18;
            case "03210112": return 18;

            case "0321011D": return 19;

            case "03210085": return 20;
            case "03210086": return 20;

            case "0321007C": return 21;

            case "03210094": return 22;

            default: return -1;
        }
    }

    public static String getAuthToken(){
        return AppConfig.authToken;
    }


    /**
     * Pads a short command to eight characters behind a fixed prefix: "7" gives "03210007", "0D"
     * gives "0321000D", and "10D" gives "0321010D". Any other length returns null, and a null cmd
     * throws on length().
     */
    public static String prefixCommand(String cmd){
        int length = cmd.length();
        switch (length){
            case 3: return "03210" + cmd;
            case 2: return "032100" + cmd;
            case 1: return "0321000" + cmd;
            default: return null;
        }
    }

    /**
     * The activity's own logout runs first, then the login screen is started. With NEW_TASK and
     * CLEAR_TASK together, the existing task is cleared, so Back cannot return to a signed-in
     * screen.
     */
    public static void logout(BaseActivity activity, Context context){
        activity.logout();
        Intent intent = new Intent(context, LoginEdiagnosActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Stores the token before opening the Bluetooth socket, so the token is already in AppConfig
     * when that call runs.
     */
    public static void setAuthToken(String authToken){
        AppConfig.authToken = authToken;
        ObdManager.openBluetoothSocket();
    }

    /**
     * The activity is stored before any fetch starts, so results arriving in onSuccess can already
     * reach it.
     */
    public void attachActivity(BaseActivity activity){
        this.activity = activity;
        ObdManager obdManager = new ObdManager();
        obdManager.fetchMasterData(this);

        FileSyncHandler fileSyncHandler = new FileSyncHandler();
        fileSyncHandler.startSync(activity);
        obdManager.fetchLiveDataDetails(this);
    }

    @Override
    public void onSuccess(RestSingleResponseDto responseDto) {
        int serviceIdentifier = responseDto.getServiceIdentifier();
        switch (serviceIdentifier){
            // Each array element becomes one MasterDataDetails, and the list is saved only after
            // the loop ends. If any element fails to parse, the catch skips the save, so nothing
            // from that response is stored. An empty array saves an empty list.
            case 121:
                try {
                    JSONArray array = responseDto.getResponseArray();
                    Gson gson = new Gson();
                    List<MasterDataDetails> listDtos= Collections.synchronizedList(new ArrayList<MasterDataDetails>());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject myJSONObject = array.getJSONObject(i);
                        MasterDataDetails eachDto = gson.fromJson(myJSONObject.toString(), MasterDataDetails.class);
                        listDtos.add(eachDto);
                    }
                    MasterDataDao masterDataDao = new MasterDataDao(AldaApplication.getInstance());
                    masterDataDao.saveMasterData(listDtos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 123:
                CmdDataDetails cmdDataDetails = new Gson().fromJson(responseDto.getResponseJson().toString(), CmdDataDetails.class);
                // A status of "SE", in any letter case, ends handling here: the live data is not
                // written, and logout runs only when the user presses the dialog button.
                if (cmdDataDetails.getStatus() != null && cmdDataDetails.getStatus().equalsIgnoreCase("SE")){
                    if (activity != null) activity.showMessageDialog("Session Expired", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout(activity, activity);
                        }
                    });
                    return;
                }

                // Live data is written only for response code 1002. It is copied into a new list
                // and replaces what CommandDetailsDao holds. Other codes and other service
                // identifiers change nothing.
                if (cmdDataDetails.getResponseCode() == 1002){
                    ArrayList<CmdDataDetails.LiveData> cmdDetailsList = new ArrayList<>(cmdDataDetails.getLiveData());
                    CommandDetailsDao commandDetailsDao = new CommandDetailsDao(AldaApplication.getInstance());
                    commandDetailsDao.replaceLiveData(cmdDetailsList);
                }
                break;
        }
    }

    @Override
    public void onFailure(RestSingleResponseDto responseDto) {

    }

}
