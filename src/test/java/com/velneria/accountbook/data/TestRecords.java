package com.velneria.accountbook.data;

import com.velneria.accountbook.model.DatabaseEntity.Record;

/**
 * The record the tests save: the given id, amount, day (at noon), type and category; the caller
 * sets what else it needs and saves it.
 */
public final class TestRecords {
    private TestRecords() {
    }

    public static Record record(long id, double money, String day, int outOrIn, long categoryId) {
        Record record = new Record();
        record.setId(id);
        record.setMoney(money);
        record.setCreateDate(day);
        // Every record gets the same time of day, so only the date tells records apart in time.
        record.setCreateTime("12:00:00");
        record.setOutOrIn(outOrIn);
        record.setCategoryId(categoryId);
        return record;
    }
}
