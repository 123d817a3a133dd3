package com.velneria.accountbook.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns the launcher password into the text stored in the preferences and back. It only keeps the
 * plain pattern out of the preferences file; it is not encryption.
 */
public final class PasswordCodec {
    private PasswordCodec() {
    }

    public static String encode(String password) {
        // One line with no breaks, as decode expects.
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 is returned as it is.
     */
    public static String decode(String stored) {
        try {
            // Base64.decode throws IllegalArgumentException on bad input; that value is returned
            // unchanged.
            return new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return stored;
        }
    }
}
