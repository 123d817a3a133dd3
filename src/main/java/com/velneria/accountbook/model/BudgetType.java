package com.velneria.accountbook.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Which records a sum or statement counts, by their "except budget" mark.
 */
@IntDef({BudgetType.ALL, BudgetType.INCLUDED, BudgetType.EXCEPTED})
@Retention(RetentionPolicy.SOURCE)
public @interface BudgetType {
    /** every record */
    int ALL = 1;
    /** only records counted in the budget */
    int INCLUDED = 2;
    /** only records left out of the budget */
    int EXCEPTED = 3;
}
