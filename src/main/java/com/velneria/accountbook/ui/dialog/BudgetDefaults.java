/*
 * Gives the budget dialog its starting month from the user's first-day setting.
 */
package com.velneria.accountbook.ui.dialog;

import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;

/**
 * 预算对话框的默认值。
 */
public final class BudgetDefaults {

    private BudgetDefaults() {
    }

    /**
     * 当前记账月，格式为 yyyy-MM（按每月起始日计算）。
     */
    public static String defaultMonth() {
        // The month is the one the accounting month starts in: with first day 15 on 2023-04-02 the
        // start is 2023-03-15, so this returns 2023-03.
        return DateUtil.getMonthStart(AppPrefs.getFirstDay()).substring(0, 7);
    }
}
