package com.velneria.accountbook.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;

import java.util.List;

/**
 * Balance change notes and the balances they add up to. A balance is the sum of an account's
 * differences; "up to a note" counts the notes changed before it, and those changed at the same
 * moment with an id not above its own.
 */
@Dao
public interface BalanceChangeNoteDao {
    /** Adds the note, or replaces the one with its id; returns the row id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long save(BalanceChangeNote note);

    /**
     * Each note in the list replaces any stored note with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveAll(List<BalanceChangeNote> notes);

    @Query("SELECT * FROM BALANCE_CHANGE_NOTE WHERE _id = :id")
    BalanceChangeNote findById(long id);

    @Query("SELECT * FROM BALANCE_CHANGE_NOTE WHERE _id = :id")
    LiveData<BalanceChangeNote> observeById(long id);

    @Query("SELECT * FROM BALANCE_CHANGE_NOTE")
    List<BalanceChangeNote> getAll();

    /** Notes shown in the balance change list: records' notes and transfers, newest first. */
    @Query("SELECT * FROM BALANCE_CHANGE_NOTE WHERE RECORD_ID IS NOT NULL "
            + "OR (OTHER_PAY_ACCOUNT_ID IS NOT NULL AND OTHER_PAY_ACCOUNT_ID != -1) "
            + "ORDER BY CHANGE_AT DESC, _id DESC LIMIT :size OFFSET :offset")
    List<BalanceChangeNote> getShownPage(int offset, int size);

    /**
     * IFNULL gives 0 instead of null when the account has no notes.
     */
    @Query("SELECT IFNULL(SUM(DIFFERENCE), 0) FROM BALANCE_CHANGE_NOTE WHERE PAY_ACCOUNT_ID = :payAccountId")
    double sumOf(long payAccountId);

    /** Sum over the accounts counted in the total (INCLUSIVE not false). */
    @Query("SELECT IFNULL(SUM(n.DIFFERENCE), 0) FROM BALANCE_CHANGE_NOTE n "
            + "JOIN PAY_ACCOUNT a ON a._id = n.PAY_ACCOUNT_ID WHERE a.INCLUSIVE IS NULL OR a.INCLUSIVE != 0")
    double sumOfIncluded();

    /**
     * Ties on CHANGE_AT are broken by _id. This matches the CHANGE_AT DESC, _id DESC order of
     * getShownPage, so each note in the list shows the running balance at its own place. If noteId
     * matches no row, the join is empty and the result is 0.
     */
    @Query("SELECT IFNULL(SUM(n.DIFFERENCE), 0) FROM BALANCE_CHANGE_NOTE n, BALANCE_CHANGE_NOTE m "
            + "WHERE m._id = :noteId AND n.PAY_ACCOUNT_ID = :payAccountId "
            + "AND (n.CHANGE_AT < m.CHANGE_AT OR (n.CHANGE_AT = m.CHANGE_AT AND n._id <= m._id))")
    LiveData<Double> observeBalanceUpTo(long payAccountId, long noteId);

    /** The balance up to the note of the record. */
    @Query("SELECT IFNULL(SUM(n.DIFFERENCE), 0) FROM BALANCE_CHANGE_NOTE n, BALANCE_CHANGE_NOTE m "
            + "WHERE m._id = (SELECT BALANCE_CHANGE_NOTE_ID FROM RECORD WHERE _id = :recordId) "
            + "AND n.PAY_ACCOUNT_ID = :payAccountId "
            + "AND (n.CHANGE_AT < m.CHANGE_AT OR (n.CHANGE_AT = m.CHANGE_AT AND n._id <= m._id))")
    LiveData<Double> observeBalanceUpToRecord(long payAccountId, long recordId);

    @Query("DELETE FROM BALANCE_CHANGE_NOTE WHERE _id = :id")
    void delete(long id);

    /**
     * Removes every note carrying this RECORD_ID, not only the one the record links to.
     */
    @Query("DELETE FROM BALANCE_CHANGE_NOTE WHERE RECORD_ID = :recordId")
    void deleteOfRecord(long recordId);

    @Query("DELETE FROM BALANCE_CHANGE_NOTE")
    void deleteAll();
}
