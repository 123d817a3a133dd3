/*
 * Holds one row of a statement breakdown: record count, overall and per-category money, and
 * category details for a date range, plus the same figures for a previous range when
 * isHasPreviousData is set. Android components pass it between each other as a Parcelable.
 * writeToParcel writes every field in a fixed order, and the Parcel constructor reads them back in
 * that exact order. percentage goes last because it is not a constructor property. A companion
 * factory builds a single placeholder item for demo display.
 */
package com.velneria.accountbook.model

import android.os.Parcel
import android.os.Parcelable
import com.velneria.accountbook.App
import com.velneria.accountbook.base.BaseItem
import com.velneria.accountbook.util.ThemeManager
import com.velneria.meirisheng.R

data class StatementListItem(
    var count: Int = 0,
    var dateFrom: String? = null,
    var dateTo: String? = null,
    var categoryId: Long? = null,
    var categoryName: String? = null,
    var categoryColor: Int = 0,
    var moneyOfAll: Double = 0.0,
    var moneyOfCategory: Double = 0.0,
    var type: Int = 0,
    var categoryIcon: String? = null,
    var previousDateFrom: String? = null,
    var previousDateTo: String? = null,
    var previousCount: Int = 0,
    var previousMoneyOfCategory: Double = 0.0,
    var isHasPreviousData: Boolean = false,
    var isCategory: Boolean = false,
    @BudgetType var budgetType: Int = BudgetType.ALL
) : BaseItem(), Parcelable {
    /**
     * Declared outside the primary constructor, so the data class's equals, hashCode, copy and
     * toString ignore it, and it has to be parcelled on its own.
     */
    var percentage = 0f
        get() {
            // A NaN value, such as 0f / 0f yields, is stored back as 0f on first read, so callers
            // never receive NaN.
            if (field.isNaN()) field = 0f
            return field
        }

    /**
     * Must read in the same order writeToParcel writes; changing one side without the other shifts
     * every later field onto the wrong value.
     */
    constructor(`in`: Parcel) : this(
        count = `in`.readInt(),
        dateFrom = `in`.readString(),
        dateTo = `in`.readString(),
        categoryId = `in`.readValue(Long::class.java.classLoader) as Long?,
        categoryName = `in`.readString(),
        categoryColor = `in`.readInt(),
        moneyOfAll = `in`.readDouble(),
        moneyOfCategory = `in`.readDouble(),
        type = `in`.readInt(),
        categoryIcon = `in`.readString(),
        previousDateFrom = `in`.readString(),
        previousDateTo = `in`.readString(),
        previousCount = `in`.readInt(),
        previousMoneyOfCategory = `in`.readDouble(),
        isHasPreviousData = `in`.readInt() == 1,
        isCategory = `in`.readInt() == 1,
        budgetType = `in`.readInt()
    ) {
        // Read after the primary constructor runs because percentage is a body property; it
        // matches the final writeFloat.
        percentage = `in`.readFloat()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeString(dateFrom)
        dest.writeString(dateTo)
        dest.writeValue(categoryId)
        dest.writeString(categoryName)
        dest.writeInt(categoryColor)
        dest.writeDouble(moneyOfAll)
        dest.writeDouble(moneyOfCategory)
        dest.writeInt(type)
        dest.writeString(categoryIcon)
        dest.writeString(previousDateFrom)
        dest.writeString(previousDateTo)
        dest.writeInt(previousCount)
        dest.writeDouble(previousMoneyOfCategory)
        dest.writeInt(if (isHasPreviousData) 1 else 0)
        dest.writeInt(if (isCategory) 1 else 0)
        dest.writeInt(budgetType)
        // Goes through the getter, so a NaN is written as 0f.
        dest.writeFloat(percentage)
    }

    companion object {
        /**
         * Exposed as a static Java field, because the Android framework locates CREATOR by that
         * name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<StatementListItem> =
            object : Parcelable.Creator<StatementListItem> {
                override fun createFromParcel(source: Parcel): StatementListItem {
                    return StatementListItem(source)
                }

                override fun newArray(size: Int): Array<StatementListItem?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Produces one record whose category total equals the overall total. The colour is
         * resolved from the app theme's colorPrimary, so App.getInstance() must already be
         * available.
         */
        fun getDemoData(type: Int, isCategory: Boolean, @BudgetType budgetType: Int): StatementListItem {
            val item = StatementListItem()
            item.dateFrom = "2017-06-06"
            item.dateTo = "2017-06-06"
            item.categoryId = 1L
            item.categoryColor =
                ThemeManager.resolveColorAttr(App.getInstance(), R.attr.colorPrimary)
            item.categoryName = "演示数据"
            item.moneyOfAll = 66.66
            item.moneyOfCategory = 66.66
            item.type = type
            item.isCategory = isCategory
            item.budgetType = budgetType
            item.count = 1
            return item
        }
    }
}
