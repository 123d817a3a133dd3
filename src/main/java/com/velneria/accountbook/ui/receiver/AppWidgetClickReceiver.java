/*
 * Routes clicks on the app's home-screen widgets, delivered as a broadcast carrying the widget's
 * class name and the clicked view id, to an activity chosen per widget and per view. On the clock
 * widget, the clock opens the alarm list (or the date settings on older systems), the date opens
 * the calendar, and any other view opens FlashActivity; the clock service is then restarted. On
 * the budget widget, the budget text opens the app's launcher activity and any other view opens
 * FlashActivity, after which every budget widget is redrawn.
 */
package com.velneria.accountbook.ui.receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.velneria.accountbook.ui.activity.FlashActivity;
import com.velneria.accountbook.ui.services.WithClockAppWidgetService;
import com.velneria.accountbook.ui.widget.BudgetAppWidget;
import com.velneria.accountbook.ui.widget.WithClockAppWidget;
import com.velneria.meirisheng.R;

/**
 * @desc app widget点击广播接收器
 */
public class AppWidgetClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so the receiver does nothing unless the widget's click intent
        // sets exactly this action string.
        if ("com.velneria.accountbook.action.APP_WIDGET_CLICK_ACTION".equals(intent.getAction())) {
            String widgetClassName = intent.getStringExtra("APP_WIDGET_CLASS_NAME");
            // A missing view id reads as 0, which matches no case and falls through to the default
            // branch below.
            int viewId = intent.getIntExtra("APP_WIDGET_CLICK_VIEW_ID", 0);
            Intent launchIntent = null;
            if (widgetClassName.equals(WithClockAppWidget.class.getName())) {
                switch (viewId) {
                    case R.id.tv_clock:
                        // AlarmClock.ACTION_SHOW_ALARMS exists only from KitKat onward, so earlier
                        // systems get the date and time settings screen instead.
                        String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? AlarmClock.ACTION_SHOW_ALARMS : Settings.ACTION_DATE_SETTINGS;
                        launchIntent = new Intent(action);
                        break;
                    case R.id.tv_date:
                        launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Points the view intent at the calendar provider with the "time/epoch"
                        // type so that a calendar app handles it.
                        launchIntent.setDataAndType(CalendarContract.CONTENT_URI, "time/epoch");
                        break;
                    default:
                        launchIntent = FlashActivity.createIntent(context);
                        break;
                }
                // A receiver has no activity task of its own, so every launch intent needs
                // NEW_TASK before startActivity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                // Passing null ids makes the service refresh every clock widget, and the call
                // re-arms the service's one-minute alarm.
                WithClockAppWidgetService.startWidgetService(context, null);
            } else if (widgetClassName.equals(BudgetAppWidget.class.getName())) {
                if (viewId == R.id.tv_budget) {
                    // May be null when the package declares no launcher activity; in that case no
                    // activity starts, but the widgets are still redrawn.
                    Intent budgetIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (budgetIntent != null) {
                        budgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(budgetIntent);
                    }
                } else {
                    launchIntent = FlashActivity.createIntent(context);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
                // Redraws every placed budget widget, not only the one clicked, by asking the
                // manager for all ids of BudgetAppWidget.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BudgetAppWidget.class));
                for (int appWidgetId : appWidgetIds) {
                    BudgetAppWidget.updateWidget(context, appWidgetManager, appWidgetId);
                }
            }
        }
    }
}
