/*
 * Drives the pay-account screens end to end under Robolectric: the manager's add button opens the
 * add screen, which a helper fills and saves, then the test checks what the repository stored and
 * what the manager, detail and edit screens show. It relies on BookScreenTest for a fresh book per
 * test and for building each screen from the intent its caller sent, so every startedScreen call
 * must come right after the click that started that screen. Balances are checked twice: as the
 * repository works them out from balance change notes, and as the screens print them with two
 * decimals.
 */
package com.velneria.accountbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.ui.activity.PayAccountManagerActivity;
import com.velneria.accountbook.ui.activity.add.AddPayAccountActivity;
import com.velneria.accountbook.ui.activity.detail.PayAccountDetailActivity;
import com.velneria.meirisheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** J6: pay accounts are added from the account manager, listed with their total, and edited. */
@RunWith(RobolectricTestRunner.class)
public class PayAccountJobTest extends BookScreenTest {

    /**
     * Returns the add screen so the caller can tell a save that was taken (the screen is
     * finishing) from one that was refused (it stays open). The type value is handed straight to
     * the spinner as its selected position.
     */
    private AddPayAccountActivity fillAccount(Activity from, String name, int type, String balance, boolean inclusive) {
        // Each call starts its own add screen; startedScreen takes the next started intent, so two
        // fills can't be run side by side.
        from.findViewById(R.id.fab_add).performClick();
        AddPayAccountActivity add = startedScreen(from, AddPayAccountActivity.class);
        ((EditText) add.findViewById(R.id.et_name)).setText(name);
        ((Spinner) add.findViewById(R.id.spinner_type)).setSelection(type);
        ((EditText) add.findViewById(R.id.et_balance)).setText(balance);
        ((CheckBox) add.findViewById(R.id.cb_inclusive)).setChecked(inclusive);
        add.findViewById(R.id.btn_save).performClick();
        return add;
    }

    @Test
    public void addListEditAccounts() {
        // an account not saved yet has no id, and is not the empty account
        assertFalse(new PayAccount().isEmptyPayAccount());
        // The manager is opened the way other screens open it, from the caller's activity.
        PayAccountManagerActivity.Companion.start(caller);
        PayAccountManagerActivity manager = startedScreen(caller, PayAccountManagerActivity.class);

        // Two accounts are saved: a wallet of 100 counted in the total, and a credit card of
        // -300.5 left out of it.
        assertTrue(fillAccount(manager, "钱包", PayAccount.TYPE_CASH, "100", true).isFinishing());
        assertTrue(fillAccount(manager, "信用卡", PayAccount.TYPE_CREDIT_CARD, "-300.5", false).isFinishing());
        // a nameless account is refused
        AddPayAccountActivity nameless = fillAccount(manager, " ", PayAccount.TYPE_CASH, "5", true);
        // The name is a single space, yet it is still refused, so the screen stays open and
        // nothing is stored.
        assertFalse(nameless.isFinishing());
        assertEquals("请输入账户名称", lastToast());

        List<PayAccount> accounts = repository.getPayAccountsFiltered(false, false);
        // Two accounts and not three show that the nameless one was never saved; the wallet, added
        // first, comes first.
        assertEquals(2, accounts.size());
        PayAccount wallet = accounts.get(0);
        assertEquals("钱包", wallet.getName());
        assertEquals(PayAccount.TYPE_CREDIT_CARD, (int) accounts.get(1).getType());
        // The credit card's balance is just its opening balance, since its creation note is the
        // only note on it.
        assertEquals(-300.5, repository.calculateBalanceOf(accounts.get(1).getId()), 0.001);
        // each opening balance is a creation note
        for (BalanceChangeNote note : repository.getAllBalanceChangeNotes()) {
            // Creation notes carry -1 as the other account, which keeps them apart from the
            // adjustment note found further down by its null.
            assertEquals(-1L, (long) note.getOtherPayAccountId());
            assertEquals("创建账户", note.getRemark());
        }
        // the list and its total of the included accounts; the home page's balance is the same sum
        idle();
        // The list can be read only after idle(), once the LiveData results have reached the
        // manager.
        RecyclerView list = manager.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Only the wallet is counted: 100 on its own, not 100 - 300.5 = -200.5, because the credit
        // card was saved with the box unchecked.
        assertEquals("100.00", ((TextView) manager.findViewById(R.id.tv_all_balance)).getText().toString());
        assertEquals(100, repository.sumAccountBalances(), 0.001);

        // the detail of the wallet, then its balance set to 80 through the edit screen
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping row 0 (the wallet) opens its detail screen.
        PayAccountDetailActivity detail = startedScreen(manager, PayAccountDetailActivity.class);
        assertEquals("100.00", ((TextView) detail.findViewById(R.id.tv_balance)).getText().toString());
        // The update menu item opens the add screen again, filled with the wallet's fields.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.update));
        AddPayAccountActivity edit = startedScreen(detail, AddPayAccountActivity.class);
        assertEquals("钱包", ((EditText) edit.findViewById(R.id.et_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_balance)).setText("80");
        edit.findViewById(R.id.btn_save).performClick();

        // Going from 100 to 80 adds a note of -20 and leaves the opening note as it was, so the
        // sum of the notes comes to 80.
        assertEquals(80, repository.calculateBalanceOf(wallet.getId()), 0.001);
        assertEquals("80.00", ((TextView) detail.findViewById(R.id.tv_balance)).getText().toString());
        RecyclerView changes = detail.findViewById(R.id.list);
        // The detail's list holds both notes on the wallet: the creation note and the adjustment.
        assertEquals(2, changes.getAdapter().getItemCount());
        BalanceChangeNote change = repository.getAllBalanceChangeNotes().stream()
                .filter(n -> n.getOtherPayAccountId() == null).findFirst().get();
        assertEquals(-20, change.getDifference(), 0.001);
        // A balance set by hand has no record behind it, so its note has no record id.
        assertNull(change.getRecordId());
    }
}
