/*
 * Backs up the whole database by copying the app's database file into the output directory under a
 * timestamped ".cdb" name. The export filters are ignored. It returns a success message with the
 * copied file's path, or the plain fail string when no database file is found.
 */
package com.velneria.accountbook.export.csv;

import android.content.Context;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.ExportInfo;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.FileUtils;
import com.velneria.meirisheng.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public final class DatabaseExporter extends BaseExporter {

    @Override
    public String export(Context context, ExportInfo config) throws IOException {
        // The checkpoint runs first so that changes still held in SQLite's write-ahead log are in
        // the main file before it is copied; otherwise the copy could lack recent records.
        AccountBookRepository.getInstance().walCheckpoint();

        File dbFile = App.getInstance().getDatabasePath("AccountBook.db");
        // isFile is already false for a missing path, so the check fails only when there is no
        // regular file.
        if (dbFile.isFile() && dbFile.exists()) {
            String path = getOutputDir();
            String fileName = DateUtil.formatDate(new Date(System.currentTimeMillis()), App.getInstance().getString(R.string.export_time_format)) + ".cdb";

            File exportDir = new File(path);
            // The name is joined by plain concatenation, so the output directory string must end
            // with a separator.
            File outFile = new File(path + fileName);
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            FileUtils.copyFile(dbFile, outFile);
            return App.getInstance().getString(R.string.successfully_exported_to_xx, outFile.getCanonicalPath());
        }

        // No database file means no copy is attempted, and only the generic fail text is returned.
        return App.getInstance().getString(R.string.fail);
    }


}
