/*
 * Immutable value for one bar of a year chart; the constructor fixes the label, the day range and
 * the two totals, and the getters only read them back.
 */
package com.velneria.accountbook.model;

/**
 * One accounting month of a year chart: its label, its days and its income and expense.
 */
public class YearHistoryChartBean {
    /** "MM" */
    private final String month;
    /**
     * The month's day range as the caller gives it; nothing here checks it against the label.
     */
    private final String dateFrom;
    private final String dateTo;
    /**
     * Float, not double: a double total passed in is narrowed and may lose precision.
     */
    private final float moneyIn;
    private final float moneyOut;

    public YearHistoryChartBean(String month, String dateFrom, String dateTo, float moneyIn, float moneyOut) {
        this.month = month;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.moneyIn = moneyIn;
        this.moneyOut = moneyOut;
    }

    public String getMonth() {
        return month;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public float getMoneyIn() {
        return moneyIn;
    }

    public float getMoneyOut() {
        return moneyOut;
    }
}
