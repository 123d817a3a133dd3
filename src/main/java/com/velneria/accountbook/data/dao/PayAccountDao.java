/*
 * Reads and writes pay accounts, ordering every list by SERIAL_NUMBER then _id; getShown leaves
 * out hidden accounts, while getAll and observeAll return all of them.
 */
package com.velneria.accountbook.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.velneria.accountbook.model.DatabaseEntity.PayAccount;

import java.util.List;

@Dao
public interface PayAccountDao {
    /** Adds the account, or replaces the one with its id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(PayAccount account);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveAll(List<PayAccount> accounts);

    @Query("SELECT * FROM PAY_ACCOUNT WHERE _id = :id")
    PayAccount findById(long id);

    /**
     * Names are not required to be unique here: with duplicates the first in sort order wins, and
     * no match gives null.
     */
    @Query("SELECT * FROM PAY_ACCOUNT WHERE NAME = :name ORDER BY SERIAL_NUMBER, _id LIMIT 1")
    PayAccount findByName(String name);

    @Query("SELECT * FROM PAY_ACCOUNT ORDER BY SERIAL_NUMBER, _id")
    List<PayAccount> getAll();

    /**
     * A NULL in HIDDEN counts as shown, so rows where it was never set stay in the list.
     */
    @Query("SELECT * FROM PAY_ACCOUNT WHERE HIDDEN IS NULL OR HIDDEN = 0 ORDER BY SERIAL_NUMBER, _id")
    List<PayAccount> getShown();

    @Query("SELECT * FROM PAY_ACCOUNT ORDER BY SERIAL_NUMBER, _id")
    LiveData<List<PayAccount>> observeAll();

    @Query("SELECT COUNT(*) FROM PAY_ACCOUNT")
    LiveData<Integer> observeCount();

    @Query("DELETE FROM PAY_ACCOUNT")
    void deleteAll();
}
