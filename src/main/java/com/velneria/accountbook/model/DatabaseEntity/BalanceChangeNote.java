package com.velneria.accountbook.model.DatabaseEntity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.velneria.accountbook.base.BaseBean;

/**
 * One change of a pay account's balance: by a record (recordId), by one side of a transfer
 * (otherPayAccountId and otherBalanceChangeNoteId name the other side), or by the account's
 * creation (otherPayAccountId -1). An account's balance is the sum of its notes' differences;
 * balance keeps the balance just after this change.
 */
@Entity(tableName = BalanceChangeNote.TABLE_NAME)
public class BalanceChangeNote extends BaseBean {
    public static final String TABLE_NAME = "BALANCE_CHANGE_NOTE";
    /**
     * Null until Room inserts the row and assigns the generated key.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private Long id;
    /** -1: no pay account */
    @ColumnInfo(name = "PAY_ACCOUNT_ID")
    private long payAccountId;
    /**
     * Signed: positive raises the balance, negative lowers it. E.g. a balance of 100 and a
     * difference of -30 give this note a balance of 70.
     */
    @ColumnInfo(name = "DIFFERENCE")
    private double difference;
    @ColumnInfo(name = "BALANCE")
    private double balance;
    /** when the note was written, in milliseconds */
    @ColumnInfo(name = "CREATE_AT")
    private long createAt;
    /** when the balance changed, in milliseconds */
    @ColumnInfo(name = "CHANGE_AT")
    private long changeAt;
    @ColumnInfo(name = "RECORD_ID")
    private Long recordId;
    /**
     * The two sides of a transfer point at each other, so a side changed alone leaves the
     * accounts' differences out of step.
     */
    @ColumnInfo(name = "OTHER_BALANCE_CHANGE_NOTE_ID")
    private Long otherBalanceChangeNoteId;
    @ColumnInfo(name = "OTHER_PAY_ACCOUNT_ID")
    private Long otherPayAccountId;
    @ColumnInfo(name = "REMARK")
    private String remark;
    /**
     * FROM is an SQL keyword. Room quotes column names in the SQL it generates, but a hand-written
     * query must quote this one too.
     */
    @ColumnInfo(name = "FROM")
    private String from;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getPayAccountId() {
        return payAccountId;
    }

    public void setPayAccountId(long payAccountId) {
        this.payAccountId = payAccountId;
    }

    public double getDifference() {
        return difference;
    }

    public void setDifference(double difference) {
        this.difference = difference;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public long getChangeAt() {
        return changeAt;
    }

    public void setChangeAt(long changeAt) {
        this.changeAt = changeAt;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getOtherBalanceChangeNoteId() {
        return otherBalanceChangeNoteId;
    }

    public void setOtherBalanceChangeNoteId(Long otherBalanceChangeNoteId) {
        this.otherBalanceChangeNoteId = otherBalanceChangeNoteId;
    }

    public Long getOtherPayAccountId() {
        return otherPayAccountId;
    }

    public void setOtherPayAccountId(Long otherPayAccountId) {
        this.otherPayAccountId = otherPayAccountId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
