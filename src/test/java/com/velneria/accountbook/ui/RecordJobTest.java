/*
 * Drives the add-record screen as the home page's button opens it, then the record detail screen,
 * and checks what ends up in the repository, in the wallet's balance and in AppPrefs. A record is
 * entered by tapping a category row and pressing the number keyboard: "done" saves and closes the
 * screen, while the save_and_add_another menu item saves and clears the amount for the next
 * record. A record made on an account gets a balance change note whose difference is minus the
 * amount spent, so every wallet figure checked here is 500 less the spending still stored.
 */
package com.velneria.accountbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity;
import com.velneria.accountbook.ui.activity.detail.RecordDetailsActivity;
import com.velneria.accountbook.ui.dialog.PayAccountPickerSheet;
import com.velneria.accountbook.ui.dialog.RemarkDialog;
import com.velneria.accountbook.ui.fragment.AddRecordFragment;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.meirisheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** J3 and J4: records added from the home page's button, then shown, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobTest extends BookScreenTest {

    /**
     * The add screen holds several fragments; the record page is the AddRecordFragment, and the
     * test fails if it has not been added.
     */
    private View recordPage(AddRecordAndTransferAccountActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AddRecordFragment) return fragment.requireView();
        }
        throw new AssertionError("no record page");
    }

    /**
     * After the tap, the main looper is run 300 ms ahead, so work the click posts with a delay up
     * to then is done before the next check.
     */
    private void tapRow(View page, int list, int row) {
        ((RecyclerView) page.findViewById(list)).findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private AddRecordAndTransferAccountActivity addScreen() {
        // as the home page's button: no record, the record page, a scale-up animation
        AddRecordAndTransferAccountActivity.Companion.startWithRecord(caller, (Long) null, 0, null);
        // The screen is built from the intent the start call sent, so it sees the same null record
        // as the real button.
        return startedScreen(caller, AddRecordAndTransferAccountActivity.class);
    }

    @Test
    public void addTwoRecords() {
        // With only the wallet in the book, the record page picks it as the account.
        long wallet = account("钱包", 500);
        AddRecordAndTransferAccountActivity add = addScreen();
        View page = recordPage(add);
        assertEquals("钱包", text(page, R.id.pay_account));

        // 12.5 on food, with a remark, then "save and add another"
        tapRow(page, R.id.category_list, 1);
        // The keys enter 1, 2, point, 5, which is 12.5; category row 1 is the one saved with
        // category id 2.
        press(page, "1", "2", "decimal", "5");
        // Tapping the remark opens a RemarkDialog; its done button puts the text back on the page
        // once the looper idles.
        page.findViewById(R.id.tv_remark).performClick();
        RemarkDialog remark = (RemarkDialog) ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.et_remark)).setText("午饭");
        remark.findViewById(R.id.btn_done).performClick();
        idle();
        assertEquals("午饭", text(page, R.id.tv_remark));
        // The menu item saves 12.5 and empties the amount field while keeping the screen open for
        // the next record.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.save_and_add_another));
        assertEquals("", text(page, R.id.money));

        // too large an amount is refused
        press(page, "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "done");
        // Eleven nines are refused with a toast: the screen stays open and nothing is stored,
        // which is why two records are counted later.
        assertEquals("金额太大了", lastToast());
        assertFalse(add.isFinishing());

        // 200 of salary (an income category), left out of the budget, on no account
        ((EditText) page.findViewById(R.id.money)).setText("");
        // Row 11 is an income category, saved as category id 12; choosing it switches the type
        // label to income.
        tapRow(page, R.id.category_list, 11);
        assertEquals("收入", text(page, R.id.out_or_in));
        press(page, "2", "0", "0", "opposite");
        // The account field opens a picker sheet, tagged with AddRecordFragment's simple name;
        // idle() lets it show before its rows are tapped.
        page.findViewById(R.id.pay_account).performClick();
        idle();
        PayAccountPickerSheet sheet = (PayAccountPickerSheet) add.getSupportFragmentManager()
                .findFragmentByTag(AddRecordFragment.class.getSimpleName());
        // Row 1 of the sheet is the no-account choice, which comes after the wallet at row 0.
        tapRow(sheet.requireView(), R.id.list, 1);
        assertEquals("无账户", text(page, R.id.pay_account));
        press(page, "done");
        assertTrue(add.isFinishing());

        // The order of the two records is not assumed; food is told apart by its amount of 12.5.
        List<Record> records = repository.getAllRecords();
        assertEquals(2, records.size());
        Record food = records.get(0).getMoney() == 12.5 ? records.get(0) : records.get(1);
        Record salary = food == records.get(0) ? records.get(1) : records.get(0);
        assertEquals(2L, (long) food.getCategoryId());
        // outOrIn 1 marks spending; the record is dated today and tied to the wallet.
        assertEquals(1, (int) food.getOutOrIn());
        assertEquals("午饭", food.getRemark());
        assertEquals(wallet, (long) food.getPayAccountId());
        assertEquals(DateUtil.getToday(), food.getCreateDate());
        assertEquals(200, salary.getMoney(), 0.001);
        // outOrIn 0 marks income; with no account picked, the pay account id stays null.
        assertEquals(0, (int) salary.getOutOrIn());
        assertNull(salary.getPayAccountId());
        assertFalse(salary.isIncludeBudget());
        // Only the food record moves the wallet, by 500 - 12.5 = 487.5; the salary has no account,
        // so it makes no note.
        assertEquals(-12.5, repository.findBalanceChangeNoteById(food.getBalanceChangeNoteId()).getDifference(), 0.001);
        assertEquals(487.5, repository.calculateBalanceOf(wallet), 0.001);
        // AppPrefs keeps the last save's choices: category 12, and -1 for no account.
        assertEquals(12L, AppPrefs.getLastCategoryId());
        assertEquals(-1L, AppPrefs.getLastPayAccountId());
        // the home page's summary: this period's budget income and spending, and the balance
        String from = DateUtil.getMonthStart(AppPrefs.getFirstDay());
        assertEquals(12.5, repository.sumMoneyFiltered(from, DateUtil.getToday(), 1, 2), 0.001);
        assertEquals(0, repository.sumMoneyFiltered(from, DateUtil.getToday(), 0, 2), 0.001);
        assertEquals(200, repository.sumMoneyFiltered(from, DateUtil.getToday(), 0, 1), 0.001);
        assertEquals(487.5, repository.sumAccountBalances(), 0.001);
    }

    @Test
    public void showEditAndDeleteRecords() {
        long wallet = account("钱包", 500);
        AddRecordAndTransferAccountActivity add = addScreen();
        View page = recordPage(add);
        // Row 2 is the transport category shown on the detail below.
        tapRow(page, R.id.category_list, 2);
        // 30 add 5 is held as a sum and saved as 35 when the menu item is chosen; the next record
        // is 8.
        press(page, "3", "0", "add", "5");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.save_and_add_another));
        press(page, "8", "done");
        List<Record> records = repository.getAllRecords();
        // The two records are again told apart by amount, 35 against 8.
        Record fare = records.get(0).getMoney() == 35 ? records.get(0) : records.get(1);
        Record other = fare == records.get(0) ? records.get(1) : records.get(0);

        // the detail, as a record row opens it
        RecordDetailsActivity.launcher.start(caller, fare.getId());
        RecordDetailsActivity detail = startedScreen(caller, RecordDetailsActivity.class);
        // The detail fills in from LiveData, so it is read only after idle().
        idle();
        assertEquals("35.00", text(detail, R.id.tv_money));
        assertEquals("交通出行", text(detail, R.id.tv_category));
        assertEquals("钱包", text(detail, R.id.tv_pay_account));
        assertEquals("支出", text(detail, R.id.tv_type));
        assertEquals("计入预算", text(detail, R.id.tv_include));
        assertEquals("无备注", text(detail, R.id.tv_remark));
        // The balance shown is 500 - 35 - 8 = 465.
        assertEquals(465, Double.parseDouble(text(detail, R.id.tv_balance)), 0.001);

        // edit opens the record page on it; the old amount is backed out of the balance
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.update));
        AddRecordAndTransferAccountActivity edit = startedScreen(detail, AddRecordAndTransferAccountActivity.class);
        View editPage = recordPage(edit);
        // The old amount is shown as a hint while the field stays empty, so the keys typed replace
        // it rather than add to it.
        assertEquals("35.00", ((EditText) editPage.findViewById(R.id.money)).getHint().toString());
        press(editPage, "2", "0", "done");
        assertEquals(20, repository.findRecordById(fare.getId()).getMoney(), 0.001);
        // The old 35 is backed out before the new 20 goes in: 500 - 20 - 8 = 472, not 500 - 35 -
        // 20 - 8.
        assertEquals(472, repository.calculateBalanceOf(wallet), 0.001);

        // delete asks first, then removes the record and its note
        RecordDetailsActivity.launcher.start(caller, other.getId());
        detail = startedScreen(caller, RecordDetailsActivity.class);
        // Delete first shows an AlertDialog; nothing is removed until its positive button is
        // pressed.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(repository.findRecordById(other.getId()));
        // The record's balance change note goes with it, so the 8 comes back to the wallet.
        assertNull(repository.findBalanceChangeNoteById(other.getBalanceChangeNoteId()));
        assertTrue(detail.isFinishing());
        // With the 8 gone, 500 - 20 = 480.
        assertEquals(480, repository.calculateBalanceOf(wallet), 0.001);
    }
}
