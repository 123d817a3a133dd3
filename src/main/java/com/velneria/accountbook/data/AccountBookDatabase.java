/*
 * Defines the Room database of six entity tables at schema version 14, hands out one shared
 * instance, and carries the upgrade path for old databases. DatabaseFactory.getDatabase builds the
 * database once and stores it in the static INSTANCE that getInstance returns. Databases at
 * versions 1 to 11 reach 12 through updateDatabase, which backs the file up, copies each old table
 * into a temporary twin, drops the originals, recreates them with the current schema and copies
 * back only the columns both versions share. Separate steps then take 12 to 13 and 13 to 14. The
 * rebuild steps must run in that order, since restoring reads the temp tables that generation
 * made.
 */
package com.velneria.accountbook.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.dao.BalanceChangeNoteDao;
import com.velneria.accountbook.data.dao.BalanceChangeNoteDao2;
import com.velneria.accountbook.data.dao.BudgetHistoryDao;
import com.velneria.accountbook.data.dao.CategoryDao;
import com.velneria.accountbook.data.dao.MoneyTypeDao;
import com.velneria.accountbook.data.dao.PayAccountDao;
import com.velneria.accountbook.data.dao.RecordDao;
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.model.DatabaseEntity.BudgetHistory;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.MoneyType;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.util.FileUtils;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.export.DataTransfer;
import com.velneria.meirisheng.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Room needs a registered migration path from the installed version up to 14; a version-4 file,
 * for example, takes Migration(4, 12), then 12 to 13, then 13 to 14. With exportSchema false no
 * schema JSON is written at build time.
 */
@Database(entities = {Category.class, PayAccount.class, Record.class, BalanceChangeNote.class, MoneyType.class,
        BudgetHistory.class}, version = 14, exportSchema = false)
public abstract class AccountBookDatabase extends RoomDatabase {

    // The only DatabaseFactory, since its constructor is private; SeedCategoriesMigration also
    // reaches updateDatabase through it.
    public static final DatabaseFactory factory = new DatabaseFactory();

    // Room's annotation processor generates the implementations of these abstract DAO getters.
    public abstract RecordDao getRecordDao() ;
    public abstract CategoryDao getCategoryDao();
    public abstract PayAccountDao getPayAccountDao() ;
    public abstract MoneyTypeDao getMoneyTypeDao();
    public abstract BalanceChangeNoteDao getBalanceChangeNoteDao();
    // keeps records and their balance change notes in step
    public abstract BalanceChangeNoteDao2 getSyncDao();
    public abstract BudgetHistoryDao getBudgetHistoryDao();

    // Volatile so that a thread which sees a non-null value in getDatabase's unlocked first check
    // also sees the fully built database.
    private static volatile AccountBookDatabase INSTANCE;

    //数据库工厂类
    public static final class DatabaseFactory{

        private DatabaseFactory() {
        }

        public AccountBookDatabase buildDatabase(Context context, String dbName){
            // The application context is used for the database itself, so it does not keep an
            // Activity alive if one is passed in.
            RoomDatabase.Builder<AccountBookDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), AccountBookDatabase.class, dbName);
            // Room otherwise throws when a query runs on the main thread; this allows it for every
            // DAO call.
            builder.allowMainThreadQueries();
            // Versions 1 through 11 each jump straight to 12. Only the version-1 path reseeds the
            // default categories after the rebuild; versions 2 to 11 keep their own CATEGORY rows
            // restored from the temp table.
            builder.addMigrations(new SeedCategoriesMigration(context,1,12),
                    new Migration(2, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            // Same rebuild for every start version from 2 to 11: the five tables
                            // are recreated and their shared columns kept.
                            updateDatabase(database);
                        }
                    },new Migration(3, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    },new Migration(4, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    },new Migration(5, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    },new Migration(6, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    },new Migration(7, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    },new Migration(8, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    },new Migration(9, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    },new Migration(10, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    },new Migration(11, 12) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            updateDatabase(database);
                        }
                    });
            // Later steps are registered one version at a time, so any database at 12 or below
            // then passes through 12 to 13 and 13 to 14 in turn.
            builder.addMigrations(new Migration12To13(12, 13));
            builder.addMigrations(new Migration13To14(13, 14));
            builder.addCallback(new DatabaseCallback());
            return builder.build();
        }

        /**
         * Double-checked lazy creation: the first check skips locking once the database exists,
         * and the second, under the factory's lock, stops two threads that both saw null from
         * building two databases. The file name is fixed to AccountBook.db, and the context only
         * matters on the call that builds.
         */
        public AccountBookDatabase getDatabase(Context context){
            AccountBookDatabase instance = getInstance();
            if (instance == null) {
                synchronized (this) {
                    instance = getInstance();
                    if (instance == null) {
                        instance = buildDatabase(context, "AccountBook.db");
                        setInstance(instance);
                    }
                }
            }

            return instance;
        }

        /**
         * 更新数据库信息
         */
        void updateDatabase(@NonNull SupportSQLiteDatabase database) {
            // Backup comes first, so a copy of the untouched file exists before any table is
            // dropped. The temp copies must exist before the drop, and the new tables must exist
            // before the restore inserts into them.
            backupDatabase(database);
            Logger.info("old db update:database update start ,version:" + database.getVersion());
            Logger.info("old db update:database beginTransaction,inTransaction：" + database.inTransaction());
            Logger.info("old db update:generateTempTables start");
            generateTempTables(database);
            Logger.info("old db update:generateTempTables end");
            Logger.info("old db update:dropAllOldTables start");
            dropOldTables(database);
            Logger.info("old db update:dropAllOldTables end");
            Logger.info("old db update:createNewTables start");
            createNewTables(database);
            Logger.info("old db update:createNewTables end");
            Logger.info("old db update:restoreData start");
            restoreTempTables(database);
            Logger.info("old db update:restoreData end");
            // The version read here decides the fill: on a database reporting 6 or more, each
            // PAY_ACCOUNT row restored with a NULL SERIAL_NUMBER gets 999, while one reporting 5
            // keeps its NULLs.
            if (database.getVersion() >= 6) {
                database.execSQL("UPDATE PAY_ACCOUNT SET SERIAL_NUMBER = 999 WHERE SERIAL_NUMBER ISNULL");
            }
            Logger.info("old db update:database endTransaction,inTransaction：" + database.inTransaction());
            Logger.info("old db update:database update end ,version:" + database.getVersion());
        }

        /**
         * 查询新表与temp表共有的字段，避免使用硬代码对于老表字段做处理
         */
        private String getCommonColumns(@NonNull SupportSQLiteDatabase database, String tableName) {
            // LIMIT 0 returns no rows but still yields the column names, so the header of each
            // table is read without scanning data.
            Cursor cursor = database.query("SELECT * FROM " + tableName + " limit 0");
            List<String> keys = null;
            if (cursor != null && cursor.getColumnCount() > 0) {
                keys = Arrays.asList(cursor.getColumnNames());
            }
            if (cursor != null) {
                cursor.close();
            }

            Cursor cursorTemp = database.query("SELECT * FROM " + tableName + "_TEMP limit 0");
            List<String> tempKeys = null;
            if (cursorTemp != null && cursorTemp.getColumnCount() > 0) {
                tempKeys = Arrays.asList(cursorTemp.getColumnNames());
            }
            if (cursorTemp != null) {
                cursorTemp.close();
            }

            // A temp table that does not exist makes the query above throw before this point; the
            // null check here throws NullPointerException and aborts the migration, while a null
            // header for the new table only gives an empty result.
            if (tempKeys == null) {
                throw new NullPointerException();
            }
            // Only names present in both headers are kept, in the new table's order and wrapped in
            // backticks so a column called FROM is not read as the keyword. Example: new columns
            // _id, NAME, HIDDEN against old _id, NAME, OLD_FLAG give `_id`,`NAME`; HIDDEN stays
            // NULL after the restore and OLD_FLAG is discarded.
            List<String> properties = new ArrayList<String>(tempKeys.size());
            if (keys != null) {
                for (String key : keys) {
                    if (tempKeys.contains(key)) {
                        properties.add("`" + key + "`");
                    }
                }
            }
            return TextUtils.join(",", properties);
        }

        private void generateTempTables(@NonNull SupportSQLiteDatabase database) {

            List<String> allTables = new ArrayList<>();
            // sqlite_master lists indexes, views and triggers as well as tables, but only the five
            // exact table names below are looked up. Each stale temp copy is dropped before it is
            // recreated, so CREATE never meets a leftover of the same name.
            String sql = "SELECT name FROM sqlite_master";
            Cursor cursorAllTable = database.query(sql);
            while (cursorAllTable.moveToNext()) {
                String tableName = cursorAllTable.getString(0);
                allTables.add(tableName);
            }
            cursorAllTable.close();
            //删除CATEGORY临时表
            database.execSQL("DROP TABLE IF EXISTS CATEGORY_TEMP");
            //生成CATEGORY临时表
            if (allTables.contains("CATEGORY")) {
                Logger.info("old db update:generateTempTable CATEGORY_TEMP");
                // CREATE TABLE AS SELECT copies rows and column names but no keys or constraints;
                // TEMPORARY puts the copy in the connection's temp schema, where restoreTempTables
                // finds it through sqlite_temp_master. A source table that is absent gets no copy.
                database.execSQL("CREATE TEMPORARY TABLE CATEGORY_TEMP AS SELECT * FROM CATEGORY");
            }
            //删除BALANCE_CHANGE_NOTE临时表
            database.execSQL("DROP TABLE IF EXISTS BALANCE_CHANGE_NOTE_TEMP");
            //生成BALANCE_CHANGE_NOTE临时表
            if (allTables.contains("BALANCE_CHANGE_NOTE")) {
                Logger.info("old db update:generateTempTable BALANCE_CHANGE_NOTE_TEMP");
                database.execSQL("CREATE TEMPORARY TABLE BALANCE_CHANGE_NOTE_TEMP AS SELECT * FROM BALANCE_CHANGE_NOTE");
            }
            //删除MONEY_TYPE临时表
            database.execSQL("DROP TABLE IF EXISTS MONEY_TYPE_TEMP");
            //生成MONEY_TYPE临时表
            if (allTables.contains("MONEY_TYPE")) {
                Logger.info("old db update:generateTempTable MONEY_TYPE_TEMP");
                database.execSQL("CREATE TEMPORARY TABLE MONEY_TYPE_TEMP AS SELECT * FROM MONEY_TYPE");
            }
            //删除PAY_ACCOUNT临时表
            database.execSQL("DROP TABLE IF EXISTS PAY_ACCOUNT_TEMP");
            //生成PAY_ACCOUNT临时表
            if (allTables.contains("PAY_ACCOUNT")) {
                Logger.info("old db update:generateTempTable PAY_ACCOUNT_TEMP");
                database.execSQL("CREATE TEMPORARY TABLE PAY_ACCOUNT_TEMP AS SELECT * FROM PAY_ACCOUNT");
            }
            //删除RECORD临时表
            database.execSQL("DROP TABLE IF EXISTS RECORD_TEMP");
            //生成RECORD临时表
            if (allTables.contains("RECORD")) {
                Logger.info("old db update:generateTempTable RECORD_TEMP");
                database.execSQL("CREATE TEMPORARY TABLE RECORD_TEMP AS SELECT * FROM RECORD");
            }

        }

        private void dropOldTables(@NonNull SupportSQLiteDatabase database) {
            // IF EXISTS lets a database lacking any of these tables pass; dropping a table also
            // drops its indexes, so the CREATE INDEX statements in createNewTables do not clash
            // with old ones.
            Logger.info("old db update:DROP TABLE CATEGORY");
            database.execSQL("DROP TABLE IF EXISTS CATEGORY");
            Logger.info("old db update:DROP TABLE BALANCE_CHANGE_NOTE");
            database.execSQL("DROP TABLE IF EXISTS BALANCE_CHANGE_NOTE");
            Logger.info("old db update:DROP TABLE MONEY_TYPE");
            database.execSQL("DROP TABLE IF EXISTS MONEY_TYPE");
            Logger.info("old db update:DROP TABLE PAY_ACCOUNT");
            database.execSQL("DROP TABLE IF EXISTS PAY_ACCOUNT");
            Logger.info("old db update:DROP TABLE RECORD");
            database.execSQL("DROP TABLE IF EXISTS RECORD");
        }

        private void createNewTables(@NonNull SupportSQLiteDatabase database) {

            //创建新表
            Logger.info("old db update:CREATE TABLE CATEGORY");
            // Identifiers are double-quoted because FROM is an SQL keyword. Restored rows must
            // satisfy the NOT NULL columns here; an old row with NULL in one of them makes
            // restoreTable's INSERT throw and the migration fail.
            database.execSQL("CREATE TABLE \"CATEGORY\" " +
                    "(\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "\"CATEGORY_NAME\" TEXT NOT NULL ," +
                    "\"CATEGORY_ICON_RID\" TEXT NOT NULL ," +
                    "\"CATEGORY_COLOR\" INTEGER NOT NULL ," +
                    "\"IS_ACTIVATE\" INTEGER NOT NULL ," +
                    "\"SERIAL_NUMBER\" INTEGER NOT NULL ," +
                    "\"USER_OBJECT_ID\" TEXT," +//标识category属于哪个用户
                    "\"OBJECT_ID\" TEXT," +//标识category的ID
                    "\"SYNCED\" INTEGER," +//标识了是否已同步到云
                    "\"REMARK\" TEXT," +//备注
                    "\"FROM\" TEXT," +
                    "\"DEF_PAY_TYPE\" INTEGER," +
                    "\"DEF_PAY_ACCOUNT_ID\" INTEGER)");
            database.execSQL("CREATE INDEX IDX_CATEGORY_OBJECT_ID ON CATEGORY (\"OBJECT_ID\" ASC)");
            Logger.info("old db update:CREATE TABLE BALANCE_CHANGE_NOTE");
            // Unlike CATEGORY, MONEY_TYPE and RECORD, this table and PAY_ACCOUNT declare _id
            // without AUTOINCREMENT, so copied ids are kept as given and a new row without an id
            // gets one more than the current maximum.
            database.execSQL("CREATE TABLE \"BALANCE_CHANGE_NOTE\" " +
                    "(\"_id\" INTEGER PRIMARY KEY ," +
                    "\"PAY_ACCOUNT_ID\" INTEGER NOT NULL ," +
                    "\"DIFFERENCE\" REAL NOT NULL ," +
                    "\"BALANCE\" REAL NOT NULL ," +
                    "\"CREATE_AT\" INTEGER NOT NULL ," +
                    "\"CHANGE_AT\" INTEGER NOT NULL ," +
                    "\"RECORD_ID\" INTEGER," +
                    "\"OTHER_BALANCE_CHANGE_NOTE_ID\" INTEGER," +
                    "\"OTHER_PAY_ACCOUNT_ID\" INTEGER," +
                    "\"REMARK\" TEXT," +
                    "\"FROM\" TEXT)");
            //创建货币表
            Logger.info("old db update:CREATE TABLE MONEY_TYPE");
            database.execSQL("CREATE TABLE \"MONEY_TYPE\" " +
                    "(\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "\"NAME\" TEXT," +
                    "\"REMARK\" TEXT)");
            //创建账户表
            Logger.info("old db update:CREATE TABLE PAY_ACCOUNT");
            database.execSQL("CREATE TABLE \"PAY_ACCOUNT\" " +
                    "(\"_id\" INTEGER PRIMARY KEY ," +
                    "\"NAME\" TEXT," +
                    "\"COLOR\" INTEGER NOT NULL ," +
                    "\"TYPE\" INTEGER NOT NULL ," +
                    "\"ICON_PATH\" TEXT," +
                    "\"FROM\" TEXT," +
                    "\"REMARK\" TEXT," +
                    "\"SERIAL_NUMBER\" INTEGER," +
                    "\"MONEY_TYPE_ID\" INTEGER," +
                    "\"HIDDEN\" INTEGER," +
                    "\"INCLUSIVE\" INTEGER)");
            //创建收支记录表
            Logger.info("old db update:CREATE TABLE RECORD");
            database.execSQL("CREATE TABLE \"RECORD\" " +
                    "(\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "\"MONEY\" REAL NOT NULL ," +
                    "\"CREATE_DATE\" TEXT NOT NULL ," +
                    "\"CREATE_TIME\" TEXT NOT NULL ," +
                    "\"OUT_OR_IN\" INTEGER NOT NULL ," +
                    "\"CATEGORY_ID\" INTEGER NOT NULL ," +
                    "\"USER_OBJECT_ID\" TEXT," +//标识record属于哪个用户
                    "\"OBJECT_ID\" TEXT," +//标识record的ID
                    "\"CATEGORY_OBJECT_ID\" TEXT," +
                    "\"SYNCED\" INTEGER," +//标识了是否已同步到云
                    "\"PAY_ACCOUNT_ID\" INTEGER," +
                    "\"BALANCE_CHANGE_NOTE_ID\" INTEGER," +
                    "\"REMARK\" TEXT," +//备注
                    "\"FROM\" TEXT," +
                    "\"EXCEPT_BUDGET\" INTEGER)");//在计算预算的时候可以排除一些项目

            database.execSQL("CREATE INDEX IDX_RECORD_OBJECT_ID ON \"RECORD\" (\"OBJECT_ID\" ASC)");
        }

        /**
         * Which tables to restore is judged from sqlite_temp_master, so a table that had no temp
         * copy is left without restored rows in the new schema.
         */
        private void restoreTempTables(SupportSQLiteDatabase database) {
            List<String> allTables = new ArrayList<>();
            Cursor cursorTemp = database.query("SELECT name FROM sqlite_temp_master");
            while (cursorTemp.moveToNext()) {
                String tableName = cursorTemp.getString(0);
                allTables.add(tableName);
            }
            cursorTemp.close();

            if (allTables.contains("CATEGORY_TEMP")) {
                restoreTable(database, "CATEGORY");
            }
            if (allTables.contains("BALANCE_CHANGE_NOTE_TEMP")) {
                restoreTable(database, "BALANCE_CHANGE_NOTE");
            }
            if (allTables.contains("PAY_ACCOUNT_TEMP")) {
                restoreTable(database, "PAY_ACCOUNT");
            }
            if (allTables.contains("RECORD_TEMP")) {
                restoreTable(database, "RECORD");
            }
            if (allTables.contains("MONEY_TYPE_TEMP")) {
                restoreTable(database, "MONEY_TYPE");
            }

        }

        /**
         * Inserts only the shared columns, then drops the temp copy whether or not anything was
         * copied; an empty column list skips the INSERT. With `_id`,`NAME` on PAY_ACCOUNT it runs
         * INSERT INTO PAY_ACCOUNT (`_id`,`NAME`) SELECT `_id`,`NAME` FROM PAY_ACCOUNT_TEMP.
         */
        private void restoreTable(SupportSQLiteDatabase database, String tableName) {
            Logger.info("old db update:restoreTable " + tableName+" start");
            String temp_table_name = tableName + "_TEMP";
            String columns = getCommonColumns(database, tableName);
            if (columns.length() > 0) {
                Logger.info("old db update:restore "+tableName+" "+columns);
                database.execSQL("INSERT INTO " + tableName + " "
                        + "(" + columns + ")" + " "
                        + "SELECT " + columns
                        + " FROM " + temp_table_name);
            }

            Logger.info("old db update:DROP "+temp_table_name);
            database.execSQL("DROP TABLE " + temp_table_name);
            Logger.info("old db update:restoreTable " + tableName+" end");
        }

        /**
         * Copies the database file before the rebuild; any exception is caught and printed, so a
         * failed backup does not stop the upgrade. The source is always AccountBook.db in the
         * app's database directory, whatever name buildDatabase received.
         */
        private void backupDatabase(@NonNull SupportSQLiteDatabase database) {
            Logger.log("backupBeforeUpdate start");
            try {
                File dbFile =  App.getInstance().getDatabasePath("AccountBook.db");
                if (dbFile.isFile() && dbFile.exists()) {
                    String path = "";
                    // With write-storage permission the export directory is used; otherwise a
                    // folder named after the app under the public Downloads directory.
                    if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        path = DataTransfer.getExportDir();
                    } else {
                        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        path = downloads.getAbsolutePath() + File.separator + App.getInstance().getString(R.string.app_name) + File.separator;
                    }
                    // The version in the name comes from the database; for one reporting 9 the
                    // file is 数据库版本升级前备份_9.cdb.
                    String fileName = "数据库版本升级前备份_" + database.getVersion() + ".cdb";
                    File file = new File(path + fileName);
                    Logger.log("backupBeforeUpdate file:" + file.getAbsolutePath());
                    FileUtils.copyFile(dbFile,file);
                    //备份文件是一个标记版本号的SQLite文件，直接拷贝即可
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.log("backupBeforeUpdate end");
        }
    }


    // Other code can replace the shared instance here; getDatabase builds a new one only while
    // this holds null.
    public static final void setInstance(AccountBookDatabase database) {
        INSTANCE = database;
    }

    public static final AccountBookDatabase getInstance() {
        return INSTANCE;
    }
}
