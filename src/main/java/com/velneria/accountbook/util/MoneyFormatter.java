package com.velneria.accountbook.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Money as text: two decimals, rounded half up, e.g. 1234.5 gives "1234.50", or "1,234.50" with
 * grouping. Grouping follows the "grouping used" setting unless the caller decides.
 */
public final class MoneyFormatter {
    private MoneyFormatter() {
    }

    public static String format(double money) {
        return format(money, null);
    }

    /**
     * @param grouping null follows AppPrefs.isGroupingUsed(); false gives text that parses back as a
     *                 number (for an input field)
     */
    public static String format(double money, Boolean grouping) {
        return getNumberFormat(grouping != null ? grouping : AppPrefs.isGroupingUsed()).format(money);
    }

    /**
     * Formats a number given as text; text that is not a number is returned as it is.
     */
    public static String format(String money) {
        try {
            // Uses the grouping setting, so the result may not parse back as a number.
            return format(Double.parseDouble(money));
        } catch (NumberFormatException e) {
            return money;
        }
    }

    public static NumberFormat getNumberFormat(boolean grouping) {
        // Locale.US symbols keep '.' and ',' whatever the device locale, so text without grouping
        // parses with Double.parseDouble.
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // With HALF_UP, 0.125 gives "0.13"; DecimalFormat's default half-even would give "0.12".
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setGroupingUsed(grouping);
        return format;
    }
}
