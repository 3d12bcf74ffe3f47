package com.al.obdroad.common;

/**
 * Values shared across the app for the running process. The secrets are placeholders: fixed
 * 16-character strings, so the AES helpers can work with them until real ones are supplied.
 */
public class AppConfig {

    /** AES key for the encrypted fields of the Authentication requests. */
    public static final String AES_SECRET = "YOUR_AES_SECRET_";
    /** IV for the device-lookup, fingerprint-access and registration requests. */
    public static final String VECTOR = "YOUR_AES_VECTOR_";
    /** IV for the PIN and fingerprint verification requests. */
    public static final String GCM_VECTOR = "YOUR_GCM_VECTOR_";
    public static final String API_KEY = "YOUR_API_KEY";

    /** Base address of the diagnostics and authentication services (ObdManager). */
    public static String obdBaseUrl = "https://obd-portal.example";
    /** Base address of the push-token registration service (ObdManager). */
    public static String notifyBaseUrl = "https://notify-portal.example";

    // Key material handed out by the server (services 142 and 143).
    public static String clientId;
    public static String clientSecret;
    public static String secretKey;
    public static String initVector;
    public static String appIv;
    public static String userInfoIv;
    public static String danlawIv;
    public static String feedIv;

    // Device lookup / fingerprint access replies (services 126 and 140) and the PIN login (127).
    public static String serviceId;
    public static String serviceUrl;
    public static String accessToken;
    public static String accessExpiry;

    /** Address of the Bluetooth device chosen through RestResponseHandler.setAuthToken. */
    public static String authToken = "";
    /** Address of the OBD device chosen on the live-data or diagnostics screen; connectToDevice uses it. */
    public static String deviceAddress;
    /** True while the DTC screen is open: every Bluetooth frame then goes to live diagnosis. */
    public static boolean dtcScreenActive;
}
