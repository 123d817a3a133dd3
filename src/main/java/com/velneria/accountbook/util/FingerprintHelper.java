package com.velneria.accountbook.util;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Fingerprint unlock through the system's fingerprint sensor.
 */
public final class FingerprintHelper {
    private FingerprintHelper() {
    }

    /**
     * True when the device has a fingerprint sensor and at least one fingerprint is enrolled.
     */
    public static boolean isAvailable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        // Hardware alone is not enough; with no enrolled finger there is nothing to match.
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /**
     * Waits for a finger on the sensor; the result goes to the callback, and cancelling the signal
     * stops the wait.
     */
    public static void authenticate(Context context, FingerprintManagerCompat.AuthenticationCallback callback,
                                    CancellationSignal cancellationSignal) {
        // A null crypto object: the result only says a finger matched, with no key bound to it.
        // Flags must be 0.
        FingerprintManagerCompat.from(context).authenticate(null, 0, cancellationSignal, callback, null);
    }
}
