/*
 * Room entity for the RECORD table that also caches two looked-up objects. The stored columns go
 * through plain getters and setters. getPayAccount and getCategorySimple call the
 * AccountBookRepository singleton on first use and keep the answer in transient fields that Room
 * ignores. The setters for payAccountId and categoryId drop the matching cache, so the next getter
 * call fetches again; the other setters leave the caches alone.
 */
package com.velneria.accountbook.model.DatabaseEntity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.velneria.accountbook.base.BaseBean;
import com.velneria.accountbook.data.AccountBookRepository;

/**
 * One income (outOrIn 0) or expense (outOrIn 1) record. The money is never negative. A record with
 * a pay account is mirrored by a balance change note (balanceChangeNoteId) that moves the
 * account's balance.
 */
@Entity(tableName = Record.TABLE_NAME, indices = {@Index(name = "IDX_RECORD_OBJECT_ID", value = "OBJECT_ID")})
public class Record extends BaseBean {
    public static final String TABLE_NAME = "RECORD";
    // Boxed so a new record can hold null and Room assigns the id on insert.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private Long id;
    // Starts at 0.0 so the NonNull column always has a value; the empty date and time strings
    // below work the same way.
    @NonNull
    @ColumnInfo(name = "MONEY")
    private Double money = 0.0;
    /** "yyyy-MM-dd" */
    @NonNull
    @ColumnInfo(name = "CREATE_DATE")
    private String createDate = "";
    /** "HH:mm:ss" */
    @NonNull
    @ColumnInfo(name = "CREATE_TIME")
    private String createTime = "";
    // A new record starts as an expense (1) unless setOutOrIn changes it.
    @NonNull
    @ColumnInfo(name = "OUT_OR_IN")
    private Integer outOrIn = 1;
    // Stays -1 until a category is set; getCategorySimple then asks the repository for id -1.
    @NonNull
    @ColumnInfo(name = "CATEGORY_ID")
    private Long categoryId = -1L;
    @ColumnInfo(name = "USER_OBJECT_ID")
    private String userObjectId;
    // Indexed by IDX_RECORD_OBJECT_ID, so queries that match on this column need not scan the
    // whole table.
    @ColumnInfo(name = "OBJECT_ID")
    private String objectId;
    @ColumnInfo(name = "CATEGORY_OBJECT_ID")
    private String categoryObjectId;
    @ColumnInfo(name = "SYNCED")
    private Boolean synced;
    /** null: no pay account */
    @ColumnInfo(name = "PAY_ACCOUNT_ID")
    private Long payAccountId;
    // Id of the mirroring balance change note; null until set.
    @ColumnInfo(name = "BALANCE_CHANGE_NOTE_ID")
    private Long balanceChangeNoteId;
    @ColumnInfo(name = "REMARK")
    private String remark;
    @ColumnInfo(name = "FROM")
    private String from;
    /** true: left out of the budget */
    @ColumnInfo(name = "EXCEPT_BUDGET")
    private Boolean exceptBudget;

    /** looked up once, on first use */
    @Ignore
    private transient PayAccount payAccount;
    // The cached category may itself be null, so categoryLoaded tells a looked-up null apart from
    // one not looked up yet. Without the flag, a missing category would hit the repository on
    // every call.
    @Ignore
    private transient Category categorySimple;
    @Ignore
    private transient boolean categoryLoaded;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NonNull
    public Double getMoney() {
        return money;
    }

    public void setMoney(@NonNull Double money) {
        this.money = money;
    }

    @NonNull
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(@NonNull String createDate) {
        this.createDate = createDate;
    }

    @NonNull
    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(@NonNull String createTime) {
        this.createTime = createTime;
    }

    @NonNull
    public Integer getOutOrIn() {
        return outOrIn;
    }

    public void setOutOrIn(@NonNull Integer outOrIn) {
        this.outOrIn = outOrIn;
    }

    @NonNull
    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(@NonNull Long categoryId) {
        this.categoryId = categoryId;
        // Drops the cached category so the next getCategorySimple fetches the new id.
        categoryLoaded = false;
    }

    public String getUserObjectId() {
        return userObjectId;
    }

    public void setUserObjectId(String userObjectId) {
        this.userObjectId = userObjectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCategoryObjectId() {
        return categoryObjectId;
    }

    public void setCategoryObjectId(String categoryObjectId) {
        this.categoryObjectId = categoryObjectId;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Long getPayAccountId() {
        return payAccountId;
    }

    public void setPayAccountId(Long payAccountId) {
        this.payAccountId = payAccountId;
        // Clears the cached account so getPayAccount looks up the new id on its next call.
        payAccount = null;
    }

    public Long getBalanceChangeNoteId() {
        return balanceChangeNoteId;
    }

    public void setBalanceChangeNoteId(Long balanceChangeNoteId) {
        this.balanceChangeNoteId = balanceChangeNoteId;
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

    public Boolean getExceptBudget() {
        return exceptBudget;
    }

    public void setExceptBudget(Boolean exceptBudget) {
        this.exceptBudget = exceptBudget;
    }

    /**
     * An unset mark counts as included.
     */
    public boolean isIncludeBudget() {
        // Example: null gives true, false gives true, true gives false.
        return exceptBudget == null || !exceptBudget;
    }

    /**
     * The record's pay account, or the empty account when it has none or the account is gone.
     */
    @NonNull
    public PayAccount getPayAccount() {
        // After the first call this field is never null, because a missing account is replaced by
        // the empty account. That fallback is cached too, so the lookup is not retried until
        // setPayAccountId runs.
        if (payAccount == null) {
            PayAccount account = AccountBookRepository.getInstance().getPayAccount(payAccountId);
            payAccount = account != null ? account : PayAccount.getEmptyPayAccount();
        }
        return payAccount;
    }

    /**
     * The record's category, or null when it is gone.
     */
    public Category getCategorySimple() {
        // The repository is asked once per categoryId, and its answer, null or not, is kept until
        // setCategoryId runs.
        if (!categoryLoaded) {
            categorySimple = AccountBookRepository.getInstance().getCategory(categoryId);
            categoryLoaded = true;
        }
        return categorySimple;
    }
}
