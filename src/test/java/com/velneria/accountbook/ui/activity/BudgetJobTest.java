/*
 * Drives the budget history screen the user centre opens, with the SyncTasksRule rule in place of
 * BookScreenTest's setup. Each test starts with two spending records of 120 and 80 dated the start
 * of the current budget month, so the month's spending is 200. Budgets are set through the dialog
 * the menu item or a month row opens, then checked in the repository, the list row and the chart;
 * a second test walks the two-step tour, which is kept off in the first so it can't cover the
 * screen.
 */
package com.velneria.accountbook.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.textfield.TextInputLayout;
import com.velneria.accountbook.adapter.BudgetHistoryAdapter;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.data.TestRecords;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * J8: budgets, from the user centre's budget row.
 */
@RunWith(RobolectricTestRunner.class)
public class BudgetJobTest {
    @Rule
    public final SyncTasksRule tasks = new SyncTasksRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountBookRepository repository;
    private Activity caller;
    /**
     * The first seven characters of the month start form the key that budgets are saved and read
     * by, and the text the list row shows.
     */
    private final String month = DateUtil.getMonthStart(AppPrefs.getFirstDay()).substring(0, 7);

    @Before
    public void setUp() {
        repository = AccountBookRepository.getInstance();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppPrefs.setBudgetNum(0);
        // Ids 1 and 2; outOrIn 1 marks spending, giving 120 + 80 = 200 for the month.
        long id = 1;
        for (double money : new double[]{120, 80}) {
            repository.saveRecord(TestRecords.record(id++, money, DateUtil.getMonthStart(AppPrefs.getFirstDay()), 1, 2L));
        }
    }

    /**
     * The screen is built from the intent the start call sent; idle() lets its LiveData fill the
     * list and chart.
     */
    private BudgetHistoryActivity open() {
        BudgetHistoryActivity.startActivity(caller);
        BudgetHistoryActivity screen = Robolectric.buildActivity(BudgetHistoryActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Types the amount into the budget dialog last shown and confirms it.
     */
    private static Dialog enter(String amount) {
        // The dialog is returned so the caller can check whether it closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.text_input_layout)).getEditText().setText(amount);
        dialog.findViewById(R.id.btn_positive).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /**
     * Only row 0 is read, since these tests set budgets for one month alone.
     */
    private static View row(BudgetHistoryActivity screen, int id) {
        return ((RecyclerView) screen.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    @Test
    public void everyMonthThenThisMonth() {
        // Tour off, so no tour layer covers the list or catches the taps.
        AppPrefs.setTourBudgetHistory(false);
        BudgetHistoryActivity screen = open();
        // No budget stored yet, so the list has no rows.
        assertTrue(((BudgetHistoryAdapter) ((RecyclerView) screen.findViewById(R.id.rv)).getAdapter()).getData().isEmpty());

        // an empty budget closes the dialog and stores nothing
        screen.onOptionsItemSelected(new RoboMenuItem());
        // An empty amount closes the dialog and the budget read back stays 0.
        assertFalse(enter("").isShowing());
        assertEquals(0, repository.getBudgetOfMonth(), 0);

        screen.onOptionsItemSelected(new RoboMenuItem());
        enter("1000");
        assertEquals(app.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        // The menu item's 1000 applies to every month: later, 2000-01 also reads 1000.
        assertEquals(1000, repository.getBudgetOfMonth(), 0);
        assertEquals(month, ((TextView) row(screen, R.id.tv_month)).getText().toString());
        assertEquals(MoneyFormatter.format(1000.0), ((TextView) row(screen, R.id.tv_budget)).getText().toString());
        // The state text stays hidden while the 200 spent is under the 1000 budget.
        assertEquals(View.GONE, row(screen, R.id.tv_state).getVisibility());
        LineChart chart = screen.findViewById(R.id.chart);
        // Data set 1's first point is this month's 200 spent.
        assertEquals(2, chart.getData().getDataSets().size());
        assertEquals(200, chart.getData().getDataSetByIndex(1).getEntryForIndex(0).getY(), 0);

        // a tap on the month's row sets this month only: 150 is exceeded by 200 spent
        ((RecyclerView) screen.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row's dialog shows after a short delay, hence 200 ms of looper time before it is
        // filled.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(200));
        enter("150");
        // The row sets only this month to 150; other months keep 1000.
        assertEquals(MoneyFormatter.format(150.0), repository.getFormattedBudget(month));
        assertEquals(MoneyFormatter.format(1000.0), repository.getFormattedBudget("2000-01"));
        // 200 spent over a budget of 150 shows the state text.
        assertEquals(View.VISIBLE, row(screen, R.id.tv_state).getVisibility());

        // the toolbar's up arrow only closes the screen: no budget dialog of the menu's item
        ShadowDialog.reset();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's ImageButton child; the dialogs were reset before it, so
        // any dialog now would have come from this click.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tourShowsOnce() {
        // Tour on, and a budget for the month so the list has a row for the second tour step.
        AppPrefs.setTourBudgetHistory(true);
        repository.saveBudget(month, 500, false);
        BudgetHistoryActivity screen = open();
        // The tour shows after a delay, hence 200 ms of looper time.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(200));
        // the chart's tour, then the list's tour; a tap on the second ends the tour for good
        assertTrue(tapTour(screen));
        assertTrue(tapTour(screen));
        assertFalse(AppPrefs.isTourBudgetHistory());
        // After the second tap the tour layer is gone and the preference is off, so it won't show
        // again.
        assertFalse(tapTour(screen));
    }

    /**
     * The tour layer, when present, is the top child of the decor view; a down and up at (1, 1)
     * make one tap, and false means no tour is showing.
     */
    private static boolean tapTour(BudgetHistoryActivity screen) {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        View layer = decor.getChildAt(decor.getChildCount() - 1);
        if (!layer.getClass().getSimpleName().equals("TourLayer")) return false;
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        return true;
    }
}
