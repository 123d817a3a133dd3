/*
 * Writes an SQLite book file at an old version, with plain SQL at the path the app's database
 * uses. Opening it through AccountBookRepository then runs the migrations. The tests check that
 * rows survive, the version becomes 14, a backup is written first, and default categories and
 * budget dates are filled in. Each old file must be written before the first getInstance call,
 * since that call opens and upgrades it. tearDown closes and clears the instance, so the next test
 * opens its own file.
 */
package com.velneria.accountbook.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.velneria.accountbook.App;
import com.velneria.accountbook.model.DatabaseEntity.BudgetHistory;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * An old book file is upgraded to 14 on opening, keeping its rows (Room's schema check runs after
 * the migrations, so opening at all shows the rebuilt tables match the entities).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    private File dbFile;

    @Before
    public void setUp() {
        AccountBookDatabase.setInstance(null);
        // The name must match the file AccountBookDatabase opens; otherwise the repository would
        // create a new book and ignore this one.
        dbFile = App.getInstance().getDatabasePath("AccountBook.db");
        // openOrCreateDatabase does not create missing parent directories.
        dbFile.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        AccountBookDatabase.getInstance().close();
        AccountBookDatabase.setInstance(null);
    }

    /** An old file: the columns every old version had, at the given version. */
    private void writeOldBook(int version, String... rows) {
        // Opened with the platform API, outside Room, so only the base columns exist. setVersion
        // stores SQLite's user_version, from which the migrations start.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE CATEGORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, CATEGORY_NAME TEXT NOT NULL, "
                + "CATEGORY_ICON_RID TEXT NOT NULL, CATEGORY_COLOR INTEGER NOT NULL, IS_ACTIVATE INTEGER NOT NULL, "
                + "SERIAL_NUMBER INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE PAY_ACCOUNT (_id INTEGER PRIMARY KEY, NAME TEXT, COLOR INTEGER NOT NULL, TYPE INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE RECORD (_id INTEGER PRIMARY KEY AUTOINCREMENT, MONEY REAL NOT NULL, CREATE_DATE TEXT NOT NULL, "
                + "CREATE_TIME TEXT NOT NULL, OUT_OR_IN INTEGER NOT NULL, CATEGORY_ID INTEGER NOT NULL, REMARK TEXT)");
        for (String row : rows) {
            db.execSQL(row);
        }
        db.setVersion(version);
        db.close();
    }

    @Test
    public void oldBookIsUpgradedWithItsRowsAndBackedUpFirst() {
        // Version 5 with one category, one account, a 12.5 expense and a 100 income.
        writeOldBook(5,
                "INSERT INTO CATEGORY VALUES (40, '书', 'file:///android_asset/0.png', -1, 1, 3)",
                "INSERT INTO PAY_ACCOUNT VALUES (7, '钱包', -1, 0)",
                "INSERT INTO RECORD VALUES (1, 12.5, '2020-05-01', '08:00:00', 1, 40, '午饭')",
                "INSERT INTO RECORD VALUES (2, 100, '2020-05-02', '09:00:00', 0, 40, NULL)");

        AccountBookRepository repository = AccountBookRepository.getInstance();

        List<Record> records = repository.getAllRecords();
        assertEquals(2, records.size());
        assertEquals("午饭", repository.findRecordById(1).getRemark());
        assertEquals("书", repository.getCategory(40L).getCategoryName());
        assertEquals("钱包", repository.getPayAccount(7L).getName());
        // Only the 12.5 expense of May 2020 is summed; the 100 is income.
        assertEquals(12.5, repository.sumMoneyFiltered("2020-05-01", "2020-05-31", 1, 1), 0.001);
        assertEquals(14, AccountBookDatabase.getInstance().getOpenHelper().getReadableDatabase().getVersion());
        // The backup, whose name ends with the old version 5, must exist in public Downloads after
        // the upgrade.
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "记账本/数据库版本升级前备份_5.cdb");
        assertTrue(backup.isFile());
    }

    @Test
    public void bookFromVersion1GetsTheDefaultCategories() {
        // A version 1 file holding one category ends with 16 after the upgrade, among them id 12
        // with default pay type 0.
        writeOldBook(1, "INSERT INTO CATEGORY VALUES (40, '书', 'file:///android_asset/0.png', -1, 1, 3)");

        List<Category> categories = AccountBookRepository.getInstance().getAllCategories();

        assertEquals(16, categories.size());
        Category salary = AccountBookRepository.getInstance().getCategory(12L);
        assertEquals("工资薪水", salary.getCategoryName());
        assertEquals(Integer.valueOf(0), salary.getDefPayType());
    }

    @Test
    public void budgetsFromVersion13GetTheirDays() {
        // a book made at 14, its budget table taken back to 13
        AccountBookRepository.getInstance().getAllCategories();
        // Closing and clearing the instance lets the file be changed below and then reopened, so
        // the migration from 13 runs.
        AccountBookDatabase.getInstance().close();
        AccountBookDatabase.setInstance(null);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("DROP TABLE BUDGET_HISTORY");
        // At version 13 the table has only a month and a budget. The migration derives the dates:
        // '2021-02' becomes 2021-02-01 to 2021-02-28, since February 2021 has 28 days.
        db.execSQL("CREATE TABLE BUDGET_HISTORY (MONTH TEXT NOT NULL, BUDGET REAL NOT NULL, PRIMARY KEY(MONTH))");
        db.execSQL("INSERT INTO BUDGET_HISTORY VALUES ('2021-02', 800)");
        db.setVersion(13);
        db.close();

        List<BudgetHistory> histories = AccountBookRepository.getInstance().getAllBudgetHistories();

        assertEquals(1, histories.size());
        assertEquals(800, histories.get(0).getBudget(), 0.001);
        assertEquals("2021-02-01", histories.get(0).getDateFrom());
        assertEquals("2021-02-28", histories.get(0).getDateTo());
    }

    @Test
    public void newBookIsCreatedAt14WithTheDefaultCategories() {
        // No file was written first, so the book is created fresh at 14.
        AccountBookRepository repository = AccountBookRepository.getInstance();

        assertEquals(16, repository.getAllCategories().size());
        assertNotNull(repository.findCategoryByNameLike("旅行"));
        // try-with-resources closes the cursor before tearDown closes the database.
        try (Cursor cursor = repository.rawQuery("SELECT COUNT(*) FROM BUDGET_HISTORY", null)) {
            cursor.moveToFirst();
            assertEquals(0, cursor.getInt(0));
        }
    }
}
