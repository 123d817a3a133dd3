/*
 * Room entity for a category stored in the CATEGORY table and indexed on OBJECT_ID. Most columns
 * are plain get/set pairs. The color, activation and sync columns have a boxed setter for Room
 * plus an ignored primitive overload. getIsActivate and getSynced read a null as true and false.
 * unknow() builds an unsaved placeholder with id -1, and isSame compares two categories by content
 * rather than by id.
 */
package com.velneria.accountbook.model.DatabaseEntity;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.velneria.accountbook.App;
import com.velneria.accountbook.base.BaseBean;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

@Entity(tableName = Category.TABLE_NAME, indices = {@Index(name = "IDX_CATEGORY_OBJECT_ID", value = "OBJECT_ID")})
public class Category extends BaseBean {
    public static final String TABLE_NAME = "CATEGORY";
    // Room generates the key on insert when it is null; unknow() sets -1 instead.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private Long categoryId; // 主键
    @NonNull
    @ColumnInfo(name = "CATEGORY_NAME")
    private String categoryName = ""; // 分类名称
    @NonNull
    @ColumnInfo(name = "CATEGORY_ICON_RID")
    private String categoryIcon = ""; // 分类icon
    // Holds the parsed ARGB int of #2196F3 until a caller sets another color.
    @NonNull
    @ColumnInfo(name = "CATEGORY_COLOR")
    private Integer categoryColor = Color.parseColor("#2196F3");
    @NonNull
    @ColumnInfo(name = "IS_ACTIVATE")
    private Boolean isActivate = true; // 是否被激活
    // Defaults to Integer.MAX_VALUE, the same value unknow() passes.
    @ColumnInfo(name = "SERIAL_NUMBER")
    private int serialNumber = Integer.MAX_VALUE; // 序列号
    @ColumnInfo(name = "USER_OBJECT_ID")
    private String userObjectId; // 该类目所属用户标识
    @ColumnInfo(name = "OBJECT_ID")
    private String objectId;
    @ColumnInfo(name = "SYNCED")
    private Boolean synced; // 是否被同步
    @ColumnInfo(name = "REMARK")
    private String remark; // 备注
    @ColumnInfo(name = "DEF_PAY_TYPE")
    private Integer defPayType; // 默认账户类型
    @ColumnInfo(name = "DEF_PAY_ACCOUNT_ID")
    private Long defPayAccountId; // 默认账户
    @ColumnInfo(name = "FROM")
    private String from; // 来源
    // Not a column, so every category loaded from the table starts unselected.
    @Ignore
    private boolean isSelect = false;

    public Category() {
    }

    // Short form: user, object id, sync flag and remark stay null, the default pay type is the
    // deposit card type and there is no default account.
    @Ignore
    public Category(Long categoryId, String categoryName, String categoryIcon, int categoryColor,
                    boolean isActivate, int serialNumber) {
        super();
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryIcon = categoryIcon;
        this.categoryColor = categoryColor;
        this.isActivate = isActivate;
        this.serialNumber = serialNumber;

        this.defPayType = PayAccount.TYPE_DEPOSIT_CARD;
        this.defPayAccountId = null;
    }

    // Copies every argument as given, nulls included; the getters for isActivate and synced still
    // default a null when read.
    @Ignore
    public Category(Long categoryId, String categoryName, String categoryIcon, Integer categoryColor,
                    Boolean isActivate, int serialNumber, String userObjectId, String objectId, Boolean synced,
                    String remark, String from, Integer defPayType, Long defPayAccountId) {
        super();
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryIcon = categoryIcon;
        this.categoryColor = categoryColor;
        this.isActivate = isActivate;
        this.serialNumber = serialNumber;
        this.userObjectId = userObjectId;
        this.objectId = objectId;
        this.synced = synced;
        this.remark = remark;
        this.from = from;

        this.defPayType = defPayType;
        this.defPayAccountId = defPayAccountId;
    }

    /**
     * Get一个未知的类目
     */
    public static Category unknow() {
        // Placeholder with id -1, a bundled asset icon, the theme's colorPrimary_200, activation
        // on and the largest serial number.
        return new Category(-1L, App.getInstance().getString(R.string.unknown), "file:///android_asset/0.png",
                ThemeManager.resolveColorAttr(App.getInstance(), R.attr.colorPrimary_200), true, Integer.MAX_VALUE);
    }

    public Integer getCategoryColor() {
        return categoryColor;
    }

    public void setCategoryColor(Integer categoryColor) {
        this.categoryColor = categoryColor;
    }

    @Ignore // Room writes through the boxed setter
    public void setCategoryColor(int categoryColor) {
        this.categoryColor = categoryColor;
    }

    public String getCategoryIcon() {
        return categoryIcon;
    }

    public void setCategoryIcon(String categoryIcon) {
        this.categoryIcon = categoryIcon;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Long getDefPayAccountId() {
        return defPayAccountId;
    }

    public void setDefPayAccountId(Long defPayAccountId) {
        this.defPayAccountId = defPayAccountId;
    }

    public Integer getDefPayType() {
        return defPayType;
    }

    public void setDefPayType(Integer defPayType) {
        this.defPayType = defPayType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Boolean getIsActivate() {
        // A null column value reads as active.
        return isActivate == null ? true : isActivate;
    }

    public void setIsActivate(Boolean isActivate) {
        this.isActivate = isActivate;
    }

    @Ignore // Room writes through the boxed setter
    public void setIsActivate(boolean isActivate) {
        this.isActivate = isActivate;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Boolean getSynced() {
        // A null column value reads as not synced.
        return synced == null ? false : synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    @Ignore // Room writes through the boxed setter
    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getUserObjectId() {
        return userObjectId;
    }

    public void setUserObjectId(String userObjectId) {
        this.userObjectId = userObjectId;
    }

    // Ignores id, activation, serial number, sync flag, source and default-account fields. Color,
    // name, icon and remark must match, with null equal to null. userObjectId and objectId are
    // checked only when this object's value is non-null, so a category with a null objectId
    // matches one with objectId X, but not the reverse.
    public boolean isSame(Category o) {
        if (this == o) return true;
        // An exact class check, so an instance of a subclass never counts as the same.
        if (o == null || Category.class != o.getClass()) return false;

        if (categoryColor != null ? !categoryColor.equals(o.categoryColor) : o.categoryColor != null) return false;
        if (categoryName != null ? !categoryName.equals(o.categoryName) : o.categoryName != null) return false;
        if (categoryIcon != null ? !categoryIcon.equals(o.categoryIcon) : o.categoryIcon != null) return false;
        if (userObjectId != null && !userObjectId.equals(o.getUserObjectId())) return false;
        if (objectId != null && !objectId.equals(o.getObjectId())) return false;
        return remark != null ? remark.equals(o.remark) : o.remark == null;
    }
}
