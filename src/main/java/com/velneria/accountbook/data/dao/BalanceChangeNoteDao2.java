package com.velneria.accountbook.data.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.velneria.accountbook.model.DatabaseEntity.Record;

import java.util.List;

/**
 * Keeps records and their balance change notes in step, and the synced marks.
 */
@Dao
public interface BalanceChangeNoteDao2 {
    /** Records with no note, or whose note is gone. */
    @Query("SELECT * FROM RECORD WHERE BALANCE_CHANGE_NOTE_ID IS NULL "
            + "OR BALANCE_CHANGE_NOTE_ID NOT IN (SELECT _id FROM BALANCE_CHANGE_NOTE)")
    List<Record> getRecordsWithoutNote();

    /** Notes of records that are gone, and notes of records without a pay account. */
    @Query("DELETE FROM BALANCE_CHANGE_NOTE WHERE RECORD_ID IS NOT NULL "
            + "AND (PAY_ACCOUNT_ID = -1 OR RECORD_ID NOT IN (SELECT _id FROM RECORD))")
    void deleteNotesWithoutRecord();

    /**
     * Only dangling ids are cleared. Records whose note still exists keep their link, and
     * getRecordsWithoutNote then finds the cleared ones by their NULL.
     */
    @Query("UPDATE RECORD SET BALANCE_CHANGE_NOTE_ID = NULL WHERE BALANCE_CHANGE_NOTE_ID IS NOT NULL "
            + "AND BALANCE_CHANGE_NOTE_ID NOT IN (SELECT _id FROM BALANCE_CHANGE_NOTE)")
    void unlinkRecordsWithoutNote();

    /**
     * There is no WHERE clause, so every record gets the same mark.
     */
    @Query("UPDATE RECORD SET SYNCED = :synced")
    void setRecordsSynced(boolean synced);

    /**
     * Like the record variant, this marks every category.
     */
    @Query("UPDATE CATEGORY SET SYNCED = :synced")
    void setCategoriesSynced(boolean synced);
}
