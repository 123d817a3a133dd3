/*
 * Room entity for a pay account in the PAY_ACCOUNT table, with two sentinel ids. -1 marks the
 * empty placeholder that getEmptyPayAccount builds and isEmptyPayAccount recognizes. -2 marks the
 * add entry that isSheetAddAction recognizes. balance and checked are not columns: getBalance asks
 * the repository once and caches the result on the object until setBalance replaces it. The
 * getters for hidden, inclusive and type supply defaults when the stored value is null.
 */
package com.velneria.accountbook.model.DatabaseEntity;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.velneria.accountbook.App;
import com.velneria.accountbook.base.BaseBean;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

@Entity(tableName = PayAccount.TABLE_NAME)
public class PayAccount extends BaseBean {
    public static final String TABLE_NAME = "PAY_ACCOUNT";
    /**
     * Same value as TYPE_EMPTY, but the two are compared against different fields, id and type.
     */
    public static final long EMPTY_ACCOUNT_ID = -1;
    public static final long SHEET_ADD_ACTION_ID = -2;
    public static final int TYPE_EMPTY = -1;
    public static final int TYPE_CASH = 0;
    public static final int TYPE_DEPOSIT_CARD = 1;
    public static final int TYPE_CREDIT_CARD = 2;
    public static final int TYPE_ONLINE = 3;
    public static final int TYPE_VIRTUAL_PROPERTY = 4;
    /**
     * Room generates the key on insert when it is null; the sentinel accounts use negative ids
     * instead.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private Long id;
    @ColumnInfo(name = "NAME")
    private String name;
    @ColumnInfo(name = "HIDDEN")
    private Boolean hidden;
    @ColumnInfo(name = "INCLUSIVE")
    private Boolean inclusive;
    @NonNull
    @ColumnInfo(name = "COLOR")
    private Integer color = Color.parseColor("#2196F3");
    @NonNull
    @ColumnInfo(name = "TYPE")
    private Integer type = TYPE_EMPTY;
    @ColumnInfo(name = "ICON_PATH")
    private String iconPath;
    @ColumnInfo(name = "FROM")
    private String from;
    @ColumnInfo(name = "REMARK")
    private String remark;
    @ColumnInfo(name = "SERIAL_NUMBER")
    private Integer serialNumber;
    @ColumnInfo(name = "MONEY_TYPE_ID")
    private Long moneyTypeId;

    /**
     * Cache for getBalance; null means not computed yet.
     */
    @Ignore
    private Double balance;
    @Ignore
    private boolean checked;

    public PayAccount() {
    }

    @Ignore
    public PayAccount(Long id, String name, int color, int type, String iconPath, String remark, int serialNumber) {
        super();
        this.id = id;
        this.name = name;
        this.color = color;
        this.type = type;
        this.iconPath = iconPath;
        this.remark = remark;
        this.serialNumber = serialNumber;
        this.hidden = false;
        this.inclusive = true;
    }

    @Ignore
    public PayAccount(Long id, String name, Integer color, Integer type, String iconPath, String from, String remark,
                      Integer serialNumber, Long moneyTypeId, Boolean hidden, Boolean inclusive) {
        super();
        this.id = id;
        this.name = name;
        this.color = color;
        this.type = type;
        this.iconPath = iconPath;
        this.from = from;
        this.remark = remark;
        this.serialNumber = serialNumber;
        this.moneyTypeId = moneyTypeId;
        this.hidden = hidden;
        this.inclusive = inclusive;
    }

    /**
     * Get 一个空的账户对象
     *
     * @return 空账户对象
     */
    public static PayAccount getEmptyPayAccount() {
        // Sets both EMPTY_ACCOUNT_ID and TYPE_EMPTY, which isEmptyPayAccount requires together,
        // with the largest serial number and no icon.
        Context context = App.getInstance();
        return new PayAccount(EMPTY_ACCOUNT_ID, context.getString(R.string.empty_pay_account),
                ThemeManager.resolveColorAttr(App.getInstance(), R.attr.colorPrimary), TYPE_EMPTY, null,
                context.getString(R.string.not_included_in_any_pay_account), Integer.MAX_VALUE);
    }

    /**
     * 此对象是否是 <b>添加账户到面板</b> 的对象
     *
     * @param account 待判定的账户对象
     * @return 是否是自身
     */
    public static boolean isSheetAddAction(PayAccount account) {
        // A null id is ruled out first because comparing the Long with the long constant unboxes
        // it.
        return account != null && account.getId() != null && account.getId() == SHEET_ADD_ACTION_ID;

    }

    /**
     * An unsaved account reports 0 without asking the repository. Otherwise the first call
     * computes the balance and keeps it, so later changes are not seen until setBalance(null)
     * clears the cache.
     */
    public double getBalance() {
        if (id == null) {
            return 0;
        }
        if (balance == null) {
            balance = AccountBookRepository.getInstance().calculateBalanceOf(id);
        }
        return balance;
    }

    public Integer getColor() {
        return color;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Writes the false default back into the field, so toString afterwards shows false rather than
     * null.
     */
    public Boolean getHidden() {
        if (hidden == null) {
            hidden = false;
        }
        return hidden;
    }

    public String getIconPath() {
        return iconPath;
    }

    public Long getId() {
        return id;
    }

    /**
     * Writes the true default back into the field, as getHidden does with false.
     */
    public Boolean getInclusive() {
        if (inclusive == null) {
            inclusive = true;
        }
        return inclusive;
    }

    public Long getMoneyTypeId() {
        return moneyTypeId;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getSerialNumber() {
        return serialNumber;
    }

    /**
     * Null-safe, unlike the comparison in isEmptyPayAccount.
     */
    public Integer getType() {
        return type == null ? TYPE_EMPTY : type;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEmptyPayAccount() {
        // Both the id and the type must match; an account not saved yet has no id. Unboxing a
        // null type here would throw.
        return type == TYPE_EMPTY && id != null && id == EMPTY_ACCOUNT_ID;
    }

    /**
     * Passing null makes the next getBalance recompute from the repository.
     */
    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Ignore // Room writes through the boxed setter
    public void setColor(int color) {
        this.color = color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    @Ignore // Room writes through the boxed setter
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInclusive(Boolean inclusive) {
        this.inclusive = inclusive;
    }

    @Ignore // Room writes through the boxed setter
    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

    public void setMoneyTypeId(Long moneyTypeId) {
        this.moneyTypeId = moneyTypeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Ignore // Room writes through the boxed setter
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so a balance never computed, or a hidden or inclusive flag never
        // read through its getter, shows as null.
        return "PayAccount{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", hidden=" + hidden +
                ", inclusive=" + inclusive +
                ", color=" + color +
                ", type=" + type +
                ", iconPath='" + iconPath + '\'' +
                ", from='" + from + '\'' +
                ", remark='" + remark + '\'' +
                ", serialNumber=" + serialNumber +
                ", moneyTypeId=" + moneyTypeId +
                ", balance=" + balance +
                '}';
    }
}
