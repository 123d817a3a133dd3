/*
 * Drives the transfer tab of the add screen and the balance change detail screen: two transfers
 * are saved, one is edited and then deleted, and the account balances are checked after each step.
 * A transfer is saved as two linked balance change notes, a negative one on the account it leaves
 * and a positive one on the account it reaches, and each note points to the other through
 * otherBalanceChangeNoteId. The two accounts' total never changes from 550 while transfers move
 * money between them, but deleting a transfer puts each side back.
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.ui.activity.PayAccountManagerActivity;
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity;
import com.velneria.accountbook.ui.activity.detail.BalanceChangeDetailActivity;
import com.velneria.accountbook.ui.dialog.PayAccountPickerSheet;
import com.velneria.accountbook.ui.fragment.TransferAccountFragment;
import com.velneria.meirisheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.List;

/** J5: transfers from the add screen's tab, then edited and deleted from their detail. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest extends BookScreenTest {

    /**
     * The transfer page is the TransferAccountFragment among the screen's fragments; the test
     * fails if it has not been added.
     */
    private View transferPage(AddRecordAndTransferAccountActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TransferAccountFragment) return fragment.requireView();
        }
        throw new AssertionError("no transfer page");
    }

    /** Taps an account field and picks a row of the account sheet. */
    private void pick(AddRecordAndTransferAccountActivity screen, View page, int field, int row) {
        // The account sheet is found by TransferAccountFragment's simple name, and idle() lets it
        // show before a row is tapped.
        page.findViewById(field).performClick();
        idle();
        PayAccountPickerSheet sheet = (PayAccountPickerSheet) screen.getSupportFragmentManager()
                .findFragmentByTag(TransferAccountFragment.class.getSimpleName());
        RecyclerView list = sheet.requireView().findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Runs the looper 300 ms ahead so work the row click posts with a delay is done before the
        // next check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void transferEditAndDelete() {
        // Two accounts with opening balances of 500 and 50; the transfer page sets the first as
        // out and the second as in.
        long wallet = account("钱包", 500);
        long bank = account("银行卡", 50);
        // the add screen as the home page's button opens it, then its transfer tab
        AddRecordAndTransferAccountActivity.Companion.startWithRecord(caller, (Long) null, 0, null);
        AddRecordAndTransferAccountActivity add = startedScreen(caller, AddRecordAndTransferAccountActivity.class);
        ((TabLayout) add.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 is the transfer page; idle() lets it load its accounts before they are read.
        assertEquals(1, ((ViewPager) add.findViewById(R.id.viewPager)).getCurrentItem());
        idle();
        View page = transferPage(add);
        assertEquals("钱包", text(page, R.id.tv_transfer_out));
        assertEquals("银行卡", text(page, R.id.tv_transfer_in));

        // 50+70, then "=" works it out; saved with "save and add another"
        press(page, "5", "0", "add", "7", "0", "opposite");
        assertEquals("120", text(page, R.id.et_transfer_money));
        ((EditText) page.findViewById(R.id.et_transfer_remark)).setText("还款");
        // The menu item saves the 120 from wallet to bank and empties the amount for the next
        // transfer.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.save_and_add_another));
        assertEquals("", text(page, R.id.et_transfer_money));

        // the same account on both sides is refused; then 30 back from the bank
        pick(add, page, R.id.tv_transfer_in, 0);
        press(page, "3", "0", "done");
        assertEquals("转出和转入不能是同一个账户", lastToast());
        assertFalse(add.isFinishing());
        // Row 1 sets the bank as the out side; the 30 kept from the refused try is saved with
        // "done".
        pick(add, page, R.id.tv_transfer_out, 1);
        press(page, "done");
        assertTrue(add.isFinishing());

        // wallet 500 - 120 + 30 = 410, bank 50 + 120 - 30 = 140; together still 550.
        assertEquals(410, repository.calculateBalanceOf(wallet), 0.001);
        assertEquals(140, repository.calculateBalanceOf(bank), 0.001);
        assertEquals(550, repository.sumAccountBalances(), 0.001);
        List<BalanceChangeNote> notes = repository.getAllBalanceChangeNotes();
        // Six notes: two creation notes and two for each of the two transfers.
        assertEquals(6, notes.size());
        // The out side of the first transfer is found by its -120 and then followed to its in
        // side; the link runs both ways.
        BalanceChangeNote out = notes.stream().filter(n -> n.getDifference() == -120).findFirst().get();
        BalanceChangeNote in = repository.findBalanceChangeNoteById(out.getOtherBalanceChangeNoteId());
        assertEquals(120, in.getDifference(), 0.001);
        assertEquals(out.getId(), in.getOtherBalanceChangeNoteId());
        // The remark typed on the page is stored on the in side as well.
        assertEquals("还款", in.getRemark());

        // a remark added to a transfer without one shows on its open detail
        BalanceChangeNote back = notes.stream().filter(n -> n.getDifference() == -30).findFirst().get();
        BalanceChangeDetailActivity.Companion.openDetail(caller, back.getId());
        BalanceChangeDetailActivity backDetail = startedScreen(caller, BalanceChangeDetailActivity.class);
        // With no remark, the remark view is hidden.
        assertEquals(View.GONE, backDetail.findViewById(R.id.tv_remark).getVisibility());
        back.setRemark("补记");
        // The note is saved straight through the repository; the open detail observes it, so after
        // idle() the remark and its title show.
        repository.saveBalanceChangeNote(back);
        idle();
        assertEquals(View.VISIBLE, backDetail.findViewById(R.id.tv_remark).getVisibility());
        assertEquals(View.VISIBLE, backDetail.findViewById(R.id.tv_remark_title).getVisibility());

        // the detail shows the out side; editing it changes both sides to 100
        BalanceChangeDetailActivity.Companion.openDetail(caller, out.getId());
        BalanceChangeDetailActivity detail = startedScreen(caller, BalanceChangeDetailActivity.class);
        // The detail of the out side shows the minus sign and names the account the money went to.
        assertEquals("-120.00", text(detail, R.id.tv_diff));
        assertEquals("转出到 银行卡", text(detail, R.id.tv_chenge_type));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.update));
        AddRecordAndTransferAccountActivity edit = startedScreen(detail, AddRecordAndTransferAccountActivity.class);
        View editPage = transferPage(edit);
        // The edit page is filled with the transfer's amount, shown with two decimals.
        assertEquals("120.00", text(editPage, R.id.et_transfer_money));
        ((EditText) editPage.findViewById(R.id.et_transfer_money)).setText("100");
        // Saving changes both sides at once: -100 out and +100 in, so the wallet is 500 - 100 + 30
        // = 430.
        editPage.findViewById(R.id.btn_save).performClick();
        assertEquals(-100, repository.findBalanceChangeNoteById(out.getId()).getDifference(), 0.001);
        assertEquals(100, repository.findBalanceChangeNoteById(in.getId()).getDifference(), 0.001);
        assertEquals(430, repository.calculateBalanceOf(wallet), 0.001);

        // deleting from the detail removes both sides; the account list shows the new balances
        PayAccountManagerActivity.Companion.start(caller);
        // The account manager is opened before the delete, so its list, once idle, must follow the
        // change.
        PayAccountManagerActivity manager = startedScreen(caller, PayAccountManagerActivity.class);
        idle();
        // Deleting from the in side's detail removes the out side too.
        BalanceChangeDetailActivity.Companion.openDetail(caller, in.getId());
        detail = startedScreen(caller, BalanceChangeDetailActivity.class);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(repository.findBalanceChangeNoteById(out.getId()));
        assertNull(repository.findBalanceChangeNoteById(in.getId()));
        // With the transfer gone, only the 30 back remains: wallet 500 + 30 = 530, bank 50 - 30 =
        // 20.
        assertEquals(530, repository.calculateBalanceOf(wallet), 0.001);
        assertEquals(20, repository.calculateBalanceOf(bank), 0.001);
        idle();
        RecyclerView accounts = manager.findViewById(R.id.list);
        // Row 0 of the manager is the wallet, now showing 530.00.
        assertEquals("530.00", text(accounts.findViewHolderForAdapterPosition(0).itemView, R.id.tv_balance));
    }
}
