/*
 * Merges another account-book database file into the current one. importFile in the base class
 * accepts only names ending in "db", since isImportable always agrees. doImport copies the picked
 * content into a temporary file and opens it as a second repository. It then pushes that file's
 * records, categories, accounts, balance-change notes and budget histories into the current
 * repository, and always deletes the temporary database and its -journal file afterwards.
 */
package com.velneria.accountbook.importer.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.util.FileUtils;
import com.velneria.accountbook.util.UriPathResolver;
import com.velneria.meirisheng.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 导入其他账本数据库文件
 */
public class CdbImporter extends BaseImporter {

    public CdbImporter() {
        super("db");
    }

    @Override
    protected String getWrongFormatMessage(Context context) {
        return context.getString(R.string.not_a_cdb_file);
    }

    @Override
    protected String getInvalidFileMessage(Context context) {
        return context.getString(R.string.not_a_cdb_file);
    }

    @Override
    protected String doImport(Context context, Uri uri) throws IOException {
        String fileName = "";
        InputStream inputStream = null;
        String resultMsg;

        if (uri == null) {
            return context.getString(R.string.no_permission);
        }

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // Keeps only the last path segment of the display name, so the temporary file is
            // always created directly in the temp directory.
            fileName =
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }
            cursor.close();
            inputStream = context.getContentResolver().openInputStream(uri);
        } else {
            // RAW\FILE类型处理
            File tempFile = new File(UriPathResolver.getPath(context, uri));
            // Without read access the import stops here with a permission message and nothing is
            // copied.
            if (!tempFile.canRead()) {
                return context.getString(R.string.no_permission);
            } else {
                inputStream = new FileInputStream(tempFile);
                fileName = tempFile.getName();
            }
        }
        // 从其他源复制到可读取的目录
        File tempDb = new File(App.getInstance().getExternalFilesDir("temp"), fileName + "_temp.db");
        try {
            FileUtils.copyStreamToFile(inputStream, tempDb);
            // The copied file is opened as a separate repository so that its tables can be read
            // while the current book is being written.
            AccountBookRepository importedBook = AccountBookRepository.obtainInstanceFor(tempDb.getAbsolutePath());
            AccountBookRepository.getInstance().updateRecords(importedBook.getAllRecords());
            AccountBookRepository.getInstance().insertCategories(importedBook.getAllCategories());
            AccountBookRepository.getInstance().updatePayAccounts(importedBook.getPayAccountsFiltered(false, false));
            AccountBookRepository.getInstance().saveBalanceChangeNotes(importedBook.getAllBalanceChangeNotes());
            AccountBookRepository.getInstance().saveBudgetHistories(importedBook.getAllBudgetHistories());
            resultMsg = context.getString(R.string.import_success);
        } catch (SQLiteException e) {
            resultMsg = context.getString(R.string.cdb_version_too_height);
        } finally {
            // The deletes run on success and on failure. The -journal file is the side file SQLite
            // keeps next to a database.
            tempDb.delete();
            new File(tempDb.getAbsolutePath() + "-journal").delete();
        }
        return resultMsg;
    }

    @Override
    public boolean isImportable(Context context, Uri uri) {
        return true;
    }
}
