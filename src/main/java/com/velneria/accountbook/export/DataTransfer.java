/*
 * Entry points for moving account data in and out of the app. Each public static method pairs a
 * context with one import or export action and passes it to importWith or exportWith. Those
 * methods run the action once on an RxJava background thread and hand the returned message string
 * to an observer on the main thread. The context is held only through a WeakReference, so a
 * pending job does not keep a closed screen alive. The single instance has no fields, so the calls
 * share no state and need no set-up order.
 */
package com.velneria.accountbook.export;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.velneria.accountbook.App;
import com.velneria.accountbook.model.ExportInfo;
import com.velneria.accountbook.export.csv.CsvExporter;
import com.velneria.accountbook.export.csv.StatisticsCsvExporter;
import com.velneria.accountbook.export.csv.DatabaseExporter;
import com.velneria.accountbook.importer.db.CdbImporter;
import com.velneria.accountbook.importer.db.CsvTemplateImport;
import com.velneria.meirisheng.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 数据导入导出工具类
 */
public final class DataTransfer {
    /**
     * The only instance; the constructor is private, and the static methods route their work
     * through it.
     */
    public static final DataTransfer instance = new DataTransfer();

    private DataTransfer() {
    }

    /**
     * Joins the external storage root, the app name and a trailing separator, giving for example
     * "<storage root>/<app name>/", so that a file name can be appended directly.
     */
    public static final String getExportDir() {
        return (Environment.getExternalStorageDirectory().toString()
                + File.separator + App.getInstance().getString(R.string.app_name) + File.separator);
    }

    /**
     * A database export reads no filters, so an empty ExportInfo is passed.
     */
    public static final void exportDatabase(Context context) {
        instance.exportWith(context, new ExportInfo(), new DatabaseExporter());
    }

    public static final void importFile(Context context, Uri uri) {
        instance.importWith(context, uri, new CdbImporter());
    }

    private void importWith(Context context, Uri uri, ImportAction importAction) {
        // With a null action nothing is subscribed, so no loading observer starts and no message
        // is shown.
        if (importAction == null) return;
        // One weak reference is shared by the mapper and both observer arguments, so all of them
        // see the screen disappear at the same moment.
        WeakReference<Context> reference = new WeakReference<>(context);
        // just emits the single uri, the mapper runs on a computation thread, and the result
        // switches to the main thread because the observer builds dialogs.
        Observable.just(uri)
                .subscribeOn(Schedulers.computation())
                .map(new ImportMapper(reference, importAction))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ImportObserver(reference, reference, true, R.string.importing));

    }

    public static final void exportCsv(Context context, ExportInfo config) {
        instance.exportWith(context, config, new CsvExporter());
    }

    /**
     * Unlike importWith this does not check the action for null.
     */
    private void exportWith(Context context, ExportInfo config, ExportAction exportAction) {
        WeakReference<Context> reference = new WeakReference<>(context);
        // The io scheduler is used because every export writes files.
        Observable.just(config)
                .subscribeOn(Schedulers.io())
                .map(new ExportMapper(reference, exportAction))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ExportObserver(reference, reference, true, R.string.exporting));

    }

    public static final void importTemplateFile(Context context, Uri uri) {
        instance.importWith(context, uri, new CsvTemplateImport());
    }

    public static final void exportStatistics(Context context, ExportInfo config) {
        instance.exportWith(context, config, new StatisticsCsvExporter());
    }


}
