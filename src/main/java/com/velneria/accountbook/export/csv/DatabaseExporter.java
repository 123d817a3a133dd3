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

/**
 * Copies the live database file into the output directory as a timestamped ".cdb" file.
 */
public final class DatabaseExporter extends BaseExporter {

    @Override
    public String export(Context context, ExportInfo config) throws IOException {
        // Checkpoints the write-ahead log first so the copied main file includes recent writes;
        // otherwise they would be missing from the copy.
        AccountBookRepository.getInstance().walCheckpoint();

        String result;
        File dbFile = App.getInstance().getDatabasePath("AccountBook.db");
        // If the database file is absent, the plain fail text is returned and nothing is written.
        if (dbFile.isFile() && dbFile.exists()) {
            String path = getOutputDir();
            // The name comes from the localized time format, so two exports with the same
            // formatted time go to the same file.
            String str = DateUtil.formatDate(new Date(System.currentTimeMillis()), App.getInstance().getString(R.string.export_time_format)) + ".cdb";

            File exportdir1 = new File(path);
            File outfile = new File(path + str);
            if (!exportdir1.exists()) {
                exportdir1.mkdirs();
            }

            FileUtils.copyFile(dbFile, outfile);
            result = App.getInstance().getString(R.string.successfully_exported_to_xx, outfile.getCanonicalPath());
            return result;
        }

        result = App.getInstance().getString(R.string.fail);
        return result;
    }


}
