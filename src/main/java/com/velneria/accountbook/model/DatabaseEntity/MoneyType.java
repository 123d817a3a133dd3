/*
 * Room entity for a currency row, read and written through plain getters and setters with no logic
 * of its own.
 */
package com.velneria.accountbook.model.DatabaseEntity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.velneria.accountbook.base.BaseBean;

/**
 * A currency a pay account can be kept in (PayAccount.moneyTypeId).
 */
@Entity(tableName = MoneyType.TABLE_NAME)
public class MoneyType extends BaseBean {
    public static final String TABLE_NAME = "MONEY_TYPE";
    /**
     * Boxed so a new object can hold null and let Room assign the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private Long id;
    /**
     * The currency's display name; nothing here checks that it is set or unique.
     */
    @ColumnInfo(name = "NAME")
    private String name;
    @ColumnInfo(name = "REMARK")
    private String remark;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
