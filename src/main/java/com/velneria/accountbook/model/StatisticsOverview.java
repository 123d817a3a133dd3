/*
 * Mutable result holder: a caller creates it and fills in the range, totals and counts through the
 * setters, and readers take them back through the getters. Nothing here checks that the counts and
 * sums agree.
 */
package com.velneria.accountbook.model;

/**
 * Income and expense totals and record counts over a range; a null bound is open.
 */
public class StatisticsOverview {
    /**
     * Both bounds start null, so an object whose range is never set covers an open range at both
     * ends.
     */
    private String dateFrom;
    private String dateTo;
    private double sumMoneyIn;
    private double sumMoneyOut;
    /**
     * The counts start at 0 and the sums at 0.0 until they are set.
     */
    private int countRecordIn;
    private int countRecordOut;

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public double getSumMoneyIn() {
        return sumMoneyIn;
    }

    public void setSumMoneyIn(double sumMoneyIn) {
        this.sumMoneyIn = sumMoneyIn;
    }

    public double getSumMoneyOut() {
        return sumMoneyOut;
    }

    public void setSumMoneyOut(double sumMoneyOut) {
        this.sumMoneyOut = sumMoneyOut;
    }

    public int getCountRecordIn() {
        return countRecordIn;
    }

    public void setCountRecordIn(int countRecordIn) {
        this.countRecordIn = countRecordIn;
    }

    public int getCountRecordOut() {
        return countRecordOut;
    }

    public void setCountRecordOut(int countRecordOut) {
        this.countRecordOut = countRecordOut;
    }
}
