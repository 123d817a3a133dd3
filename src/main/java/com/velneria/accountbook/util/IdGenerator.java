package com.velneria.accountbook.util;

/**
 * Ids for records, notes, categories and accounts made on this install, unique enough that books
 * from two installs can be merged: milliseconds since 2017 in the high bits, then the install's
 * machine id (0..31) and UUID digit (0..15) from AppPrefs, then a counter for ids made within one
 * millisecond (0..15). Ids grow with time.
 */
public final class IdGenerator {
    private static final long EPOCH = 1483228800000L; // 2017-01-01 UTC
    private static final int SEQUENCE_BITS = 4;
    private static final int UUID_DIGIT_BITS = 4;
    private static final int MACHINE_BITS = 5;

    /**
     * -1 until the first id reads the install's bits from AppPrefs.
     */
    private static long installBits = -1;
    private static long lastMillis = -1;
    private static long sequence;

    private IdGenerator() {
    }

    public static synchronized long generateId() {
        if (installBits < 0) {
            // The machine id goes above the UUID digit, and both go above the 4 sequence bits:
            // machine 3 and digit 5 give (3 << 4 | 5) << 4 = 848.
            installBits = ((long) AppPrefs.getMachineId() << UUID_DIGIT_BITS | AppPrefs.getUuidDigit()) << SEQUENCE_BITS;
        }
        // never behind the last id, even if the clock is set back
        long now = Math.max(System.currentTimeMillis(), lastMillis);
        if (now == lastMillis) {
            // The counter runs 1..15, then wraps to 0.
            sequence = (sequence + 1) & ((1 << SEQUENCE_BITS) - 1);
            if (sequence == 0) {
                // 16 ids in this millisecond already: take the next one
                now++;
            }
        } else {
            sequence = 0;
        }
        lastMillis = now;
        // Time goes above 13 bits (5 + 4 + 4), so ids one millisecond apart differ by 8192.
        return (now - EPOCH) << (SEQUENCE_BITS + UUID_DIGIT_BITS + MACHINE_BITS) | installBits | sequence;
    }
}
