/*
 * Exercises the budget and clock home-screen widgets through Robolectric's ShadowAppWidgetManager,
 * which creates widget instances and renders their RemoteViews into views that text() reads. Each
 * test starts with a new database and the budget count reset. spend() saves an expense dated today
 * that counts against the budget. The budget test sends an update broadcast after changing data,
 * then clicks the add button. The clock test runs the widget's service by hand, then drives the
 * configure activity and checks the preferences it stores.
 */
package com.velneria.accountbook.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookDatabase;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.data.TestRecords;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.activity.FlashActivity;
import com.velneria.accountbook.ui.activity.WithClockAppWidgetConfigureActivity;
import com.velneria.accountbook.ui.services.WithClockAppWidgetService;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import uz.shift.colorpicker.LineColorPicker;

/**
 * J20: the home-screen widgets as the widget host updates them and as their clicks arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context app = App.getInstance();
    private AccountBookRepository repository;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        AccountBookDatabase.setInstance(null);
        repository = AccountBookRepository.getInstance();
        AppPrefs.setBudgetNum(0); // AppPrefs keeps the first test's preferences for the whole run
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        AccountBookDatabase.getInstance().close();
        AccountBookDatabase.setInstance(null);
    }

    /**
     * Dated today with outOrIn 1, an expense, in category 1, so it falls in the current period.
     * setExceptBudget(false) keeps it counted against the budget.
     */
    private void spend(long id, double money) {
        Record record = TestRecords.record(id, money, DateUtil.getToday(), 1, 1L);
        record.setExceptBudget(false);
        repository.saveRecord(record);
    }

    /**
     * getViewFor returns the view inflated from the widget's latest RemoteViews, so the text
     * reflects the most recent update.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void budgetWidgetShowsWhatIsLeftAndOpensTheApp() {
        // createWidget runs the provider's update. With no budget saved yet, the widget shows the
        // balance label instead.
        int id = widgets.createWidget(BudgetAppWidget.class, R.layout.budget_app_widget);
        assertTrue(text(id, R.id.tv_budget).startsWith(app.getString(R.string.sum_balance)));

        // The budget key is the first seven characters of the month start, the year and month part
        // of a date such as 2024-03-01, with the start following the configured first day.
        repository.saveBudget(DateUtil.getMonthStart(AppPrefs.getFirstDay()).substring(0, 7), 3000, true);
        spend(1, 1250.5);
        // Naming the component and this widget id delivers the update to BudgetAppWidget alone.
        // The text should then show 3000 minus 1250.5, which is 1749.5.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, BudgetAppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.surplus_budget) + ":\n" + MoneyFormatter.format(1749.5), text(id, R.id.tv_budget));

        // the add button opens the add-record screen through FlashActivity (type 2)
        widgets.getViewFor(id).findViewById(R.id.iv_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The widget's click starts from the application context, so the started activity is read
        // from the application shadow.
        Intent add = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(2, add.getIntExtra("type", 0));
    }

    @Test
    public void clockWidgetIsConfiguredAndFilledByItsService() {
        // with no clock widget placed (the last one removed), the service leaves no alarm that
        // would start it again
        Robolectric.buildService(WithClockAppWidgetService.class).create().startCommand(0, 1);
        // The first start happens before any widget exists, so the check covers the no-widget
        // case.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        spend(1, 80);
        int id = widgets.createWidget(WithClockAppWidget.class, R.layout.widget_with_clock);
        // Placing the widget makes its provider start the service; that intent is captured and
        // replayed below.
        Intent service = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(WithClockAppWidgetService.class.getName(), service.getComponent().getClassName());
        // Running the service with the captured intent fills the widget, which shows today's 80
        // expense in tv_out.
        Robolectric.buildService(WithClockAppWidgetService.class, service).create().startCommand(0, 1);
        assertEquals("支出：" + MoneyFormatter.format(80), text(id, R.id.tv_out));

        // Launched as the host would launch it, with the widget id in EXTRA_APPWIDGET_ID.
        ActivityController<WithClockAppWidgetConfigureActivity> configure = Robolectric.buildActivity(
                WithClockAppWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        Activity screen = configure.get();
        ((LineColorPicker) screen.findViewById(R.id.color_picker1)).setSelectedColorPosition(1);
        // The second picker's colour is read after the first picker changes, and that value is
        // what is expected as the saved background.
        int shade = ((LineColorPicker) screen.findViewById(R.id.color_picker2)).getColor();
        ((SeekBar) screen.findViewById(R.id.sb_alpha)).setProgress(100);
        // Confirming should finish with RESULT_OK and echo the widget id, as the widget host
        // requires.
        screen.findViewById(R.id.btn_add).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(shade, WithClockAppWidgetConfigureActivity.loadPref(app, id, "_bg", 0));
        // Seek bar progress 100 is stored as alpha 255, fully opaque.
        assertEquals(255, WithClockAppWidgetConfigureActivity.loadPref(app, id, "_bg_alpha", 0));

    }
}
