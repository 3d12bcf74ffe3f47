/*
 * Adds availability checks in front of the inherited authenticate: a caller builds an instance
 * from a context via Builder, then calls authenticateIfAvailable, which reports the first unmet
 * requirement or starts the scan.
 */
package com.al.obdroad.util;

import android.content.Context;
import android.support.annotation.NonNull;

public class FingerprintPrecheck extends FingerprintAuthenticator {

    /**
     * Copies only the builder's context into the inherited field that authenticate relies on.
     */
    protected FingerprintPrecheck(Builder builder) {
        this.context = builder.context;
    }

    /**
     * Holds the context required for construction; build always creates a new instance.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public FingerprintPrecheck build() {

            return new FingerprintPrecheck(this);
        }
    }

    /**
     * Delegates to the inherited authenticate, which generates the key and starts listening.
     */
    private void startAuthentication(@NonNull final FingerprintCallback callback) {
        authenticate(callback);
    }

    public void authenticateIfAvailable(@NonNull final FingerprintCallback callback) {

        // The checks run in this order: API level, permission, hardware, then enrolled
        // fingerprints. The first that fails is reported and no authentication starts.
        if (!FingerprintSupport.isMarshmallowOrLater()) {
            callback.onUnsupported();
            return;
        }
        if (!FingerprintSupport.hasFingerprintPermission(context)) {
            callback.onNoPermission();
            return;
        }
        if (!FingerprintSupport.isHardwareDetected(context)) {
            callback.onNoHardware();
            return;
        }
        if (!FingerprintSupport.hasEnrolledFingerprints(context)) {
            callback.onNoEnrolledFingerprints();
            return;
        }

        startAuthentication(callback);
    }
}
