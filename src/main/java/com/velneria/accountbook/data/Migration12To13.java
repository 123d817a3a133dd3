/*
 * Adds the month budget table when Room upgrades a database between the versions passed to the
 * constructor, running one CREATE statement inside migrate.
 */
package com.velneria.accountbook.data;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.velneria.accountbook.util.Logger;

/**
 * 13 keeps a budget per month: the BUDGET_HISTORY table, one row per "yyyy-MM".
 */
public final class Migration12To13 extends Migration {

    public Migration12To13(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        Logger.info("db update 12 -> 13: CREATE TABLE BUDGET_HISTORY");
        // IF NOT EXISTS keeps a second run from failing when the table is already there.
        database.execSQL("CREATE TABLE IF NOT EXISTS `BUDGET_HISTORY` "
                + "(`MONTH` TEXT NOT NULL, `BUDGET` REAL NOT NULL, PRIMARY KEY(`MONTH`))");
    }
}
