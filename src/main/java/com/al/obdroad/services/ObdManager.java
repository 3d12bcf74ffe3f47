/*
 * Connects to an OBD adapter over a Bluetooth RFCOMM socket, sends setup and read commands through
 * a CommandRunner, and hands the results to the UI through in-process broadcasts; it also wraps
 * the app's POST calls to the backend through ApiClient. A caller picks a command set with
 * executeCommandSet, which queues an ObdReadTask on a single-thread executor. That task opens and
 * connects the socket, stores its streams in static fields, and calls runCommandSet, which runs
 * one of two setup sequences and then one read method. The socket, device, adapter and streams are
 * static, so every instance shares one connection, and list results travel through the static
 * commandDetails field, which is set just before the matching intent is sent. A second path, the
 * request*Set methods, sends request strings through BaseActivity.activeInstance instead of the
 * socket.
 */
package com.al.obdroad.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import security.crypto.aes.util.CryptoHelper;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.activity.BaseActivity;
import com.al.obdroad.command.CommandRunner;
import com.al.obdroad.command.DtcResponseReader;
import com.al.obdroad.command.Div2Reader;
import com.al.obdroad.command.Div50Reader;
import com.al.obdroad.command.Div5Reader;
import com.al.obdroad.command.Div81Reader;
import com.al.obdroad.command.EngineStateCommand;
import com.al.obdroad.command.IntPercentReader;
import com.al.obdroad.command.ObdCommand;
import com.al.obdroad.command.PercentReader;
import com.al.obdroad.command.RawIntReader;
import com.al.obdroad.command.RawResponseCommand;
import com.al.obdroad.command.SwitchStatusCommand;
import com.al.obdroad.command.SyncStatusCommand;
import com.al.obdroad.command.TemperatureReader;
import com.al.obdroad.command.Times10Reader;
import com.al.obdroad.command.ValueTimes100Reader;
import com.al.obdroad.common.AppConfig;
import com.al.obdroad.database.HistoryDetailsDao;
import com.al.obdroad.listener.RestResponseListener;
import com.al.obdroad.model.CommandDetails;
import com.al.obdroad.model.FcmRegistration;
import com.al.obdroad.model.FingerVerifyRequest;
import com.al.obdroad.model.HistoryDetails;
import com.al.obdroad.model.ImeiFingerRequest;
import com.al.obdroad.model.ImeiRequest;
import com.al.obdroad.model.LiveDataDto;
import com.al.obdroad.model.PinAuthRequest;
import com.al.obdroad.model.RegisterReq;
import com.al.obdroad.util.AppUtils;
import com.android.volley.Request;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ObdManager {
    /**
     * Shared by every ObdManager instance: openBluetoothSocket replaces it, ObdReadTask and
     * connectSocket connect it, and disconnect closes and clears it.
     */
    private static BluetoothSocket socket;
    /**
     * Remote device for the address returned by RestResponseHandler.getAuthToken(); kept so the
     * reflective fallback in ObdReadTask and connectSocket can build a second socket on channel 2.
     */
    private static BluetoothDevice device;
    private static BluetoothAdapter adapter;
    /**
     * Runs every setup and read command for this instance, while the streams those commands use
     * are static and shared.
     */
    private CommandRunner commandExecutor;
    /**
     * Holds the last list of read results for receivers of event_status, event_sensors and
     * event_pref, whose intents carry no extras; each of those broadcasts overwrites it just
     * before sending.
     */
    public static ArrayList<CommandDetails> commandDetails;
    public static ArrayList<LiveDataDto> liveDataList;

    /**
     * Set from the connected socket before a command set runs; the read methods pass these into
     * each command they build, so they must be set first. disconnect closes them but leaves the
     * references in place.
     */
    private static InputStream inputStream = null;
    private static OutputStream outputStream = null;
    /**
     * Standard Bluetooth Serial Port Profile UUID, used to request an RFCOMM socket to the
     * adapter's serial service.
     */
    private static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Command sets share the static socket and streams above, so they run one at a time.
    private static final Executor commandSetQueue = Executors.newSingleThreadExecutor();

    /**
     * The CommandRunner made here is the only one this instance uses for socket commands.
     */
    public ObdManager() {
        commandExecutor = new CommandRunner();
    }

    /**
     * True from API level 23 upward.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Creates a DAO on the given context for each call and inserts the whole list in one
     * insertHistory call.
     */
    public static void saveHistory(Context context, ArrayList<HistoryDetails> historyDetailList) {
        HistoryDetailsDao dao = new HistoryDetailsDao(context);
        dao.insertHistory(historyDetailList);
    }

    /**
     * Posts to the master_data endpoint expecting a JSON array; the body is the empty map's
     * toString(), which is "{}". Each REST method builds a new ApiClient, and every call in this
     * class passes a different integer to it.
     */
    public void fetchMasterData(RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/excel/master_data";
        HashMap<String, String> params = new HashMap<>();
        apiClient.requestJsonArray(endPoint, Request.Method.POST, null, params.toString(), 121, rl);
    }

    /**
     * Same "{}" body as fetchMasterData, but the reply is requested as a JSON object.
     */
    public void fetchEntries(RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/services/get_entries";
        HashMap<String, String> params = new HashMap<>();
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, params.toString(), 142, rl);
    }

    /**
     * Sends the caller's JSON as the body unchanged, so the caller is responsible for its format.
     */
    public void fetchErrorHistory(String jsonPayload, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/services/error_history";
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 132, rl);
    }

    /**
     * Empty "{}" body; only the endpoint and the integer given to ApiClient differ from
     * fetchServiceData.
     */
    public void fetchMechanicList(RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/services/get_mechanic_list";
        HashMap<String, String> params = new HashMap<>();
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, params.toString(), 137, rl);
    }

    public void fetchServiceData(RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/services/getData";
        HashMap<String, String> params = new HashMap<>();
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, params.toString(), 143, rl);
    }

    /**
     * Forwards a caller-built JSON body to the OTP verify endpoint; sendOtp posts to the matching
     * send endpoint.
     */
    public void verifyOtp(String jsonPayload, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/otp/verify";
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 134, rl);
    }

    /**
     * Encrypts the IMEI with CryptoHelper using AppConfig.VECTOR before putting it in the request.
     * Any exception, from encryption or from building the request, is printed and swallowed, so rl
     * is never called in that case.
     */
    public void requestFingerprintAccess(String imei, RestResponseListener rl) {
        try {
            ApiClient apiClient = new ApiClient();
            String endPoint = AppConfig.obdBaseUrl + "/Authentication/rest/fingerprint/get_access";
            CryptoHelper crypt = new CryptoHelper();
            ImeiFingerRequest request = new ImeiFingerRequest();
            request.setImei(crypt.encrypt(imei, AppConfig.VECTOR, AppConfig.AES_SECRET));
            String jsonPayload = (new GsonBuilder()).disableHtmlEscaping().create().toJson(request);
            apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 140, rl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike requestFingerprintAccess, encrypts with AppConfig.GCM_VECTOR and also encrypts the
     * access status string "yes"; the API key, platform, app version and the model from
     * getDeviceModelName go in as plain values. An exception leaves rl uncalled.
     */
    public void verifyFingerprint(String imei, RestResponseListener rl) {
        try {
            ApiClient apiClient = new ApiClient();
            CryptoHelper crypt = new CryptoHelper();
            FingerVerifyRequest request = new FingerVerifyRequest();
            request.setImei(crypt.encrypt(imei, AppConfig.GCM_VECTOR, AppConfig.AES_SECRET));
            request.setApiKey(AppConfig.API_KEY);
            request.setPlatform("android");
            request.setVersion(AppUtils.getVersion());
            request.setDeviceModel(getDeviceModelName());
            request.setAccessStatus(crypt.encrypt("yes", AppConfig.GCM_VECTOR, AppConfig.AES_SECRET));
            String jsonPayload = (new GsonBuilder()).disableHtmlEscaping().create().toJson(request);
            apiClient.requestJsonObject(AppConfig.obdBaseUrl + "/Authentication/rest/fingerprint/verifing_access", Request.Method.POST, null, jsonPayload, 141, rl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts only the encrypted IMEI, encrypted with AppConfig.VECTOR as in
     * requestFingerprintAccess and registerNewUser.
     */
    public void initialRegistration(String imei, RestResponseListener rl) {
        try {
            ApiClient apiClient = new ApiClient();
            String endPoint = AppConfig.obdBaseUrl + "/Authentication/rest/webservices/initial";
            CryptoHelper crypt = new CryptoHelper();
            ImeiRequest request = new ImeiRequest();
            request.setImei(crypt.encrypt(imei, AppConfig.VECTOR, AppConfig.AES_SECRET));
            String jsonPayload = (new GsonBuilder()).disableHtmlEscaping().create().toJson(request);
            apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 126, rl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The IMEI is encrypted with AppConfig.GCM_VECTOR but the PIN is sent as given; the other
     * fields are filled the same way as in verifyFingerprint.
     */
    public void pinAuthenticate(String imei, String pin, RestResponseListener rl) {
        try {
            ApiClient apiClient = new ApiClient();
            String endPoint = AppConfig.obdBaseUrl + "/Authentication/rest/webservices/pinauthenticate";
            CryptoHelper crypt = new CryptoHelper();
            PinAuthRequest request = new PinAuthRequest();
            request.setImei(crypt.encrypt(imei, AppConfig.GCM_VECTOR, AppConfig.AES_SECRET));
            request.setApiKey(AppConfig.API_KEY);
            request.setPlatform("android");
            request.setVersion(AppUtils.getVersion());
            request.setDeviceModel(getDeviceModelName());
            request.setPin(pin);

            String jsonPayload = (new GsonBuilder()).disableHtmlEscaping().create().toJson(request);

            apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 127, rl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty "{}" body with a JSON object reply, like fetchFileData.
     */
    public void fetchLiveDataDetails(RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/livedata/details";
        HashMap<String, String> params = new HashMap<>();
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, params.toString(), 123, rl);
    }

    /**
     * Unlike the JSON calls, sends a string request and passes the IMEI to ApiClient as the "imei"
     * entry of a parameter map rather than serializing it here; the IMEI is not encrypted.
     */
    public void forgetPin(String imei, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/Authentication/rest/webservices/forgetpin";
        HashMap<String, String> params = new HashMap<>();
        params.put("imei", imei);
        apiClient.requestString(endPoint, Request.Method.POST, 128, params, rl);
    }


    /**
     * Parameter-map request like forgetPin, with the user id under the "userid" key.
     */
    public void registerAccess(String userId, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/services/register_access";
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        apiClient.requestString(endPoint, Request.Method.POST, 131, params, rl);
    }

    /**
     * All four values go into the parameter map under body, from, to and subject, with no checks
     * on them here.
     */
    public void sendEmail(String body, String from, String to, String subject, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/Authentication/rest/webservices/email";
        HashMap<String, String> params = new HashMap<>();
        params.put("body", body);
        params.put("from", from);
        params.put("to", to);
        params.put("subject", subject);
        apiClient.requestString(endPoint, Request.Method.POST, 144, params, rl);
    }

    public void fetchFileData(RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/alfresco/file_data";
        HashMap<String, String> params = new HashMap<>();
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, params.toString(), 122, rl);
    }

    /**
     * The only call here that uses AppConfig.notifyBaseUrl; the app name and package name sent are
     * fixed strings, while model and version are read from the device at call time. No try block
     * surrounds it, so an exception from serialization reaches the caller.
     */
    public void registerFcm(String fcmRegId, String macAddr, String deviceId, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.notifyBaseUrl + "/Registration/rest/fcm/register";
        FcmRegistration registrationDetails = new FcmRegistration();
        registrationDetails.setMacAddress(macAddr);
        registrationDetails.setAppName("E-Diagnostics");
        registrationDetails.setPackageName("com.al.ediag");
        registrationDetails.setFcmToken(fcmRegId);
        registrationDetails.setDeviceId(deviceId);
        registrationDetails.setDeviceModel(getDeviceModelName());
        registrationDetails.setPlatform("android");
        registrationDetails.setVersion(AppUtils.getVersion());
        String jsonPayload = (new GsonBuilder()).disableHtmlEscaping().create().toJson(registrationDetails);
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 139, rl);
    }

    public void fetchCountryList(RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/Authentication/rest/webservices/countryList";
        HashMap<String, String> params = new HashMap<>();
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, params.toString(), 138, rl);
    }

    /**
     * Forwards the caller's JSON unchanged to the mech_register endpoint.
     */
    public void registerMechanic(String jsonPayload, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/services/mech_register";
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 135, rl);
    }

    /**
     * Forwards the caller's JSON unchanged to the security access endpoint.
     */
    public void fetchSecurityAccess(String jsonPayload, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/security/getSecurityAccess";
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 136, rl);
    }

    public void sendOtp(String jsonPayload, RestResponseListener rl) {
        ApiClient apiClient = new ApiClient();
        String endPoint = AppConfig.obdBaseUrl + "/OBDWeb/rest/otp/send";
        apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 133, rl);
    }


    /**
     * Encrypts IMEI, user name and password with AppConfig.VECTOR; PIN and mobile number are sent
     * as given. If any encryption throws, nothing is sent and rl is not called.
     */
    public void registerNewUser(String imei, String userName, String password, String pin, String mobile, RestResponseListener rl) {
        try {
            ApiClient apiClient = new ApiClient();
            String endPoint = AppConfig.obdBaseUrl + "/Authentication/rest/webservices/newregister";
            CryptoHelper crypt = new CryptoHelper();
            String encImei = crypt.encrypt(imei, AppConfig.VECTOR, AppConfig.AES_SECRET);
            String encUserName = crypt.encrypt(userName, AppConfig.VECTOR, AppConfig.AES_SECRET);
            String encPassword = crypt.encrypt(password, AppConfig.VECTOR, AppConfig.AES_SECRET);
            RegisterReq request = new RegisterReq();
            request.setImei(encImei);
            request.setUsername(encUserName);
            request.setPassword(encPassword);
            request.setPin(pin);
            request.setMobile(mobile);
            String jsonPayload = (new GsonBuilder()).disableHtmlEscaping().create().toJson(request);
            apiClient.requestJsonObject(endPoint, Request.Method.POST, null, jsonPayload, 125, rl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a five-command setup on the current streams and returns true only if every step answers
     * as expected. Only the first command is retried: a reply showing the adapter busy counts as
     * one of up to 10 attempts. Any later reply without OK ends the loop with false, and any
     * exception breaks out with false. Example: the first command gets a SEARCHING reply three
     * times, then a plain one, and the next four replies each contain OK, so eight commands run
     * and the method returns true.
     */
    public boolean initEcuProtocolA() {
        boolean isOk = false;
        int attempt = 0;
        while (attempt < 10) {
            try {
                // Each command is built with the current static streams, so they must belong to a
                // connected socket before this runs.
                ObdCommand cmd1 = new ObdCommand("atz", "echo off", "string", "string", inputStream, outputStream);
                String res1 = commandExecutor.runAndWait(cmd1);
                res1 = res1.replace(" ", "");
                // The substring checks run on the reply with spaces removed; "NECTED" therefore
                // matches any reply containing CONNECTED or DISCONNECTED as well.
                if (res1 == null || res1.contains("SEARCHING") || res1.contains("UNABLE") || res1.contains("CONNECTING") || res1.contains("NECTED")) {
                    attempt++;
                } else {
                    ObdCommand cmd2 = new ObdCommand("atspb", "echo off", "string", "string", inputStream, outputStream);
                    String res2 = commandExecutor.runAndWait(cmd2);
                    res2 = res2.replace(" ", "");
                    if (res2 == null || !res2.contains("OK")) {
                        // Setting attempt to 10 rather than breaking ends the loop with isOk still
                        // false; every later step uses the same pattern.
                        attempt = 10;
                    } else {
                        ObdCommand cmd3 = new ObdCommand("atpb0002", "echo off", "string", "string", inputStream, outputStream);
                        String res3 = commandExecutor.runAndWait(cmd3);
                        res3 = res3.replace(" ", "");
                        if (res3 == null || !res3.contains("OK")) {
                            attempt = 10;
                        } else {
                            ObdCommand cmd4 = new ObdCommand("atcp18", "echo off", "string", "string", inputStream, outputStream);
                            String res4 = commandExecutor.runAndWait(cmd4);
                            res4 = res4.replace(" ", "");
                            if (res4 == null || !res4.contains("OK")) {
                                attempt = 10;
                            } else {
                                ObdCommand cmd5 = new ObdCommand("atshda00fa", "echo off", "string", "string", inputStream, outputStream);
                                String res5 = commandExecutor.runAndWait(cmd5);
                                res5 = res5.replace(" ", "");
                                if (res5 == null || !res5.contains("OK")) {
                                    attempt = 10;
                                } else {
                                    // All four setup replies contained OK; attempt is pushed to 10
                                    // only to leave the loop.
                                    attempt = 10;
                                    isOk = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception from any command abandons the remaining attempts and returns false.
                break;
            }
        }
        return isOk;
    }

    /**
     * Three-command variant of initEcuProtocolA with the same retry rule: only busy replies to the
     * first command use up attempts, and a later reply without OK ends with false. The first
     * command goes through runCommand instead of runAndWait.
     */
    public boolean initEcuProtocolB() {
        boolean isOk = false;
        int attempt = 0;
        while (attempt < 10) {
            try {
                ObdCommand cmd1 = new ObdCommand("atz", "echo off", "string", "string", inputStream, outputStream);
                String res1 = commandExecutor.runCommand(cmd1);
                // Guarded here so a null first reply is treated like a busy reply and retried
                // rather than throwing.
                if (res1 != null) {
                    res1 = res1.replace(" ", "");
                }
                if (res1 == null || res1.contains("SEARCHING") || res1.contains("UNABLE") || res1.contains("CONNECTING") || res1.contains("NECTED")) {
                    attempt++;
                } else {
                    ObdCommand cmd2 = new ObdCommand("atsp9", "echo off", "string", "string", inputStream, outputStream);
                    String res2 = commandExecutor.runAndWait(cmd2);
                    res2 = res2.replace(" ", "");
                    if (res2 == null || !res2.contains("OK")) {
                        attempt = 10;
                    } else {
                        ObdCommand cmd3 = new ObdCommand("ath1", "echo off", "string", "string", inputStream, outputStream);
                        String res3 = commandExecutor.runAndWait(cmd3);
                        res3 = res3.replace(" ", "");
                        if (res3 == null || !res3.contains("OK")) {
                            attempt = 10;
                        } else {
                            attempt = 10;
                            isOk = true;
                        }
                    }
                }
            } catch (Exception e) {
                break;
            }
        }
        return isOk;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Upper-cases the first letter at the start and the first letter after each whitespace
     * character, leaving every other character unchanged; e.g. "abc dEF" becomes "Abc DEF". A
     * non-letter that is not whitespace does not clear the flag, so "1ab" becomes "1Ab". Null or
     * empty input is returned as is.
     */
    private static String toTitleCase(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        char[] chars = text.toCharArray();
        boolean capNext = true;
        StringBuilder titleCase = new StringBuilder();
        for (char ch : chars) {
            if (capNext && Character.isLetter(ch)) {
                ch = Character.toUpperCase(ch);
                capNext = false;
            } else {
                if (Character.isWhitespace(ch)) {
                    capNext = true;
                }
            }
            titleCase.append(ch);
        }
        return titleCase.toString();
    }

    /**
     * Formatted with the default locale, so the month abbreviation follows the device language;
     * building the formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
     * across threads.
     */
    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Returns the title-cased model alone when it already begins with the manufacturer, otherwise
     * the title-cased manufacturer plus the model as is. The prefix test is case-sensitive:
     * manufacturer "abc" with model "X1" gives "Abc X1", with model "abc X1" gives "Abc X1", and
     * with model "ABC X1" gives "Abc ABC X1".
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return toTitleCase(model);
        }
        return toTitleCase(manufacturer) + " " + model;
    }

    /**
     * Prepares but does not connect a socket. The address comes from
     * RestResponseHandler.getAuthToken(), and a null or empty value returns before any field
     * changes. Each call replaces socket with a new RFCOMM socket to serviceUuid; failures, such
     * as getRemoteDevice rejecting an invalid address, are printed and swallowed, so callers learn
     * of them only through the state of socket.
     */
    public static void openBluetoothSocket() {
        try {
            String mac = RestResponseHandler.getAuthToken();
            if (mac == null || mac.equals("")) {
                return;
            }
            adapter = BluetoothAdapter.getDefaultAdapter();
            device = adapter.getRemoteDevice(mac);
            socket = device.createRfcommSocketToServiceRecord(serviceUuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when socket is already null, so a second call has no effect. An exception while
     * closing is printed, and if it comes from socket.close() the streams stay open and the fields
     * keep their values.
     */
    public static void disconnect() {
        try {
            if (socket != null) {
                // Closed even while not connected, so a connect still under way is released too.
                socket.close();
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                // The streams are closed but not cleared; the next connect overwrites them.
                socket = null;
                device = null;
                adapter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nine read requests through the active BaseActivity rather than the Bluetooth socket,
     * pausing 100 ms after each, then calls dispatchFrames with 9, the number of requests sent.
     * The last four hex digits of each request match the identifier a socket read method puts
     * after its 0321 prefix, e.g. 0026 in readVehicleSpeed. The sleeps block the calling thread
     * for about 900 ms; if activeInstance is null or a request throws, the error is printed and
     * the remaining requests are skipped.
     */
    public void requestEngineData() {
        try {
            BaseActivity.activeInstance.sendRequest("18DA00FA210026"); // vehicle speed
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21005E"); // engine speed
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210009"); // accelerator pedal position
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21010F"); // intake boost pressure
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21010B"); // atmospheric pressure
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210065"); // engine coolant temperature
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210069"); // engine oil temperature
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210112"); // boost temperature
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210068"); // engine oil pressure
            Thread.sleep(100);
            BaseActivity.activeInstance.dispatchFrames(9);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; the task runs on commandSetQueue, so a second call waits until the first
     * set has finished with the socket.
     */
    public void executeCommandSet(int index) {
        ObdReadTask task = new ObdReadTask();
        task.executeOnExecutor(commandSetQueue, index);
    }

    /**
     * Background half of executeCommandSet: checks the address, opens and connects the socket,
     * stores its streams, runs the chosen set and closes the socket, all on the queue's single
     * thread.
     */
    private class ObdReadTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Only calls super; nothing runs on the UI thread before or after the background step.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // A missing address ends the task before openBluetoothSocket or any connect is
            // attempted.
            String mac = RestResponseHandler.getAuthToken();
            if (mac == null || mac.equals("")) {
                return null;
            }
            int index = params[0];
            // A new socket is created for every command set, replacing the one closed at the end
            // of the previous run.
            openBluetoothSocket();
            try {
                if (socket == null) {
                    System.out.println("Socket is null");
                    return null;
                }
                try {
                    // A socket that already reports connected is reused; otherwise connect blocks
                    // this background thread until it succeeds or throws.
                    if (!socket.isConnected()) {
                        socket.connect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    socket.close();
                    Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    socket = (BluetoothSocket) m.invoke(device, 2);
                    socket.connect();
                }
                // The streams must be stored before runCommandSet, because the read methods pass
                // them into each command when they build it.
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                runCommandSet(index);
                // Closes the socket but keeps the static reference; the next run replaces it
                // through openBluetoothSocket.
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
                disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Chooses the setup and read for one set: 14 reads the VIN and 1 reads trouble codes after
     * initEcuProtocolB, while 2 to 13 each run initEcuProtocolA and then one read method. When
     * setup returns false, nothing is read or broadcast, and values outside 1 to 14 do nothing.
     * Every case except 1 returns early on a null or empty address; when called from ObdReadTask
     * that check has already passed.
     */
    public void runCommandSet(int commandSet) {
        String mac = RestResponseHandler.getAuthToken();
        switch (commandSet) {
            case 14:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolB()) {
                    readVinNumber();
                }
                break;
            case 1:
                if (initEcuProtocolB()) {
                    // Starts the trouble-code read at attempt 1, which allows up to ten reads in
                    // total.
                    readTroubleCodesWithRetry(1);
                }
                break;
            case 2:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readRawVoltages();
                }
                break;
            case 3:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readInjectionData();
                }
                break;
            case 4:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readIntakeBoostPressure();
                }
                break;
            case 5:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readVehicleSpeed();
                }
                break;
            case 6:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readAcceleratorPedal();
                }
                break;
            case 7:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readAtmosphericPressure();
                }
                break;
            case 8:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readCoolantTemp();
                }
                break;
            case 9:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readEngineOilTemp();
                }
                break;
            case 10:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readIntakeBoostTemp();
                }
                break;
            case 11:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readOilPressure();
                }
                break;
            case 12:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readEngineSpeed();
                }
                break;
            case 13:
                if (mac == null || mac.equals("")) {
                    return;
                }
                if (initEcuProtocolA()) {
                    readStatusFlags();
                }
                break;
        }
    }

    /**
     * Runs the single command 0902 and broadcasts its result unchanged on event_live_diagno, with
     * the command's description and unit; decodeVin is not applied here. An empty result list
     * makes get(0) throw, which is printed, and nothing is broadcast.
     */
    private void readVinNumber() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "0902";
            String title = "VIN Number";
            commandList.add(new RawResponseCommand(cmd1, title, "", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            String vinNumber = details.get(0).getResult();
            broadcastLiveDiagnostic(details.get(0).getDesc(), vinNumber, details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads again recursively while the reply contains SEARCHING, raising attempt each time;
     * started at 1, it performs at most ten reads and then stops without broadcasting. Otherwise
     * the reply is split on commas and every piece is broadcast as one list, e.g. "A1,B2" gives
     * two codes. Only InterruptedException is caught here, so a null reply or other failure
     * reaches ObdReadTask, which disconnects.
     */
    private void readTroubleCodesWithRetry(int attempt) {
        try {
            DtcResponseReader cmd = new DtcResponseReader("1800ff00", "", "", "", inputStream, outputStream);
            String resp = commandExecutor.runAndWait(cmd);
            if (resp.contains("SEARCHING")) {
                if (attempt < 10) {
                    attempt++;
                    readTroubleCodesWithRetry(attempt);
                }
            } else {
                String parts[] = resp.split(",");
                // split drops trailing empty strings, so a reply made only of commas yields no
                // parts and no broadcast, while an empty reply yields one empty code.
                if (parts.length > 0) {
                    ArrayList<String> troubleCodes = new ArrayList<>();
                    for (String code : parts) {
                        troubleCodes.add(code);
                    }
                    broadcastTroubleCodes(troubleCodes);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds seven commands with the same titles and in the same order as the rows of
     * buildStatusLiveDataList, runs them in one runAll call and publishes the result list through
     * broadcastStatus.
     */
    private void readStatusFlags() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "0321005D";
            String title = "Engine operation status - Cranking/Start/After run";
            commandList.add(new EngineStateCommand(cmd1, title, "", "", inputStream, outputStream));
            cmd1 = "03210061";
            title = "Synchronization status";
            commandList.add(new SyncStatusCommand(cmd1, title, "", "", inputStream, outputStream));

            cmd1 = "0321001E";
            title = "Clutch status";
            // Five of the seven flags are read with SwitchStatusCommand; only engine state and
            // synchronization status use their own command types.
            commandList.add(new SwitchStatusCommand(cmd1, title, "", "", inputStream, outputStream));

            cmd1 = "03210012";
            title = "Brake status";
            commandList.add(new SwitchStatusCommand(cmd1, title, "", "", inputStream, outputStream));

            cmd1 = "0321000F";
            title = "Brake status main";
            commandList.add(new SwitchStatusCommand(cmd1, title, "", "", inputStream, outputStream));

            cmd1 = "03210011";
            title = "Brake status redundant";
            commandList.add(new SwitchStatusCommand(cmd1, title, "", "", inputStream, outputStream));

            cmd1 = "03210002";
            title = "Ignition status - On/Off";
            commandList.add(new SwitchStatusCommand(cmd1, title, "", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            broadcastStatus(details);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list of seven rows, each showing "-", whose names and order match the commands
     * of readStatusFlags.
     */
    public ArrayList<LiveDataDto> buildStatusLiveDataList() {
        ArrayList<LiveDataDto> rows = new ArrayList<>();
        LiveDataDto data = new LiveDataDto();

        data.setElementName("Engine operation status - Cranking/Start/After run");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Synchronization status");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Clutch status");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Brake status");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Brake status main");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Brake status redundant");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Ignition status - On/Off");
        data.setElementValue("-");
        rows.add(data);

        return rows;
    }

    /**
     * Eight placeholder rows matching readInjectionData's commands in name and order.
     */
    public ArrayList<LiveDataDto> buildInjectionLiveDataList() {
        ArrayList<LiveDataDto> rows = new ArrayList<>();
        LiveDataDto data = new LiveDataDto();

        data.setElementName("Main injection qty");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("EGR position - demand");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("EGR position - actual");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("EGR Proportional valve duty cycle");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Rail pressure - actual");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Rail pressure - set point");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Metering unit set volume flow");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Injection qty - current");
        data.setElementValue("-");
        rows.add(data);

        return rows;
    }

    /**
     * Thirteen placeholder rows matching readRawVoltages' commands in name and order, including
     * the two current readings at the end.
     */
    public ArrayList<LiveDataDto> buildSensorLiveDataList() {
        ArrayList<LiveDataDto> rows = new ArrayList<>();
        LiveDataDto data = new LiveDataDto();
        data.setElementName("Accelerator pedal 1 raw value");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Accelerator pedal 2 raw value");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Raw voltage of Rail pressure");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Boost pressure sensor raw voltage");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Boost temperature sensor raw voltage");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Atmospheric pressure raw voltage");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Metering unit sensor output raw voltage");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Engine coolant temperature raw voltage");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Oil pressure sensor raw voltage");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Fuel temperature sensor raw voltage");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("EGR position sensor raw voltage");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Metering unit set point current");
        data.setElementValue("-");
        rows.add(data);

        data = new LiveDataDto();
        data.setElementName("Metering unit filtered actual current");
        data.setElementValue("-");
        rows.add(data);

        return rows;
    }

    /**
     * Sends description, value and unit as extras on the in-process action event_live_diagno; the
     * extra keys are the same odo_ keys used by broadcastOdometer, and only the action differs.
     */
    private void broadcastLiveDiagnostic(String desc, String msg, String unit) {
        Intent intent = new Intent("event_live_diagno");
        intent.putExtra("odo_desc", desc);
        intent.putExtra("odo_value", msg);
        intent.putExtra("odo_unit", unit);
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * The list goes into the intent as a Serializable extra under message_trouble_code.
     */
    private void broadcastTroubleCodes(ArrayList<String> faultCodes) {
        Intent intent = new Intent("event_trouble_code");
        intent.putExtra("message_trouble_code", faultCodes);
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Used by every single-value read; the value is sent as text, so any numeric conversion
     * happens before this call.
     */
    private void broadcastOdometer(String desc, String msg, String unit) {
        Intent intent = new Intent("event_odo");
        intent.putExtra("odo_desc", desc);
        intent.putExtra("odo_value", msg);
        intent.putExtra("odo_unit", unit);
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Stores the list in the static commandDetails before sending, because the intent carries no
     * data; broadcastSensors and broadcastPreferences follow the same pattern with their own
     * actions.
     */
    private void broadcastStatus(ArrayList<CommandDetails> details) {
        Intent intent = new Intent("event_status");
        commandDetails = details;
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    private void broadcastSensors(ArrayList<CommandDetails> details) {
        Intent intent = new Intent("event_sensors");
        commandDetails = details;
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Used by readInjectionData; only the action name tells it apart from the other two list
     * broadcasts.
     */
    private void broadcastPreferences(ArrayList<CommandDetails> details) {
        Intent intent = new Intent("event_pref");
        commandDetails = details;
        LocalBroadcastManager.getInstance(AldaApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Builds the value from left to right, multiplying by 16 and adding each digit,
     * case-insensitive; e.g. "1A" gives 16*1 + 10 = 26. The input is expected to hold only hex
     * digits, and results past Integer.MAX_VALUE wrap around because int arithmetic is used.
     */
    public static int parseHex(String hex) {
        hex = hex.toUpperCase();
        int val = 0;
        String hextable = "0123456789ABCDEF";
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            int d = hextable.indexOf(c);
            val = 16 * val + d;
        }

        return val;
    }

    /**
     * Maps 1 to 26 onto 'A' to 'Z' by adding 64 to reach the character code, e.g. 3 becomes 'C';
     * any other number gives null.
     */
    private static String indexToLetter(int num) {
        if (num > 0 && num < 27) {
            char l = (char) (num + 64);
            return String.valueOf(l);
        }
        return null;
    }

    // Maps one hex byte of the VIN response to a digit or a letter
    private static String decodeHexChar(String chars) {
        // A zero byte maps straight to the digit 0.
        if (chars.equalsIgnoreCase("00")) {
            return "0";
        }
        String code = "";
        // A byte starting with 3 counts as a digit and its second hex character is returned as is,
        // e.g. "37" gives "7".
        if (chars.startsWith("3")) {
            char letter = chars.charAt(1);
            code = "" + letter;
        } else {
            // Other bytes are shifted down by 0x40 and turned into a letter index; the round trip
            // through toHexString and parseHex gives back the same number. E.g. "4A" gives 74 - 64
            // = 10, then "a", then 10, then 'J'. An index outside 1 to 26 gives null from
            // indexToLetter.
            int decimal = Integer.parseInt(chars, 16);
            int u = parseHex("40");
            decimal = decimal - u;
            String inHex = Integer.toHexString(decimal);
            String hex = parseHex(inHex) + "";
            int hexToNum = Integer.parseInt(hex);
            code = indexToLetter(hexToNum);
        }
        return code;
    }

    // Decodes the last 17 bytes of the response into the VIN characters
    public static String decodeVin(String vin) {
        // The response must be at least 34 characters long or substring throws; anything before
        // the last 34 is ignored.
        String str = vin.substring(vin.length() - 34);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 17; i++) {
            // Bytes are taken from the end backwards and each is appended as one character, so the
            // builder is reversed at the end to restore order; e.g. a tail of "3141" decodes "41"
            // to "A" and then "31" to "1", giving "A1", reversed to "1A".
            String vinPart = str.substring(str.length() - 2);
            code.append(decodeHexChar(vinPart));
            str = str.substring(0, str.length() - 2);
        }
        return code.reverse().toString();
    }

    /**
     * Reads one temperature value and broadcasts the reader's result text on event_odo with no
     * further conversion; readEngineOilTemp and readIntakeBoostTemp work the same way with their
     * own identifiers.
     */
    private void readCoolantTemp() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "03210065";
            String disId = "Engine coolant temperature";
            commandList.add(new TemperatureReader(cmd1, disId, "celsius", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            broadcastOdometer(details.get(0).getDesc(), details.get(0).getResult(), details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The integer result is divided by 1000 before sending, e.g. "2500" becomes "2.5"; a result
     * that is not a number throws, the error is printed, and nothing is broadcast.
     */
    private void readOilPressure() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "03210068";
            String disId = "Engine oil pressure";
            commandList.add(new RawIntReader(cmd1, disId, "bar", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            double value = Double.parseDouble(details.get(0).getResult()) / 1000;
            broadcastOdometer(details.get(0).getDesc(), value + "", details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readEngineOilTemp() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "03210069";
            String disId = "Engine oil temperature";
            commandList.add(new TemperatureReader(cmd1, disId, "celsius", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            broadcastOdometer(details.get(0).getDesc(), details.get(0).getResult(), details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readIntakeBoostTemp() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "03210112";
            String disId = "Intake boost temperature";
            commandList.add(new TemperatureReader(cmd1, disId, "celsius", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            broadcastOdometer(details.get(0).getDesc(), details.get(0).getResult(), details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same divide-by-1000 conversion as readOilPressure; a result of "1000" is sent as "1.0"
     * because the double is turned into text with + "".
     */
    private void readIntakeBoostPressure() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "0321010F";
            String disId = "Intake boost pressure";
            commandList.add(new RawIntReader(cmd1, disId, "bar", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            double value = Double.parseDouble(details.get(0).getResult()) / 1000;
            broadcastOdometer(details.get(0).getDesc(), value + "", details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same conversion as readIntakeBoostPressure, applied to a different identifier.
     */
    private void readAtmosphericPressure() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "0321010B";
            String disId = "Atmospheric pressure";
            commandList.add(new RawIntReader(cmd1, disId, "bar", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            double value = Double.parseDouble(details.get(0).getResult()) / 1000;
            broadcastOdometer(details.get(0).getDesc(), value + "", details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value arrives already converted by PercentReader and is sent unchanged with the unit
     * label kmph.
     */
    private void readVehicleSpeed() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "03210026";
            String disId = "Vehicle speed";
            commandList.add(new PercentReader(cmd1, disId, "kmph", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            broadcastOdometer(details.get(0).getDesc(), details.get(0).getResult(), details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole conversion happens in Div81Reader; this method only adds the unit label "%".
     */
    private void readAcceleratorPedal() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "03210009";
            String disId = "Accelerator pedal position";
            commandList.add(new Div81Reader(cmd1, disId, "%", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            broadcastOdometer(details.get(0).getDesc(), details.get(0).getResult(), details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole conversion happens in Div2Reader; the value is sent with the unit label rpm.
     */
    private void readEngineSpeed() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();
            String cmd1 = "0321005E";
            String disId = "Engine Speed";
            commandList.add(new Div2Reader(cmd1, disId, "rpm", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            broadcastOdometer(details.get(0).getDesc(), details.get(0).getResult(), details.get(0).getDisUnit());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs eight reads, each with its own decoder, in one runAll call and publishes the list
     * through broadcastPreferences. There is no try block, so an exception reaches ObdReadTask,
     * which disconnects, instead of being printed here as in the other read methods.
     */
    private void readInjectionData() {
        ArrayList<ObdCommand> commandList = new ArrayList<>();
        String cmd1 = "032100A4";
        String disId = "Main injection qty";
        commandList.add(new RawIntReader(cmd1, disId, "mg/st", "", inputStream, outputStream));

        cmd1 = "03210190";
        disId = "EGR position - demand";
        commandList.add(new Div81Reader(cmd1, disId, "%", "", inputStream, outputStream));

        cmd1 = "0321011C";
        disId = "EGR position - actual";
        commandList.add(new Div81Reader(cmd1, disId, "%", "", inputStream, outputStream));

        cmd1 = "0321011D";
        disId = "EGR Proportional valve duty cycle";
        commandList.add(new IntPercentReader(cmd1, disId, "%", "", inputStream, outputStream));

        cmd1 = "03210085";
        disId = "Rail pressure - actual";
        commandList.add(new ValueTimes100Reader(cmd1, disId, "hpa", "", inputStream, outputStream));

        cmd1 = "03210086";
        disId = "Rail pressure - set point";
        commandList.add(new ValueTimes100Reader(cmd1, disId, "hpa", "", inputStream, outputStream));

        cmd1 = "0321007C";
        disId = "Metering unit set volume flow";
        commandList.add(new Times10Reader(cmd1, disId, "mm3/sec", "", inputStream, outputStream));

        cmd1 = "03210094";
        disId = "Injection qty - current";
        commandList.add(new Div50Reader(cmd1, disId, "mg/st", "", inputStream, outputStream));

        ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
        broadcastPreferences(details);
    }

    /**
     * Runs thirteen reads in one runAll call and publishes them through broadcastSensors; eleven
     * use Div5Reader with millivolt labels and the last two use RawIntReader with milliamp labels,
     * in the same order as buildSensorLiveDataList.
     */
    private void readRawVoltages() {
        try {
            ArrayList<ObdCommand> commandList = new ArrayList<>();

            String cmd1 = "03210007";
            String disId = "Accelerator pedal 1 raw value";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210008";
            disId = "Accelerator pedal 2 raw value";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210083";
            disId = "Raw voltage of Rail pressure";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "0321010D";
            disId = "Boost pressure sensor raw voltage";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210110";
            disId = "Boost temperature sensor raw voltage";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210109";
            disId = "Atmospheric pressure raw voltage";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210078";
            disId = "Metering unit sensor output raw voltage";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210063";
            disId = "Engine coolant temperature raw voltage";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210067";
            disId = "Oil pressure sensor raw voltage";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210074";
            disId = "Fuel temperature sensor raw voltage";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210191";
            disId = "EGR position sensor raw voltage";
            commandList.add(new Div5Reader(cmd1, disId, "mV", "", inputStream, outputStream));

            cmd1 = "03210077";
            disId = "Metering unit set point current";
            commandList.add(new RawIntReader(cmd1, disId, "mA", "", inputStream, outputStream));

            cmd1 = "03210079";
            disId = "Metering unit filtered actual current";
            commandList.add(new RawIntReader(cmd1, disId, "mA", "", inputStream, outputStream));

            ArrayList<CommandDetails> details = commandExecutor.runAll(commandList);
            broadcastSensors(details);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of readRawVoltages that bypasses the socket: sends the same thirteen identifiers
     * in the same order through BaseActivity.activeInstance, 100 ms apart, then calls
     * dispatchFrames(13), the number of requests sent. Blocks the caller for about 1.3 s.
     */
    public void requestSensorSet() {
        try {
            BaseActivity.activeInstance.sendRequest("18DA00FA210007");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210008");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210083");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21010D");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210110");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210109");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210078");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210063");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210067");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210074");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210191");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210077");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210079");
            Thread.sleep(100);
            BaseActivity.activeInstance.dispatchFrames(13);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for readInjectionData's eight identifiers, ending with dispatchFrames(8);
     * blocks for about 800 ms.
     */
    public void requestInjectionSet() {
        try {
            BaseActivity.activeInstance.sendRequest("18DA00FA2100A4");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210190");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21011C");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21011D");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210085");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210086");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21007C");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210094");
            Thread.sleep(100);
            BaseActivity.activeInstance.dispatchFrames(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for readStatusFlags' seven identifiers, ending with dispatchFrames(7); blocks
     * for about 700 ms.
     */
    public void requestStatusSet() {
        try {
            BaseActivity.activeInstance.sendRequest("18DA00FA21005D");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210061");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21001E");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210012");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA21000F");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210011");
            Thread.sleep(100);
            BaseActivity.activeInstance.sendRequest("18DA00FA210002");
            Thread.sleep(100);
            BaseActivity.activeInstance.dispatchFrames(7);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Connects whatever socket openBluetoothSocket last prepared, with the same channel-2
     * reflective fallback as ObdReadTask, and stores its streams; returns true only when both
     * streams were obtained. Unlike ObdReadTask it neither opens the socket first nor runs
     * commands, and on failure it prints the error and returns false without calling disconnect.
     */
    public boolean connectSocket() {
        try {
            if (socket == null) {
                System.out.println("Socket is null");
                return false;
            }
            try {
                if (!socket.isConnected()) {
                    socket.connect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                socket.close();
                Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                socket = (BluetoothSocket) m.invoke(device, 2);
                socket.connect();
            }
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException exp) {
            exp.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
