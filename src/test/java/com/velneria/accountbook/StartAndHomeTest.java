/*
 * Checks the app's start and home page from the launcher intent. This covers the routing through
 * FlashActivity, the drawer and back key, the launcher lock, and the home sums and paged list. It
 * also covers the user-centre counts, picking and cropping the header image, and deleting all
 * records. Data is saved through repository and record before the start, so the home screen loads
 * it on creation. Clicks are followed by idle() so posted work runs. Asynchronous loads are
 * awaited with waitFor, and each dialog step reads the dialog that the previous click opened.
 */
package com.velneria.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.ui.activity.CategoryManagerActivity;
import com.velneria.accountbook.ui.activity.FlashActivity;
import com.velneria.accountbook.ui.activity.HistoryActivity;
import com.velneria.accountbook.ui.activity.PayAccountManagerActivity;
import com.velneria.accountbook.ui.activity.SearchActivity;
import com.velneria.accountbook.ui.activity.SecurityLockActivity;
import com.velneria.accountbook.ui.activity.StatementActivity;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity;
import com.velneria.accountbook.ui.activity.setting.SettingActivity;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.meirisheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

/**
 * J1 start and navigate, J2 the home page, J18 the user centre's counts: from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest extends AppStartTestBase {

    /**
     * throughFlash gives the intent FlashActivity hands on. Resolving it with the package manager
     * yields the activity it would open, compared by class name.
     */
    private void assertRoutes(Intent intent, Class<?> screen) {
        assertEquals(screen.getName(), throughFlash(intent).resolveActivity(app.getPackageManager()).getClassName());
    }

    @Test
    public void flashRoutesByShortcutActionTypeAndLink() throws Exception {
        updateServer(71, false);
        startFromLauncher();
        // The companion builds intents from the shortcut action strings. The static createIntent,
        // which takes no action, routes to the add screen.
        FlashActivity.Companion flash = FlashActivity.companion;
        assertRoutes(flash.createIntent(app, "com.velneria.accountbook.action.ADD_ONE"), AddRecordAndTransferAccountActivity.class);
        assertRoutes(flash.createIntent(app, "com.velneria.accountbook.action.HISTORY"), HistoryActivity.class);
        assertRoutes(flash.createIntent(app, "com.velneria.accountbook.action.STATISTICS"), StatementActivity.class);
        assertRoutes(FlashActivity.createIntent(app), AddRecordAndTransferAccountActivity.class);
        // The "type" extra picks the target: 4 opens the history screen and 9 lands on
        // MainActivity.
        assertRoutes(new Intent(app, FlashActivity.class).putExtra("type", 4), HistoryActivity.class);
        assertRoutes(new Intent(app, FlashActivity.class).putExtra("type", 9), MainActivity.class);
        // For this link the intent handed on still resolves to FlashActivity itself.
        assertRoutes(new Intent(Intent.ACTION_VIEW, Uri.parse("chunjizhang://statistics")).setClass(app, FlashActivity.class), FlashActivity.class);
    }

    @Test
    public void drawerOpensEachScreenAndBackKeyReturnsHome() throws Exception {
        updateServer(71, false);
        MainActivity main = startFromLauncher();
        NavigationView nav = main.findViewById(R.id.nav_view);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ViewPager pager = main.findViewById(R.id.viewPager);
        // items and screens are parallel arrays, so index i of one pairs with index i of the
        // other. A new menu entry needs an entry in both, at the same index.
        int[] items = {R.id.nav_category, R.id.nav_pay_account, R.id.nav_history, R.id.nav_statement,
                R.id.nav_search, R.id.nav_setting, R.id.nav_feedback};
        Class<?>[] screens = {CategoryManagerActivity.class, PayAccountManagerActivity.class, HistoryActivity.class,
                StatementActivity.class, SearchActivity.class, SettingActivity.class, WebViewActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only when the item was handled. Each item must
            // queue exactly one activity, which is read off at once so the next item starts from
            // an empty queue.
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // The donate item opens a dialog rather than an activity. It is dismissed here before the
        // back-key checks.
        nav.getMenu().performIdentifierAction(R.id.nav_donate, 0);
        android.app.Dialog donate = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.donate_message),
                ((TextView) donate.findViewById(android.R.id.message)).getText().toString());
        donate.dismiss();
        // The user-centre item only switches the pager to page 1; it starts no activity.
        nav.getMenu().performIdentifierAction(R.id.nav_user_centre, 0);
        assertEquals(1, pager.getCurrentItem());

        // Back closes an open drawer first (its slide is not animated here: it is ended by hand).
        drawer.openDrawer(Gravity.START, false);
        // Back with the drawer open only closes it, so the page stays at 1.
        main.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        drawer.closeDrawer(Gravity.START, false);
        // With the drawer shut, back moves from page 1 to the home page 0.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // On page 0 the first back only shows a toast. Only the second back finishes the activity.
        main.onBackPressed();
        assertEquals(app.getString(R.string.push_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLauncherPasswordLocksTheStart() throws Exception {
        updateServer(71, false);
        AppPrefs.setLauncherPassword("0125");
        try {
            startFromLauncher();
            assertEquals(SecurityLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            AppPrefs.setLauncherPassword(null); // AppPrefs keeps the first test's preferences for the whole run
        }
    }

    @Test
    public void homeAndUserCentreShowWhatWasSaved() throws Exception {
        updateServer(71, false);
        String today = DateUtil.getToday();
        // One income of 500 and 45 expenses of 2, all today. This gives an income sum of 500.00
        // and an expense sum of 45 × 2 = 90.00. With a 1000 budget, 1000 − 90 = 910.00 is left,
        // shown under the surplus label.
        record(500, today, 0);
        for (int i = 0; i < 45; i++) {
            record(2, today, 1);
        }
        // The budget key is the first seven characters of the month start, a year-month string, so
        // it depends on the first-day preference.
        repository.saveBudget(DateUtil.getMonthStart(AppPrefs.getFirstDay()).substring(0, 7), 1000, false);

        MainActivity main = startFromLauncher();
        assertEquals("500.00", ((TextView) main.findViewById(R.id.text_in_sum)).getText().toString());
        assertEquals("90.00", ((TextView) main.findViewById(R.id.text_out_sum)).getText().toString());
        assertEquals(app.getString(R.string.surplus_budget), ((TextView) main.findViewById(R.id.budget_balance)).getText().toString());
        assertEquals("910.00", ((TextView) main.findViewById(R.id.budget_balance_num)).getText().toString());

        // The first page: the day's header and 40 records; scrolling to its end loads the other 6.
        RecyclerView list = main.findViewById(R.id.list);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals(41, ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) adapter).getData().size());
        list.scrollToPosition(adapter.getItemCount() - 1);
        // Scrolling to the last item triggers the next page load, which is asynchronous, hence
        // waitFor.
        waitFor(() -> ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) adapter).getData().size() == 47);

        // a record saved while another screen is on top shows when home is back
        mainScreen.pause().stop();
        // While home is stopped, a 100 income is saved. After resume the income sum reads 500 +
        // 100 = 600.00. The list grows from 47 to 48: one record under today's existing header.
        record(100, today, 0);
        mainScreen.start().resume();
        waitFor(() -> "600.00".equals(((TextView) main.findViewById(R.id.text_in_sum)).getText().toString())
                && ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) adapter).getData().size() == 48);

        // J18: the user centre counts records, categories and accounts.
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_user_centre, 0);
        // 47 is the record count 1 + 45 + 1. The category count must equal the repository's own
        // count, and 0 accounts were saved.
        TextView records = main.findViewById(R.id.tv_record_sum);
        TextView categories = main.findViewById(R.id.tv_category_sum);
        TextView accounts = main.findViewById(R.id.tv_pay_account_sum);
        waitFor(() -> "47".equals(records.getText().toString())
                && String.valueOf(repository.countCategories()).equals(categories.getText().toString())
                && "0".equals(accounts.getText().toString()));
    }

    /** J2: the header image picked, then cropped by an app that returns no result intent. */
    @Test
    public void headerImagePickedAndCropped() throws Exception {
        updateServer(71, false);
        MainActivity main = startFromLauncher();
        // A long press on the header opens a list dialog. Its first item starts a pick activity,
        // whose result is handed back below.
        main.findViewById(R.id.header).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Uri picked = Uri.parse("content://org.example.gallery/images/42");
        // The content resolver needs a stream for the picked Uri; two bytes are enough for the app
        // to copy.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2}));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The saved value points into the app's own file provider, not at the picked gallery Uri.
        String saved = AppPrefs.getHomeHeaderBg();
        assertTrue(saved, saved.startsWith("content://com.velneria.accountbook.fileprovider/"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button on the next dialog starts a crop activity for the saved image.
        idle();
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop returns RESULT_OK with no data intent, and the saved background must stay as it
        // was.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(saved, AppPrefs.getHomeHeaderBg());
    }

    /**
     * The note ties a balance change to an account and, when recordId is not null, to a record.
     * Other account -1 marks it as no transfer, and its time is now.
     */
    private BalanceChangeNote note(long account, double difference, Long recordId) {
        BalanceChangeNote note = new BalanceChangeNote();
        note.setPayAccountId(account);
        note.setDifference(difference);
        note.setRecordId(recordId);
        note.setOtherPayAccountId(-1L);
        note.setChangeAt(System.currentTimeMillis());
        return note;
    }

    /** The user centre's delete-all: two more confirmations; balances kept, or reset to the accounts' own notes. */
    @Test
    public void deleteAllRecordsKeepsOrResetsTheBalances() throws Exception {
        updateServer(71, false);
        // Account 1 starts at 0. One note adds 500 with no record; another takes 20 for a 20
        // expense record, so its balance is 480.
        repository.savePayAccount(new PayAccount(1L, "wallet", 0, PayAccount.TYPE_CASH, null, null, 1));
        repository.saveBalanceChangeNote(note(1, 500, null));
        repository.saveBalanceChangeNote(note(1, -20, record(20, DateUtil.getToday(), 1).getId()));
        MainActivity main = startFromLauncher();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_user_centre, 0);
        idle();
        // Two rounds of delete-all. The positive choice keeps the balances, leaving 480. The
        // neutral choice in the second round resets to the notes without a record, leaving 500
        // once the −20 note goes.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            main.findViewById(R.id.btn_delete_all).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Two more confirmations follow the first choice. Each is preceded by idle() so that
            // the next dialog is the latest one.
            for (int i = 0; i < 2; i++) {
                idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle();
            assertEquals(app.getString(R.string.delete_all_success_tip), ShadowToast.getTextOfLatestToast());
            assertEquals(0, repository.getAllRecords().size());
            TextView records = main.findViewById(R.id.tv_record_sum);
            waitFor(() -> "0".equals(records.getText().toString()));
            // Each round expects its toast, no records left, and a record count of 0 shown in the
            // user centre.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? 480 : 500, repository.calculateBalanceOf(1), 0.001);
        }
    }
}
