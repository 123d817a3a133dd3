package com.velneria.accountbook.data;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.velneria.accountbook.util.Logger;

/**
 * 14 keeps the days a month's budget covers, since an accounting month can start on any day.
 * Rows from 13 get their calendar month.
 */
public final class Migration13To14 extends Migration {

    public Migration13To14(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        Logger.info("db update 13 -> 14: BUDGET_HISTORY DATE_FROM, DATE_TO");
        // The columns are nullable because SQLite cannot add a NOT NULL column without a default.
        database.execSQL("ALTER TABLE `BUDGET_HISTORY` ADD COLUMN `DATE_FROM` TEXT");
        database.execSQL("ALTER TABLE `BUDGET_HISTORY` ADD COLUMN `DATE_TO` TEXT");
        // Fills existing rows with the whole calendar month. For example, April gets day 01
        // through day 30, because date() adds one month and then steps back one day.
        database.execSQL("UPDATE `BUDGET_HISTORY` SET `DATE_FROM` = `MONTH` || '-01', "
                + "`DATE_TO` = date(`MONTH` || '-01', '+1 month', '-1 day')");
    }
}
