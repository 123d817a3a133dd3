/*
 * Room reads and writes the stored fields of this plain bean through its getters and setters. The
 * month string is the whole key, so the table holds at most one row per month.
 */
package com.velneria.accountbook.model.DatabaseEntity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.velneria.accountbook.base.BaseBean;

/**
 * The budget of one accounting month ("yyyy-MM") and the days it covers. sumMoneyOfOut is not
 * stored: the repository fills it with the month's expense counted in the budget.
 */
@Entity(tableName = BudgetHistory.TABLE_NAME)
public class BudgetHistory extends BaseBean {
    public static final String TABLE_NAME = "BUDGET_HISTORY";
    /**
     * The month is the primary key and so must not be null; the empty default keeps a newly built
     * object valid until setMonth runs.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "MONTH")
    private String month = "";
    @ColumnInfo(name = "BUDGET")
    private double budget;
    /** "yyyy-MM-dd" */
    @ColumnInfo(name = "DATE_FROM")
    private String dateFrom;
    @ColumnInfo(name = "DATE_TO")
    private String dateTo;
    /**
     * Room skips this field, so an object read from the table holds 0.0 here until
     * setSumMoneyOfOut is called.
     */
    @Ignore
    private double sumMoneyOfOut;

    @NonNull
    public String getMonth() {
        return month;
    }

    /**
     * A null here breaks the NonNull contract that the primary key depends on.
     */
    public void setMonth(@NonNull String month) {
        this.month = month;
    }

    public double getBudget() {
        return budget;
    }

    public void setBudget(double budget) {
        this.budget = budget;
    }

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

    public double getSumMoneyOfOut() {
        return sumMoneyOfOut;
    }

    public void setSumMoneyOfOut(double sumMoneyOfOut) {
        this.sumMoneyOfOut = sumMoneyOfOut;
    }
}
