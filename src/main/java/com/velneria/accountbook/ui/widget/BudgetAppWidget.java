/*
 * Fills a home-screen widget with the remaining monthly budget or, when no positive budget is set,
 * the total balance of all accounts, and wires its two clickable views to broadcasts handled by
 * AppWidgetClickReceiver. Updates come either from the framework's onUpdate or from a custom
 * refresh broadcast caught in onReceive. Both paths funnel into Companion.updateWidget, which
 * reads the repository singleton, builds a fresh RemoteViews and pushes it for one widget id. The
 * static updateWidget lets other code redraw a single widget without a provider instance.
 */
package com.velneria.accountbook.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.ui.receiver.AppWidgetClickReceiver;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

/**
 * Implementation of App Widget functionality.
 */
public final class BudgetAppWidget extends AppWidgetProvider {

    /**
     * Single shared Companion; its constructor is private, so this field holds the only instance.
     */
    public static final Companion companion = new Companion();

    public static final void updateWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId) {
        companion.updateWidget(context,appWidgetManager,appWidgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The refresh action is not a framework widget broadcast and carries no widget ids, so
        // every id bound to this provider is looked up and redrawn; super.onReceive has already
        // dispatched the standard widget broadcasts.
        if ("com.velneria.accountbook.action.REFRESH_APPWIDGET".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context,BudgetAppWidget.class));
            for (int appWidgetId : ids) {
                companion.updateWidget(context,manager,appWidgetId);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            companion.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static final class Companion {
        /**
         * The tapped view id travels as an extra so the receiver can tell the views apart; Android
         * ignores extras when matching PendingIntents, so each view needs its own requestCode
         * (300, 301) or both taps would share one PendingIntent.
         */
        private final PendingIntent buildClickIntent(Context context, int requestCode, int viewId) {
            Intent intent = new Intent("com.velneria.accountbook.action.APP_WIDGET_CLICK_ACTION");
            intent.putExtra("APP_WIDGET_CLASS_NAME", BudgetAppWidget.class.getName());
            intent.putExtra("APP_WIDGET_CLICK_VIEW_ID", viewId);
            intent.setPackage(context.getPackageName());
            intent.setClass(context, AppWidgetClickReceiver.class);
            return PendingIntent.getBroadcast(context, requestCode, intent, 134217728 | PendingIntent.FLAG_IMMUTABLE);
        }

        /**
         * Each call rebuilds the whole RemoteViews, so every text and click binding must be set
         * here before updateAppWidget replaces the previous layout.
         */
        public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            double sum = AccountBookRepository.getInstance().getBudgetOfMonth();
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.budget_app_widget);
            String show = null;
            // A budget of zero or less counts as no budget; e.g. budget 3000 with 1200 recorded
            // under type 1 from the first of the month to today shows 1800, while budget 0
            // switches to the account-balance total.
            if (sum > 0) {
                AccountBookRepository repository = AccountBookRepository.getInstance();
                String monthFirstDay = DateUtil.getThisMonthFirstDay();
                String today = DateUtil.getToday();
                double surplusBudget = sum - repository.sumMoneyFiltered(monthFirstDay, today, 1, BudgetType.INCLUDED);
                String budgetLabel = context.getText(R.string.surplus_budget).toString();
                StringBuilder sb = new StringBuilder();
                sb.append(budgetLabel);
                sb.append(":");
                sb.append("\n");
                // Label and amount sit on two lines, joined by a colon and newline, the same shape
                // the balance branch uses.
                sb.append(MoneyFormatter.format(surplusBudget));
                show = sb.toString();
            } else {
                String balanceLabel = context.getText(R.string.sum_balance).toString();
                StringBuilder sb2 = new StringBuilder();
                sb2.append(balanceLabel);
                sb2.append(":");
                sb2.append("\n");
                sb2.append(MoneyFormatter.format(AccountBookRepository.getInstance().sumAccountBalances()));
                show =sb2.toString();
            }
            views.setTextViewText(R.id.tv_budget, show);
            views.setOnClickPendingIntent(R.id.iv_add, buildClickIntent(context, 300, R.id.iv_add));
            views.setOnClickPendingIntent(R.id.tv_budget, buildClickIntent(context, 301, R.id.tv_budget));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        private Companion(){

        }
    }
}
