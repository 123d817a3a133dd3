/*
 * Drives the export and import sheet inside a Robolectric activity against a freshly built
 * database, clicking buttons on its ExportFragment and ImportFragment pages and reading each
 * outcome from the dialog the sheet shows. setUp resets the database singleton, takes the first
 * two stored categories as food and salary, grants storage write permission and shows the sheet.
 * Export tests recover the written file's path from the success dialog's message. Import tests
 * answer the file-picker request with a file URI through pick(). The work runs off the main
 * thread, so awaitAlert polls for a newer message-bearing AlertDialog, and each wait is given the
 * previous result dialog so a stale one is never returned twice.
 */
package com.velneria.accountbook.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookDatabase;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.data.TestRecords;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.fragment.ExportFragment;
import com.velneria.accountbook.ui.fragment.ImportFragment;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Export (J12) and import (J13) from the user centre's sheet, on a real database and files.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportAndImportSheetTest {
    private AccountBookRepository repository;
    private AppCompatActivity activity;
    private ExportAndImportSheet sheet;
    private Category food;
    private Category salary;

    @Before
    public void setUp() {
        // Dropping the singleton makes getInstance build a new database, so every test starts from
        // the default categories with no records; tearDown closes and clears it again.
        AccountBookDatabase.setInstance(null);
        repository = AccountBookRepository.getInstance();
        List<Category> categories = repository.getAllCategories();
        food = categories.get(0);
        salary = categories.get(1);
        // Granted on the application shadow before the activity and sheet are created, so the
        // permission is already held when the export runs.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        sheet = new ExportAndImportSheet();
        sheet.show(activity.getSupportFragmentManager(), ExportAndImportSheet.class.getSimpleName());
        // Idling 100 ms lets the show transaction and its posted work run, so the sheet's child
        // pages are attached before page() searches for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        AccountBookDatabase.getInstance().close();
        AccountBookDatabase.setInstance(null);
    }

    @Test
    public void exportWritesTheSavedRecordsAsCsvAndStatistics() throws Exception {
        // Two records: an expense of 12.5 on 2024-01-02 with a remark and an income of 3000 on
        // 2024-01-05 with none.
        saveTwoRecords();
        // the screens' thousands separator stays out of the file's amounts
        AppPrefs.setGroupingUsed(true);
        AlertDialog csvDone;
        // Grouping stays on only for the export and is switched back in finally, so a failed
        // assertion cannot leave it set for later tests.
        try {
            click(ExportFragment.class, R.id.btn_export);
            csvDone = awaitAlert(null);
        } finally {
            AppPrefs.setGroupingUsed(false);
        }
        List<String> lines = Files.readAllLines(exportedFile(csvDone).toPath(), Charset.forName("GBK"));
        assertEquals("日期,账户,分类,金额,备注", lines.get(1));
        assertEquals("2024-01-05,无账户," + salary.getCategoryName() + ",3000.00,", lines.get(2));
        assertEquals("2024-01-02,无账户," + food.getCategoryName() + ",-12.50,午饭", lines.get(3));
        assertEquals(4, lines.size());

        click(ExportFragment.class, R.id.btn_export_statistics);
        // csvDone is still the latest result dialog, so passing it makes the wait hold out for the
        // statistics export's own dialog.
        List<String> statistics = Files.readAllLines(exportedFile(awaitAlert(csvDone)).toPath(), Charset.forName("GBK"));
        assertEquals("收入总额:3000.00,,,,,", statistics.get(1));
        assertTrue(statistics.get(3), statistics.get(3).startsWith(salary.getCategoryName() + ",3000.00,100.00%,,"));
        assertTrue(statistics.contains("支出总额:12.50,,,,,"));
    }

    @Test
    public void theDatabaseExportImportsBackIntoAnEmptiedApp() throws Exception {
        saveTwoRecords();
        click(ExportFragment.class, R.id.btn_export_cdb);
        AlertDialog exported = awaitAlert(null);
        File cdb = exportedFile(exported);
        // Dismissed so it is no longer showing, and also passed as previous below, so the import's
        // result cannot be mistaken for it.
        exported.dismiss();
        repository.clearRecords();
        assertEquals(0, repository.getAllRecords().size());

        pick(R.id.btn_import, cdb);

        assertEquals(App.getInstance().getString(R.string.import_success), message(awaitAlert(exported)));
        // Sorted by id because the order the repository returns is not relied on; id 1 is the 12.5
        // expense and id 2 the 3000 income.
        List<Record> records = repository.getAllRecords().stream()
                .sorted(Comparator.comparing(Record::getId)).collect(Collectors.toList());
        assertEquals(2, records.size());
        // The money is stored as a positive 12.5; the direction lives in outOrIn rather than in
        // the sign.
        assertEquals(12.5, records.get(0).getMoney(), 0.001);
        assertEquals("午饭", records.get(0).getRemark());
        assertEquals(3000, records.get(1).getMoney(), 0.001);
    }

    @Test
    public void theTemplateFileWithItsTwoRowsImports() throws Exception {
        File template = new File(App.getInstance().getCacheDir(), "template.csv");
        // the document the user creates in the system's file picker
        shadowOf(App.getInstance().getContentResolver()).registerOutputStream(Uri.fromFile(template), new FileOutputStream(template));
        // The template button also opens a picker; answering it with the file's URI is where the
        // template gets written.
        pick(R.id.tv_get_template, template);
        AlertDialog created = awaitAlert(null);
        assertEquals(App.getInstance().getString(R.string.template_create_success), message(created));

        // Imports the file just written, so the template's own two rows must pass the import's
        // checks.
        pick(R.id.btn_import_template, template);

        assertEquals(App.getInstance().getString(R.string.import_success), message(awaitAlert(created)));
        List<String> rows = repository.getAllRecords().stream()
                .map(r -> r.getCreateDate() + " " + r.getOutOrIn() + " " + r.getMoney() + " "
                        + r.getPayAccount().getName() + " " + repository.getCategory(r.getCategoryId()).getCategoryName())
                .sorted().collect(Collectors.toList());
        // Each row reads date, outOrIn, money, account name and category name, sorted as strings;
        // the template holds one record with outOrIn 0 and one with outOrIn 1.
        assertEquals(List.of("2019-01-01 0 30.0 微信 吃喝饮食", "2019-01-01 1 30.0 支付宝 其他"), rows);
    }

    @Test
    public void aSpreadsheetsUtf8FileWithQuotedFieldsImports() throws Exception {
        File csv = new File(App.getInstance().getCacheDir(), "quoted.csv");
        // a byte-order mark, the header on the first line, every field quoted
        Files.write(csv.toPath(), ("\uFEFF\"日期\",\"账户\",\"分类\",\"金额\",\"备注\"\n"
                + "\"2019/1/1\",\"微信\",\"其他\",\"-30\",\"午饭\"\n").getBytes(StandardCharsets.UTF_8));

        pick(R.id.btn_import_template, csv);

        assertEquals(App.getInstance().getString(R.string.import_success), message(awaitAlert(null)));
        assertEquals("午饭", repository.getAllRecords().get(0).getRemark());
    }

    @Test
    public void aBadRowAfterAGoodOneStoresNothingAndLeavesTheBalance() throws Exception {
        File csv = new File(App.getInstance().getCacheDir(), "bad.csv");
        Files.write(csv.toPath(), "日期,账户,分类,金额,备注\n2019/1/1,钱包,其他,-30,\n昨天,钱包,其他,-5,\n".getBytes("GBK"));
        // Turned on only around the import and restored in finally, because the preference
        // outlives the test.
        AppPrefs.setShowTransferOnHome(true);
        try {
            pick(R.id.btn_import_template, csv);
            assertEquals(App.getInstance().getString(R.string.line_s_date_format_error, 3), message(awaitAlert(null)));
        } finally {
            AppPrefs.setShowTransferOnHome(false);
        }
        assertEquals(0, repository.getAllRecords().size());
        assertEquals(0, repository.calculateBalanceOf(repository.getPayAccountByName("钱包").getId()), 0.001);
    }

    @Test
    public void aFileOfAnotherTypeIsRefused() throws Exception {
        File notes = new File(App.getInstance().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "2019/1/1,现金,其他,-30,".getBytes());

        pick(R.id.btn_import, notes);

        assertEquals(App.getInstance().getString(R.string.not_a_cdb_file), message(awaitAlert(null)));
        assertEquals(0, repository.getAllRecords().size());
    }

    @Test
    public void filteringByCategoryWithNoneChosenIsRefused() {
        saveTwoRecords();
        click(ExportFragment.class, R.id.cb_specified_categories);
        click(ExportFragment.class, R.id.btn_export);

        assertEquals(App.getInstance().getString(R.string.specified_categories_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog));
    }

    /**
     * outOrIn 1 is the expense and 0 the income, which matches the signs the CSV export shows.
     */
    private void saveTwoRecords() {
        saveRecord(1L, 12.5, "2024-01-02", 1, food, "午饭");
        saveRecord(2L, 3000, "2024-01-05", 0, salary, null);
    }

    private void saveRecord(long id, double money, String day, int outOrIn, Category category, String remark) {
        Record record = TestRecords.record(id, money, day, outOrIn, category.getCategoryId());
        record.setRemark(remark);
        repository.saveRecord(record);
    }

    /**
     * Returns the first child fragment of the requested type; it throws AssertionError when the
     * sheet has no such page.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : sheet.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " is not in the sheet");
    }

    /**
     * Idling after the click runs main-thread handlers only; background work may still be pending,
     * which is why results are awaited separately.
     */
    private void click(Class<? extends Fragment> page, int id) {
        page(page).requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks an import page button and answers the file picker it opens with the file.
     */
    private void pick(int button, File file) {
        click(ImportFragment.class, button);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits (the work runs on Rx threads) for a result dialog newer than the given one.
     */
    private static AlertDialog awaitAlert(Dialog previous) throws InterruptedException {
        // Gives up after 20 s. Each round idles the main looper so results posted from worker
        // threads get delivered, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A non-empty message rules out the loading dialog; a different and still-showing
            // dialog rules out the previous result.
            if (dialog instanceof AlertDialog && dialog != previous && dialog.isShowing()
                    && !message((AlertDialog) dialog).isEmpty()) return (AlertDialog) dialog;
            if (System.currentTimeMillis() > end) fail("no result dialog");
            Thread.sleep(20);
        }
    }

    // The loading dialog is an AlertDialog too, without a message.
    private static String message(AlertDialog dialog) {
        // An AlertDialog built without a message has no message view, so this yields an empty
        // string rather than throwing.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Formatting the success string with an empty argument gives the text before the path.
     * Whatever follows that prefix in the message is the file path. For a format of "X%s" and a
     * message of "X/a/b.csv", the result is /a/b.csv.
     */
    private static File exportedFile(AlertDialog dialog) {
        String prefix = App.getInstance().getString(R.string.successfully_exported_to_xx, "");
        String text = message(dialog);
        assertTrue(text, text.startsWith(prefix));
        return new File(text.substring(prefix.length()));
    }
}
