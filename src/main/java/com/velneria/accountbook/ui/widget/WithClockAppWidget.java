/*
 * Renders a clock-and-summary widget showing this month's income and expense, a figure derived
 * from account balances, the date with week of year, and a background colour and transparency read
 * from per-widget preferences. Lifecycle callbacks hand most work to WithClockAppWidgetService:
 * enabling, each update and every received broadcast start the service, disabling cancels its
 * alarm, and deleting a widget clears its preferences. The static updateWidget is the drawing
 * routine for one widget id, and bindClickIntents attaches the tap broadcasts to any RemoteViews
 * built from this layout.
 */
package com.velneria.accountbook.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.ui.activity.WithClockAppWidgetConfigureActivity;
import com.velneria.accountbook.ui.receiver.AppWidgetClickReceiver;
import com.velneria.accountbook.ui.services.WithClockAppWidgetService;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

import java.text.SimpleDateFormat;

/**
 * Implementation of App Widget functionality.
 */
public class WithClockAppWidget extends AppWidgetProvider {

    /**
     * Same click broadcast as the budget widget but tagged with this class name; distinct request
     * codes 200 to 202 keep the three views' PendingIntents apart, since extras alone do not
     * distinguish them.
     */
    protected static PendingIntent buildClickIntent(Context context,int requestCode, int viewId) {
        Intent intent = new Intent("com.velneria.accountbook.action.APP_WIDGET_CLICK_ACTION");
        intent.putExtra("APP_WIDGET_CLASS_NAME", WithClockAppWidget.class.getName());
        intent.putExtra("APP_WIDGET_CLICK_VIEW_ID", viewId);
        intent.setPackage(context.getPackageName());
        intent.setClass(context, AppWidgetClickReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, intent, 134217728 | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_with_clock);

        AccountBookRepository repository = AccountBookRepository.getInstance();
        // Both sums cover the first of this month through today, with type code 0 feeding the
        // income line and type code 1 the expense line.
        double curMonthIncome = repository.sumMoneyFiltered(DateUtil.getThisMonthFirstDay(), DateUtil.getToday(), 0, BudgetType.INCLUDED);
        double curMonthExpense = repository.sumMoneyFiltered(DateUtil.getThisMonthFirstDay(), DateUtil.getToday(), 1, BudgetType.INCLUDED);
        // The figure after the first prefix is the total of account balances minus this month's
        // expense; e.g. balances 5000 and expense 800 show 4200.
        views.setTextViewText(R.id.tv_budget, "预算：" + MoneyFormatter.format(repository.sumAccountBalances() - curMonthExpense));
        views.setTextViewText(R.id.tv_in, "收入：" + MoneyFormatter.format(curMonthIncome));
        views.setTextViewText(R.id.tv_out, "支出：" + MoneyFormatter.format(curMonthExpense));

        long currentTimeMillis = System.currentTimeMillis();
        String weekOfCurrentYear = DateUtil.getWeekOfYear(currentTimeMillis);
        // One formatter is reused for both patterns; applyPattern replaces the pattern each time,
        // so the clock text must be formatted before the date pattern is applied.
        SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getInstance();


        // 4.2 以下，手动更新时间显示
        if (Build.VERSION.SDK_INT < 17){
        dateFormat.applyPattern("HH:mm");
        views.setTextViewText(R.id.tv_clock, dateFormat.format(currentTimeMillis));}
        dateFormat.applyPattern("MM/dd EEE");
        views.setTextViewText(R.id.tv_date,dateFormat.format(currentTimeMillis) + " | "+ weekOfCurrentYear);

        bindClickIntents(context,views);

        // Preferences are keyed per widget id; a widget with nothing stored gets alpha 125 and
        // colour -1.
        int alpha = WithClockAppWidgetConfigureActivity.loadPref(context, appWidgetId,"_bg_alpha",
                125);

        int color = WithClockAppWidgetConfigureActivity.loadPref(context, appWidgetId,"_bg",
                -1);

        // Only the RGB bytes of the stored colour are kept and the stored alpha replaces its own;
        // the default -1 has all bits set, giving argb(125, 255, 255, 255), a half-transparent
        // white.
        views.setInt(R.id.rl,"setBackgroundColor",Color.argb(alpha,(0x00FF0000 & color)>>16,
                (0x0000FF00 &color)>>8,(0x000000FF & color)));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Binds taps on the clock, the date and the whole background; public and static so it can be
     * applied to any RemoteViews built from this layout.
     */
    public static void bindClickIntents(Context context, RemoteViews views) {
        views.setOnClickPendingIntent(R.id.tv_clock, buildClickIntent(context, 201, R.id.tv_clock));
        views.setOnClickPendingIntent(R.id.tv_date, buildClickIntent(context, 202, R.id.tv_date));
        views.setOnClickPendingIntent(R.id.rl, buildClickIntent(context, 200, R.id.rl));

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the stored colour and alpha for each deleted widget so its per-widget
        // preferences do not outlive it.
        for (int appWidgetId : appWidgetIds) {
            WithClockAppWidgetConfigureActivity.clearPref(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        WithClockAppWidgetService.cancelAlarm(context);
    }

    @Override
    public void onEnabled(Context context) {
        WithClockAppWidgetService.startWidgetService(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive first dispatches the standard widget broadcasts to the callbacks below;
        // the service is then started with no ids for every broadcast, including ones that already
        // triggered onUpdate.
        super.onReceive(context, intent);
        WithClockAppWidgetService.startWidgetService(context, null);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Drawing is left to the service, which receives the ids the framework asked to update.
        WithClockAppWidgetService.startWidgetService(context, appWidgetIds);
    }
}
