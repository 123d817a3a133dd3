package com.velneria.accountbook.model;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.util.MoneyFormatter;

/**
 * A row of a record list grouped by day: either a day header (header is the "yyyy-MM-dd" day,
 * with the day's income and expense) or a record (t).
 */
public class MonthRecordDetail extends SectionEntity<Record> {
    /** -2: the header shows income and expense; 0: income only; 1: expense only */
    private int type = -2;
    private double moneyIn;
    private double moneyOut;
    /** the header's totals are for one category (true) or one pay account (false) ... */
    private boolean showByCategory;
    /** ... with this id; null: all records */
    private Long specificCategoryId;

    public MonthRecordDetail(String day) {
        // true marks a header row, and header holds the day string.
        super(true, day);
    }

    public MonthRecordDetail(Record record) {
        // A record row: no header text, and t is the record.
        super(record);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getMoneyIn() {
        return moneyIn;
    }

    public void setMoneyIn(double moneyIn) {
        this.moneyIn = moneyIn;
    }

    public double getMoneyOut() {
        return moneyOut;
    }

    public void setMoneyOut(double moneyOut) {
        this.moneyOut = moneyOut;
    }

    /**
     * Empty when the header does not show income or the day has none.
     */
    public String getMoneyInString() {
        // A zero sum gives "" rather than a formatted zero, so a day with only expense leaves the
        // income column blank.
        return (type == -2 || type == 0) && moneyIn != 0 ? MoneyFormatter.format(moneyIn) : "";
    }

    public String getMoneyOutString() {
        // Same rule for expense: shown only for type -2 or 1 and a non-zero sum.
        return (type == -2 || type == 1) && moneyOut != 0 ? MoneyFormatter.format(moneyOut) : "";
    }

    public boolean isShowByCategory() {
        return showByCategory;
    }

    public void setShowByCategory(boolean showByCategory) {
        this.showByCategory = showByCategory;
    }

    public Long getSpecificCategoryId() {
        return specificCategoryId;
    }

    public void setSpecificCategoryId(Long specificCategoryId) {
        this.specificCategoryId = specificCategoryId;
    }
}
