/*
 * Immutable value for one chart point; the constructor sets all three fields once and the getters
 * only read them.
 */
package com.velneria.accountbook.model;

/**
 * One day of a history chart: its income and expense.
 */
public class MonthHistoryChartBean {
    /** "yyyy-MM-dd" */
    private final String date;
    /**
     * Float, not double: a double total passed in is narrowed and may lose precision.
     */
    private final float moneyIn;
    private final float moneyOut;

    public MonthHistoryChartBean(String date, float moneyIn, float moneyOut) {
        this.date = date;
        this.moneyIn = moneyIn;
        this.moneyOut = moneyOut;
    }

    public String getDate() {
        return date;
    }

    public float getMoneyIn() {
        return moneyIn;
    }

    public float getMoneyOut() {
        return moneyOut;
    }
}
