/*
 * Stores and reads month budgets in BUDGET_HISTORY, keyed by the MONTH text; both saves replace an
 * existing row, so writing a month twice keeps only the last budget.
 */
package com.velneria.accountbook.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.velneria.accountbook.model.DatabaseEntity.BudgetHistory;

import java.util.List;

@Dao
public interface BudgetHistoryDao {
    /** Adds the month's budget, or replaces it. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(BudgetHistory history);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveAll(List<BudgetHistory> histories);

    /**
     * Returns null when the month has no row.
     */
    @Query("SELECT * FROM BUDGET_HISTORY WHERE MONTH = :month")
    BudgetHistory find(String month);

    /**
     * Newest month first, since "yyyy-MM" text sorts like the dates; offset 12, size 12 skips the
     * twelve newest rows.
     */
    @Query("SELECT * FROM BUDGET_HISTORY ORDER BY MONTH DESC LIMIT :size OFFSET :offset")
    List<BudgetHistory> getPage(int offset, int size);

    @Query("SELECT * FROM BUDGET_HISTORY")
    List<BudgetHistory> getAll();

    @Query("DELETE FROM BUDGET_HISTORY")
    void deleteAll();
}
