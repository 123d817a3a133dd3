package com.velneria.accountbook.data;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.velneria.accountbook.App;

/**
 * A new database starts with the default categories, the same ones an upgrade from version 1
 * writes.
 */
public final class DatabaseCallback extends RoomDatabase.Callback {

    @Override
    public void onCreate(@NonNull SupportSQLiteDatabase db) {
        // Room calls onCreate only when the database file is first made, so upgraded databases are
        // seeded by the migration instead.
        SeedCategoriesMigration.seed(App.getInstance(), db);
    }
}
