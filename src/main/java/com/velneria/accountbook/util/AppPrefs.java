/*
 * Keeps the app's settings and small remembered values in the private "config" SharedPreferences
 * file, behind static getters and setters. Reads go straight to the shared prefs object. Writes go
 * through one editor created when the class loads, and each change is committed with apply(), so
 * the new value is readable in memory at once while the disk write happens later. Some entries are
 * created on first read and then kept, such as a random UUID and a machine id in 0..31, which
 * getUuidDigit combines. Turning any single tour flag off also clears showHighLightNext, and
 * setAllTours writes every tour flag in one commit.
 */
package com.velneria.accountbook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velneria.accountbook.App;
import com.velneria.meirisheng.R;

import java.security.SecureRandom;
import java.util.UUID;

public class AppPrefs {

    /**
     * These key names are what is stored in the file, so renaming one makes existing installs stop
     * reading the value saved under the old name. Some entries below use inline literal keys
     * instead, and their getter and setter must spell them the same way.
     */
    private static final String KEY_FEEDBACK_AVATAR = "KEY_FEEDBACK_AVATAR";
    private static final String KEY_GROUPING_USED = "KEY_GROUPING_USED";
    private static final String KEY_LOCAL_AVATAR = "KEY_LOCAL_AVATAR";
    private static final String KEY_LOCAL_MOTTO = "KEY_LOCAL_MOTTO";
    private static final String KEY_LOCAL_NICK = "KEY_LOCAL_NICK";
    private static final String KEY_MACHINE_ID = "KEY_MACHINE_ID";
    private static final String KEY_NEED_INIT_PAY_ACCOUNT = "KEY_NEED_INIT_PAY_ACCOUNT";
    private static final String KEY_DISPLAY_BACKUP = "KEY_DISPLAY_BACKUP";
    private static final String KEY_DISPLAY_CATEGORY = "KEY_DISPLAY_CATEGORY";
    private static final String KEY_DISPLAY_DONATE = "KEY_DISPLAY_DONATE";
    private static final String KEY_DISPLAY_PAY_ACCOUNT = "KEY_DISPLAY_PAY_ACCOUNT";
    private static final String KEY_DISPLAY_SEARCH = "KEY_DISPLAY_SEARCH";
    private static final String KEY_STATEMENT_GROW_PERCENT = "KEY_STATEMENT_GROW_PERCENT";
    private static final String KEY_COMPAT_REMARK_DIALOG = "KEY_COMPAT_REMARK_DIALOG";
    private static final String KEY_FIRST_DAY = "KEY_FIRST_DAY";
    private static final String KEY_HOME_HEADER_BG = "KEY_HOME_HEADER_BG";
    private static final String KEY_IGNORE_VERSION = "KEY_IGNORE_VERSION";
    private static final String KEY_LAST_CATEGORY_ID = "KEY_LAST_CATEGORY_ID";
    private static final String KEY_LAST_HISTORY_INDEX = "KEY_LAST_HISTORY_INDEX";
    private static final String KEY_LAST_PAY_ACCOUNT_ID = "KEY_LAST_PAY_ACCOUNT_ID";
    private static final String KEY_LAST_STATEMENT_CHART_INDEX = "KEY_LAST_STATEMENT_CHART_INDEX";
    private static final String KEY_PICKER_DATE_DIALOG_V2 = "KEY_PICKER_DATE_DIALOG_V2";
    private static final String KEY_SHOW_PAY_ACCOUNT_ON_LIST = "KEY_SHOW_PAY_ACCOUNT_ON_LIST";
    private static final String KEY_SHOW_STATEMENT_GROW = "KEY_SHOW_STATEMENT_GROW";
    private static final String KEY_SHOW_TRANSFER_ON_HOME = "KEY_SHOW_TRANSFER_ON_HOME";
    private static final String KEY_SHOW_WEEK_ON_LIST = "KEY_SHOW_WEEK_ON_LIST";
    private static final String KEY_UUID = "KEY_UUID";
    private static final String KEY_TOUR_ADD_RECORD = "KEY_TOUR_ADD_RECORD";
    private static final String KEY_TOUR_BUDGET_HISTORY = "KEY_TOUR_BUDGET_HISTORY";
    private static final String KEY_TOUR_CATEGORY_MANAGER = "KEY_TOUR_CATEGORY_MANAGER";
    private static final String KEY_TOUR_HOME = "KEY_TOUR_HOME";
    private static final String KEY_TOUR_PAY_MANAGER = "KEY_TOUR_PAY_MANAGER";
    private static final String KEY_TOUR_STATEMENT_V2 = "KEY_TOUR_STATEMENT_V2";
    private static final String KEY_TOUR_USER_CENTRE = "KEY_TOUR_USER_CENTRE";
    /**
     * One editor is shared by every write method. The single-key setters call apply() after each
     * put, while the multi-key setters queue several puts and then call apply() once, so those
     * values land together.
     */
    private static SharedPreferences.Editor editor;
    /**
     * Assigned during class initialisation, so App.getInstance() must already return the
     * application before any method here is first called.
     */
    private static SharedPreferences prefs = App.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);

    static {
        // This runs after prefs is assigned because static initialisers run in textual order;
        // placed above the prefs field, it would call edit() on null.
        editor = prefs.edit();
    }

    public static String getMotto() {
        // Falls back to a string resource when no motto is saved. setMotto(null) removes the
        // entry, so this default comes back.
        return getString(KEY_LOCAL_MOTTO, App.getInstance().getString(R.string.default_mail));
    }

    public static String getNickname() {
        return getString(KEY_LOCAL_NICK, App.getInstance().getString(R.string.default_display_name));
    }

    public static int getMachineId() {
        // -1 marks the id as unset. nextInt(32) only yields 0..31, so any stored id is
        // non-negative, and it is drawn once and kept after that.
        int machineId = getInt(KEY_MACHINE_ID, -1);
        if (machineId < 0) {
            machineId = new SecureRandom().nextInt(32);
            putInt(KEY_MACHINE_ID, machineId);
        }
        return machineId;
    }

    public static String getUuid() {
        String uuid = getString(KEY_UUID, "");

        // A missing or empty value makes a fresh random UUID, which is stored so later calls
        // return the same text.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            putString(KEY_UUID, uuid);
        }
        return uuid;
    }

    public static int getVersionCode() {
        // Reads the literal key "version_code" that setVersionCode writes, and gives 0 when it was
        // never set.
        return prefs.getInt("version_code", 0);
    }

    public static boolean hasLauncherPassword() {
        // True only when a non-empty stored value exists. setLauncherPassword removes the entry
        // for empty input, so clearing the password makes this false.
        return !TextUtils.isEmpty(prefs.getString("LauncherPassword", null));
    }

    public static boolean isColorful() {
        return prefs.getBoolean("isColorful", false);
    }

    public static boolean isFirstRun() {
        // Stays true until setFirstRun(false) writes the flag.
        return prefs.getBoolean("isFirstRun", true);
    }

    public static boolean isGroupingUsed() {
        return getBoolean(KEY_GROUPING_USED, false);
    }

    public static boolean isNeedInitPayAccount() {
        return getBoolean(KEY_NEED_INIT_PAY_ACCOUNT, true);
    }

    public static boolean isShowHighLightNext() {
        return prefs.getBoolean("showHighLightNext", false);
    }

    public static void setShowHighLightNext(boolean showHighLightNext) {
        // This literal key is also cleared by each tour setter when it gets false, and it is
        // overwritten by setAllTours.
        putBoolean("showHighLightNext", showHighLightNext);
    }

    public static boolean isShowPayAccountOnList() {
        return getBoolean(KEY_SHOW_PAY_ACCOUNT_ON_LIST, true);
    }

    public static boolean isShowStatementGrow() {
        return prefs.getBoolean(KEY_SHOW_STATEMENT_GROW, true);
    }

    public static boolean isShowTransferOnHome() {
        return getBoolean(KEY_SHOW_TRANSFER_ON_HOME, false);
    }

    public static boolean isShowWeekOnList() {
        return getBoolean(KEY_SHOW_WEEK_ON_LIST, false);
    }

    public static boolean isStatementGrowPercent() {
        return prefs.getBoolean(KEY_STATEMENT_GROW_PERCENT, true);
    }

    public static boolean isCompatRemarkDialog() {
        return getBoolean(KEY_COMPAT_REMARK_DIALOG, true);
    }

    public static boolean isPickerDateDialogV2() {
        return getBoolean(KEY_PICKER_DATE_DIALOG_V2, true);
    }

    public static boolean isUseWeekView() {
        return prefs.getBoolean("useWeekView", true);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Returns a boxed Boolean, but the value is never null because prefs gives back the primitive
     * default when the key is absent.
     */
    public static Boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static void setFirstDay(int firstDay) {
        // Clamps to a day of the month: 0 or -5 become 1, 40 becomes 31, and 15 stays 15.
        if (firstDay <= 0) {
            firstDay = 1;
        } else if (firstDay > 31) {
            firstDay = 31;
        }
        editor.putInt(KEY_FIRST_DAY, firstDay).apply();
    }

    public static void setLastErrorLauncherPasswordTime(long time) {
        // Shares its literal key with getLastErrorLauncherPasswordTime, which gives 0 when nothing
        // was recorded.
        editor.putLong("LastErrorLauncherPasswordTime", time);
        editor.apply();
    }

    public static void setLastCategoryId(Long categoryId) {
        // A null id removes the key instead of storing a sentinel, so getLastCategoryId then falls
        // back to -2.
        if (categoryId == null) {
            removeKey(KEY_LAST_CATEGORY_ID);
        } else {
            putLong(KEY_LAST_CATEGORY_ID, categoryId);
        }
    }

    public static void removeKey(String key) {
        editor.remove(key);
        editor.apply();
    }

    public static void putBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setColorful(boolean colorful) {
        editor.putBoolean("isColorful", colorful);
        editor.apply();
    }

    public static boolean isTourBudgetHistory() {
        return getBoolean(KEY_TOUR_BUDGET_HISTORY, true);
    }

    public static void setIgnoreVersion(int ignoreVersion) {
        putInt(KEY_IGNORE_VERSION, ignoreVersion);
    }

    public static void setLastPayAccountId(Long payAccountId) {
        if (payAccountId == null) {
            removeKey(KEY_LAST_PAY_ACCOUNT_ID);
        } else {
            putLong(KEY_LAST_PAY_ACCOUNT_ID, payAccountId);
        }
    }

    public static void setFeedbackAvatar(String value) {
        putString(KEY_FEEDBACK_AVATAR, value);
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String key, String value) {
        // A null value deletes the key, so the matching getter returns its own default, for
        // example "" for getLocalAvatar and null for getHomeHeaderBg.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static void setDisplayBackup(boolean value) {
        putBoolean(KEY_DISPLAY_BACKUP, value);
    }

    public static boolean isTourCategoryManager() {
        return prefs.getBoolean(KEY_TOUR_CATEGORY_MANAGER, true);
    }

    public static void setLastErrorLauncherPasswordTimes(int times) {
        editor.putInt("LastErrorLauncherPasswordTimes", times);
        editor.apply();
    }

    public static void setHomeHeaderBg(String value) {
        putString(KEY_HOME_HEADER_BG, value);
    }

    public static void setDisplayCategory(boolean value) {
        putBoolean(KEY_DISPLAY_CATEGORY, value);
    }

    public static boolean isTourHome() {
        return prefs.getBoolean(KEY_TOUR_HOME, true);
    }

    public static void setLastHistoryIndex(int index) {
        putInt(KEY_LAST_HISTORY_INDEX, index);
    }

    public static void setLauncherPassword(String launcherPassword) {
        // Null or empty input removes the entry, which hasLauncherPassword and getLauncherPassword
        // both read as no password.
        if (TextUtils.isEmpty(launcherPassword)) {
            editor.remove("LauncherPassword");
        } else {
            // Stores the PasswordCodec.encode form rather than the given text; getLauncherPassword
            // passes the stored text through PasswordCodec.decode.
            editor.putString("LauncherPassword", PasswordCodec.encode(launcherPassword));
        }
        editor.apply();
    }

    public static void setDisplayDonate(boolean value) {
        putBoolean(KEY_DISPLAY_DONATE, value);
    }

    public static boolean isTourPayManager() {
        return getBoolean(KEY_TOUR_PAY_MANAGER, true);
    }

    public static void setLastStatementChartIndex(int index) {
        putInt(KEY_LAST_STATEMENT_CHART_INDEX, index);
    }

    public static void setLocalAvatar(String value) {
        putString(KEY_LOCAL_AVATAR, value);
    }

    public static void setDisplayPayAccount(boolean value) {
        putBoolean(KEY_DISPLAY_PAY_ACCOUNT, value);
    }

    public static boolean isTourAddRecord() {
        return prefs.getBoolean(KEY_TOUR_ADD_RECORD, true);
    }

    public static void setVersionCode(int versionCode) {
        editor.putInt("version_code", versionCode);
        editor.apply();
    }

    public static void setMotto(String motto) {
        putString(KEY_LOCAL_MOTTO, motto);
    }

    public static void setDisplaySearch(boolean value) {
        putBoolean(KEY_DISPLAY_SEARCH, value);
    }

    public static boolean isTourStatementV2() {
        return prefs.getBoolean(KEY_TOUR_STATEMENT_V2, true);
    }

    public static void setNickname(String nickname) {
        putString(KEY_LOCAL_NICK, nickname);
    }

    public static void setFirstRun(boolean isFirstRun) {
        editor.putBoolean("isFirstRun", isFirstRun);
        editor.apply();
    }

    public static boolean isTourUserCentre() {
        return getBoolean(KEY_TOUR_USER_CENTRE, true);
    }

    public static String getBudgetNum() {
        // The default is "0.00", and an empty stored string is also mapped to "0.00" before
        // MoneyFormatter.format shapes the text.
        String budgetNum = prefs.getString("budgetNum", "0.00");
        return MoneyFormatter.format(TextUtils.isEmpty(budgetNum) ? "0.00" : budgetNum);
    }

    /**
     * The budget of every month that has none of its own; stored as plain number text.
     */
    public static void setBudgetNum(double budgetNum) {
        // String.valueOf gives text such as "1500.0" for 1500, which getBudgetValue parses back.
        putString("budgetNum", String.valueOf(budgetNum));
    }

    /**
     * The stored budget as a number; 0 when unset or not a number.
     */
    public static double getBudgetValue() {
        try {
            // Parses the same "budgetNum" text that setBudgetNum writes. An empty string also
            // throws NumberFormatException here and yields 0.
            return Double.parseDouble(prefs.getString("budgetNum", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setGroupingUsed(boolean groupingUsed) {
        putBoolean(KEY_GROUPING_USED, groupingUsed);
    }

    public static long getUuidDigit() {
        String uuid = getUuid();
        // Removing the four dashes leaves the 32 hex digits of the UUID. The machine id, in 0..31,
        // picks one of them, so the result is 0..15. For example, digits starting "0123456789ab"
        // with machine id 10 give "a", which parses as 10.
        uuid = uuid.replaceAll("-", "");
        // getMachineId is called twice, but after the first call both return the stored value, so
        // the substring is always exactly one character long.
        uuid = uuid.substring(getMachineId(), getMachineId() + 1);
        return Long.parseLong(uuid, 16);
    }

    public static void setNeedInitPayAccount(boolean value) {
        putBoolean(KEY_NEED_INIT_PAY_ACCOUNT, value);
    }

    public static Boolean isDisplayBackup() {
        return getBoolean(KEY_DISPLAY_BACKUP, true);
    }

    public static void setTourBudgetHistory(boolean tourBudgetHistory) {
        putBoolean(KEY_TOUR_BUDGET_HISTORY, tourBudgetHistory);
        // The two separate putBoolean calls each commit with their own apply(), while the
        // category, home, add-record and statement tour setters batch both puts into one apply().
        if (!tourBudgetHistory) {
            putBoolean("showHighLightNext", false);
        }
    }

    public static Boolean isDisplayCategory() {
        return getBoolean(KEY_DISPLAY_CATEGORY, true);
    }

    public static void setTourCategoryManager(boolean tourCategoryManager) {
        editor.putBoolean(KEY_TOUR_CATEGORY_MANAGER, tourCategoryManager);
        // Only turning the tour off touches showHighLightNext; passing true leaves it unchanged.
        if (!tourCategoryManager) {
            editor.putBoolean("showHighLightNext", false);
        }
        editor.apply();
    }

    public static Boolean isDisplayDonate() {
        return getBoolean(KEY_DISPLAY_DONATE, true);
    }

    public static void setTourHome(boolean tourHome) {
        editor.putBoolean(KEY_TOUR_HOME, tourHome);
        if (!tourHome) {
            editor.putBoolean("showHighLightNext", false);
        }
        editor.apply();
    }

    public static Boolean isDisplayPayAccount() {
        return getBoolean(KEY_DISPLAY_PAY_ACCOUNT, true);
    }

    public static void setShowPayAccountOnList(boolean showPayAccountOnList) {
        putBoolean(KEY_SHOW_PAY_ACCOUNT_ON_LIST, showPayAccountOnList);
    }

    public static Boolean isDisplaySearch() {
        return getBoolean(KEY_DISPLAY_SEARCH, true);
    }

    public static void setTourPayManager(boolean tourPayManager) {
        putBoolean(KEY_TOUR_PAY_MANAGER, tourPayManager);
        if (!tourPayManager) {
            putBoolean("showHighLightNext", false);
        }
    }

    public static String getFeedbackAvatar() {
        return getString(KEY_FEEDBACK_AVATAR, "");
    }

    public static void setTourAddRecord(boolean tourAddRecord) {
        editor.putBoolean(KEY_TOUR_ADD_RECORD, tourAddRecord);
        if (!tourAddRecord) {
            editor.putBoolean("showHighLightNext", false);
        }
        editor.apply();
    }

    public static int getFirstDay() {
        return prefs.getInt(KEY_FIRST_DAY, 1);
    }

    public static void setTourStatementV2(boolean tourStatementV2) {
        editor.putBoolean(KEY_TOUR_STATEMENT_V2, tourStatementV2);
        if (!tourStatementV2) {
            editor.putBoolean("showHighLightNext", false);
        }
        editor.apply();
    }

    public static String getHomeHeaderBg() {
        // Null when unset, unlike the avatar getters, which default to an empty string.
        return getString(KEY_HOME_HEADER_BG, null);
    }

    public static void setShowStatementGrow(boolean value) {
        editor.putBoolean(KEY_SHOW_STATEMENT_GROW, value);
        editor.apply();
    }

    public static int getIgnoreVersion() {
        // -2 when no version was ever ignored.
        return getInt(KEY_IGNORE_VERSION, -2);
    }

    public static void setShowTransferOnHome(boolean showTransferOnHome) {
        putBoolean(KEY_SHOW_TRANSFER_ON_HOME, showTransferOnHome);
    }

    public static long getLastCategoryId() {
        // -2 means no remembered category. setLastCategoryId(null) restores this by removing the
        // key.
        return getLong(KEY_LAST_CATEGORY_ID, -2);
    }

    public static void setTourUserCentre(boolean tourUserCentre) {
        putBoolean(KEY_TOUR_USER_CENTRE, tourUserCentre);
        if (!tourUserCentre) {
            putBoolean("showHighLightNext", false);
        }
    }

    public static long getLastErrorLauncherPasswordTime() {
        return prefs.getLong("LastErrorLauncherPasswordTime", 0);
    }

    public static void setShowWeekOnList(boolean value) {
        putBoolean(KEY_SHOW_WEEK_ON_LIST, value);
    }

    public static int getLastErrorLauncherPasswordTimes() {
        return prefs.getInt("LastErrorLauncherPasswordTimes", 0);
    }

    public static void setStatementGrowPercent(boolean value) {
        editor.putBoolean(KEY_STATEMENT_GROW_PERCENT, value);
        editor.apply();
    }

    public static int getLastHistoryIndex() {
        return getInt(KEY_LAST_HISTORY_INDEX, 0);
    }

    public static void setCompatRemarkDialog(boolean compatRemarkDialog) {
        putBoolean(KEY_COMPAT_REMARK_DIALOG, compatRemarkDialog);
    }

    public static long getLastPayAccountId() {
        // -2 means no remembered pay account. setLastPayAccountId(null) removes the key and brings
        // this back.
        return getLong(KEY_LAST_PAY_ACCOUNT_ID, -2);
    }

    public static void setPickerDateDialogV2(boolean pickerDateDialogV2) {
        putBoolean(KEY_PICKER_DATE_DIALOG_V2, pickerDateDialogV2);
    }

    public static int getLastStatementChartIndex() {
        return getInt(KEY_LAST_STATEMENT_CHART_INDEX, 0);
    }

    public static void setUseWeekView(boolean value) {
        editor.putBoolean("useWeekView", value);
        editor.apply();
    }

    public static String getLauncherPassword() {
        // Null for a missing or empty entry, otherwise the value after PasswordCodec.decode.
        String password = prefs.getString("LauncherPassword", null);
        if (TextUtils.isEmpty(password)) {
            return null;
        } else {
            return PasswordCodec.decode(password);
        }
    }

    public static void setAllTours(boolean value) {
        // Gives showHighLightNext, showAddCategoryTip and all seven tour keys the same value in a
        // single apply. Unlike the single tour setters, passing true here also sets
        // showHighLightNext to true.
        editor.putBoolean("showHighLightNext", value);
        editor.putBoolean("showAddCategoryTip", value);
        editor.putBoolean(KEY_TOUR_CATEGORY_MANAGER, value);
        editor.putBoolean(KEY_TOUR_STATEMENT_V2, value);
        editor.putBoolean(KEY_TOUR_HOME, value);
        editor.putBoolean(KEY_TOUR_ADD_RECORD, value);
        editor.putBoolean(KEY_TOUR_USER_CENTRE, value);
        editor.putBoolean(KEY_TOUR_BUDGET_HISTORY, value);
        editor.putBoolean(KEY_TOUR_PAY_MANAGER, value);
        editor.apply();
    }

    public static String getLocalAvatar() {
        return getString(KEY_LOCAL_AVATAR, "");
    }
}
