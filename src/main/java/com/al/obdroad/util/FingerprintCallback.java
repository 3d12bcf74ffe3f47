/*
 * Receives each fingerprint result: scan outcomes from the authenticator and the reasons a
 * precheck stops early.
 */
package com.al.obdroad.util;

public interface FingerprintCallback {
    void onFailed();
    void onError(int code, CharSequence error);
    void onHelp(int code, CharSequence message);
    void onSucceeded();
    void onUnsupported();
    void onNoPermission();
    void onNoHardware();
    void onNoEnrolledFingerprints();
}
