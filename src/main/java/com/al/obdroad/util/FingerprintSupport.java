/*
 * Static checks for fingerprint use: Android version, the fingerprint permission, sensor presence
 * and enrolled fingerprints, each answered by the platform or support library at call time.
 */
package com.al.obdroad.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Suppresses the lint warning on fingerprint manager calls made without a permission check here;
 * FingerprintPrecheck checks permission before hardware and enrollment.
 */
@SuppressLint("MissingPermission")
public class FingerprintSupport {

    /**
     * True from API 23 onward.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasEnrolledFingerprints(@NonNull Context context) {

        FingerprintManagerCompat fingerprintManager =FingerprintManagerCompat.from(context);
        return fingerprintManager.hasEnrolledFingerprints();
        }

    public static boolean isHardwareDetected(@NonNull Context context) {

        FingerprintManagerCompat fingerprintManager =FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected();
    }

    public static boolean hasFingerprintPermission(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;
    }

}
