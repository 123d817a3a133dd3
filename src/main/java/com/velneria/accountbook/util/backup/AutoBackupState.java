package com.velneria.accountbook.util.backup;

import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.PasswordCodec;

/**
 * The WebDAV backup account and the auto-backup settings and state, kept in the app's settings.
 * Backup types: 0 = after a number of changes (the trigger count), 1 = every few hours.
 */
public final class AutoBackupState {
    /**
     * The key names are the stored data: renaming one loses the saved value.
     */
    private static final String KEY_ACCOUNT = "davAccount";
    private static final String KEY_PASSWORD = "davPassword";
    private static final String KEY_ENABLED = "autoBackup";
    private static final String KEY_ONLY_WIFI = "autoBackupOnlyWifi";
    private static final String KEY_NOTIFY_AFTER = "autoBackupNotifyAfter";
    private static final String KEY_TRY_AGAIN = "autoBackupTryAgain";
    private static final String KEY_BACKUP_TYPE = "autoBackupType";
    private static final String KEY_INTERVAL_HOURS = "autoBackupIntervalHours";
    private static final String KEY_TRIGGER_COUNT = "autoBackupTriggerCount";
    private static final String KEY_COUNTER = "autoBackupCounter";
    private static final String KEY_LAST_BACKUP_TIME = "lastBackupTime";
    private static final String KEY_RETRY_COUNT = "autoBackupRetryCount";
    private static final String KEY_START_HOUR = "autoBackupStartHour";
    private static final String KEY_END_HOUR = "autoBackupEndHour";

    private AutoBackupState() {
    }

    /**
     * [0] the account, [1] its password; null when not set.
     */
    public static String[] getAccountConfig() {
        // The password is stored encoded, and a stored null means none.
        String password = AppPrefs.getString(KEY_PASSWORD, null);
        // Account and password are read separately, so one may be null while the other is set.
        return new String[]{AppPrefs.getString(KEY_ACCOUNT, null), password == null ? null : PasswordCodec.decode(password)};
    }

    /**
     * Nulls forget the account.
     */
    public static void saveAccount(String account, String password) {
        AppPrefs.putString(KEY_ACCOUNT, account);
        // Null is passed on unencoded, so getAccountConfig reads it back as null.
        AppPrefs.putString(KEY_PASSWORD, password == null ? null : PasswordCodec.encode(password));
    }

    public static boolean isEnabled() {
        return AppPrefs.getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        AppPrefs.putBoolean(KEY_ENABLED, enabled);
    }

    public static boolean isOnlyWifi() {
        // Wi-Fi only, notify after and try again all default to on.
        return AppPrefs.getBoolean(KEY_ONLY_WIFI, true);
    }

    public static void setOnlyWifi(boolean onlyWifi) {
        AppPrefs.putBoolean(KEY_ONLY_WIFI, onlyWifi);
    }

    public static boolean isNotifyAfter() {
        return AppPrefs.getBoolean(KEY_NOTIFY_AFTER, true);
    }

    public static void setNotifyAfter(boolean notifyAfter) {
        AppPrefs.putBoolean(KEY_NOTIFY_AFTER, notifyAfter);
    }

    public static boolean isTryAgain() {
        return AppPrefs.getBoolean(KEY_TRY_AGAIN, true);
    }

    public static void setTryAgain(boolean tryAgain) {
        AppPrefs.putBoolean(KEY_TRY_AGAIN, tryAgain);
    }

    public static int getBackupType() {
        return AppPrefs.getInt(KEY_BACKUP_TYPE, 0);
    }

    public static void setBackupType(int backupType) {
        AppPrefs.putInt(KEY_BACKUP_TYPE, backupType);
    }

    /**
     * Hours between two backups of type 1; a week by default.
     */
    public static float getIntervalHours() {
        // Stored as text, so a fractional interval such as 0.5 keeps its value; text that is not a
        // number throws NumberFormatException.
        return Float.parseFloat(AppPrefs.getString(KEY_INTERVAL_HOURS, "168"));
    }

    public static void setIntervalHours(float intervalHours) {
        AppPrefs.putString(KEY_INTERVAL_HOURS, String.valueOf(intervalHours));
    }

    /**
     * Changes that start a backup of type 0.
     */
    public static int getTriggerCount() {
        // 100 changes by default.
        return AppPrefs.getInt(KEY_TRIGGER_COUNT, 100);
    }

    public static void setTriggerCount(int triggerCount) {
        AppPrefs.putInt(KEY_TRIGGER_COUNT, triggerCount);
    }

    /**
     * Changes since the last backup.
     */
    public static int getCounter() {
        return AppPrefs.getInt(KEY_COUNTER, 0);
    }

    public static void setCounter(int counter) {
        AppPrefs.putInt(KEY_COUNTER, counter);
    }

    /**
     * -1 when none is known.
     */
    public static long getLastBackupTime() {
        return AppPrefs.getLong(KEY_LAST_BACKUP_TIME, -1L);
    }

    /**
     * A backup (or a reset, -1) starts the count of changes since the last backup again.
     */
    public static void setLastBackupTime(long time) {
        AppPrefs.putLong(KEY_LAST_BACKUP_TIME, time);
        // The counter is reset together with the time, so the two always change together.
        setCounter(0);
    }

    public static void setRetryCount(int retryCount) {
        AppPrefs.putInt(KEY_RETRY_COUNT, retryCount);
    }

    /**
     * The hours of a window for backups of type 0; -1 (the default) for none.
     */
    public static int getStartHour() {
        return AppPrefs.getInt(KEY_START_HOUR, -1);
    }

    public static int getEndHour() {
        return AppPrefs.getInt(KEY_END_HOUR, -1);
    }
}
