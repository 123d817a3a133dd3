package com.velneria.accountbook.data.dao;

import androidx.room.Dao;

/**
 * Currencies (MONEY_TYPE). The table is kept and carried through upgrades; nothing reads it yet.
 */
@Dao
public interface MoneyTypeDao {
}
