/*
 * Reads and writes the category table; every list is ordered by SERIAL_NUMBER then _id, so rows
 * with equal serial numbers still come in a fixed order, and the LiveData queries emit again when
 * the table changes.
 */
package com.velneria.accountbook.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.velneria.accountbook.model.DatabaseEntity.Category;

import java.util.List;

@Dao
public interface CategoryDao {
    /** Adds the category, or replaces the one with its id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Category category);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveAll(List<Category> categories);

    /**
     * Unlike save, update only changes rows whose id already exists and adds none.
     */
    @Update
    void update(Category category);

    @Update
    void updateAll(List<Category> categories);

    @Delete
    void delete(Category category);

    @Query("SELECT * FROM CATEGORY WHERE _id = :id")
    Category findById(long id);

    /** An exact name first, then an active one. */
    @Query("SELECT * FROM CATEGORY WHERE CATEGORY_NAME LIKE '%' || :name || '%' "
            + "ORDER BY CATEGORY_NAME = :name DESC, IS_ACTIVATE DESC, SERIAL_NUMBER LIMIT 1")
    Category findByNameLike(String name);

    @Query("SELECT * FROM CATEGORY ORDER BY SERIAL_NUMBER, _id")
    List<Category> getAll();

    /**
     * The active flag selects one side of IS_ACTIVATE, so the active and inactive lists are two
     * separate observers.
     */
    @Query("SELECT * FROM CATEGORY WHERE IS_ACTIVATE = :active ORDER BY SERIAL_NUMBER, _id")
    LiveData<List<Category>> observeByActive(boolean active);

    @Query("SELECT COUNT(*) FROM CATEGORY")
    LiveData<Integer> observeCount();

    /**
     * Returns the count at once on the calling thread, where observeCount delivers it later and
     * again after each change.
     */
    @Query("SELECT COUNT(*) FROM CATEGORY")
    int count();

    @Query("DELETE FROM CATEGORY")
    void deleteAll();
}
