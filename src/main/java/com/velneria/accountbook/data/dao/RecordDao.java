/*
 * Reads and writes records in RECORD; the LiveData methods feed screens and emit again when the
 * table changes, while the plain methods return their result at once.
 */
package com.velneria.accountbook.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.velneria.accountbook.model.DatabaseEntity.Record;

import java.util.List;

@Dao
public interface RecordDao {
    /** Adds the record, or replaces the one with its id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Record record);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveAll(List<Record> records);

    @Query("SELECT * FROM RECORD WHERE _id = :id")
    Record findById(long id);

    @Query("SELECT * FROM RECORD WHERE _id = :id")
    LiveData<Record> observeById(long id);

    @Query("SELECT * FROM RECORD")
    List<Record> getAll();

    /** Records selected by a query built by the repository (filters and pages). */
    @RawQuery
    List<Record> query(SupportSQLiteQuery query);

    /**
     * Records with the same time fall back to the higher _id first, so the later insert comes on
     * top.
     */
    @Query("SELECT * FROM RECORD WHERE CREATE_DATE = :day ORDER BY CREATE_TIME DESC, _id DESC")
    LiveData<List<Record>> observeOfDay(String day);

    /**
     * One entry per day that has at least one record, in ascending CREATE_DATE order.
     */
    @Query("SELECT DISTINCT CREATE_DATE FROM RECORD ORDER BY CREATE_DATE")
    LiveData<List<String>> observeDates();

    /**
     * MIN over no rows yields SQL NULL, so an empty table gives null.
     */
    @Query("SELECT MIN(CREATE_DATE) FROM RECORD")
    String getFirstDate();

    @Query("SELECT COUNT(*) FROM RECORD")
    LiveData<Long> observeCount();

    /**
     * Counts records whose CATEGORY_ID matches; returns 0 when none do.
     */
    @Query("SELECT COUNT(*) FROM RECORD WHERE CATEGORY_ID = :categoryId")
    long countOfCategory(long categoryId);

    @Query("DELETE FROM RECORD WHERE _id = :id")
    void delete(long id);

    @Query("DELETE FROM RECORD")
    void deleteAll();
}
