/*
 * Immutable result of one search call: the constructor takes the page's rows and the totals, and
 * the getters hand them back unchanged. The list is stored as given, not copied.
 */
package com.velneria.accountbook.model;

import java.util.List;

/**
 * One page of search results, with totals over every matching record.
 */
public class LocalSearchBean {
    /**
     * Rows are MonthRecordDetail entries, so a page mixes day headers and records.
     */
    private final List<MonthRecordDetail> list;
    private final int page;
    private final int sumOfRecord;
    private final int sumOfCategory;
    private final double sumOfIn;
    private final double sumOfOut;

    public LocalSearchBean(List<MonthRecordDetail> list, int page, int sumOfRecord, int sumOfCategory,
                           double sumOfIn, double sumOfOut) {
        this.list = list;
        this.page = page;
        this.sumOfRecord = sumOfRecord;
        this.sumOfCategory = sumOfCategory;
        this.sumOfIn = sumOfIn;
        this.sumOfOut = sumOfOut;
    }

    public List<MonthRecordDetail> getList() {
        return list;
    }

    public int getPage() {
        return page;
    }

    public int getSumOfRecord() {
        return sumOfRecord;
    }

    public int getSumOfCategory() {
        return sumOfCategory;
    }

    public double getSumOfIn() {
        return sumOfIn;
    }

    public double getSumOfOut() {
        return sumOfOut;
    }
}
