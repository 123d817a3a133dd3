/*
 * Keeps the clock widget's time current: startWidgetService starts the service (in the foreground
 * from Android O) and arms a repeating alarm with request code 7, and each start re-arms a
 * one-minute alarm with request code 222 that starts the service again. onCreate redraws every
 * widget and registers a shared TIME_TICK receiver, and on each tick only the clock and date are
 * redrawn, through a partial update. When no clock widget is placed, the service leaves the
 * foreground, and cancelAlarm stops it and cancels both alarms.
 */
package com.velneria.accountbook.ui.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.accountbook.ui.widget.WithClockAppWidget;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.NotificationHelper;
import com.velneria.meirisheng.R;

import java.text.SimpleDateFormat;

/**
 * @desc 带时钟的桌面小部件服务
 */

public class WithClockAppWidgetService extends Service {

    /**
     * Static, so that only one TIME_TICK receiver is registered; onDestroy unregisters it and
     * clears the field so that a later onCreate registers it again.
     */
    private static BroadcastReceiver timeTickReceiver;
    private Context appContext;

    /**
     * 刷新时间等信息
     */
    private void refreshWidgetTime() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.widget_with_clock);
        ComponentName thisWidget = getWidgetComponent();

        // The same formatter is reused: the time pattern HH:mm (24-hour) is applied and used
        // first, then the month/day and weekday pattern, so the order of these steps matters.
        long now = System.currentTimeMillis();
        String dateString = DateUtil.getWeekOfYear(now);

        SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getInstance();
        format.applyPattern("HH:mm");
        remoteViews.setTextViewText(R.id.tv_clock, format.format(now));

        format.applyPattern("MM/dd EEE");
        remoteViews.setTextViewText(R.id.tv_date, format.format(now) + " | " + dateString);

        // Only the clock, the date and the click intents are sent: a partial update keeps the
        // figures and the background that updateWidget drew.
        WithClockAppWidget.bindClickIntents(appContext, remoteViews);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
        // Runs on every tick, so removing the last widget ends the service within a minute.
        stopIfNoWidgets();
    }

    /**
     * Cancels both alarms, because a PendingIntent is matched by request code: code 7 from
     * startWidgetService and code 222 from onStartCommand.
     */
    public static void cancelAlarm(Context context) {
        // 停止 service
        context.stopService(new Intent(context, WithClockAppWidgetService.class));

        // 取消 AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, WithClockAppWidgetService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 7, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        // The chain that onStartCommand re-arms uses request code 222.
        alarmManager.cancel(PendingIntent.getService(context, 222, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * 刷新时钟
     */
    public static void startWidgetService(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, WithClockAppWidgetService.class);
        if (appWidgetIds != null) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        }
        // From Android O, the service is started in the foreground, and onCreate calls
        // startForeground on the same versions to meet that requirement.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 7,
                new Intent(context, WithClockAppWidgetService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Cancels the code-7 alarm before arming it again, so repeated calls keep one alarm; it
        // repeats about every 60,000 ms on the ELAPSED_REALTIME clock, which does not wake the
        // device.
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                1000 + SystemClock.uptimeMillis(), 60 * 1000, pendingIntent);
    }

    /**
     * With null ids, all clock widgets are redrawn. If there are none, the service leaves the
     * foreground and its alarms are cancelled, and the loop below then runs zero times. Ids that
     * are passed in are used as given.
     */
    private void updateWidgets(int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        ComponentName thisWidget = getWidgetComponent();
        if (appWidgetIds == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (appWidgetIds.length < 1) {
                stopForeground(true);
                cancelAlarm(this);
            }
        }

        for (int widgetId : appWidgetIds) {
            WithClockAppWidget.updateWidget(appContext, appWidgetManager, widgetId);
        }
    }

    private ComponentName getWidgetComponent() {
        return new ComponentName(appContext, WithClockAppWidget.class);
    }

    private void stopIfNoWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        ComponentName thisWidget = getWidgetComponent();
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds.length < 1) {
            stopForeground(true);
            cancelAlarm(this);
            Logger.log("cancelAllWorkByTag : RefreshWithClockWidgetWorker");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On Android O and later, startForeground with notification id 1 runs before the first redraw,
     * since startWidgetService used startForegroundService.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(appContext, "2");
            builder.setContentTitle(getString(R.string.background_tip))
                    .setContentText(getString(R.string.using_time_widget))
                    .setContentIntent(PendingIntent.getActivity(appContext, 10,
                            WebViewActivity.createIntent(appContext, "https://www.bookkeeping.example/help/foreground_service_directions"),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            startForeground(1, builder.build());
        }
        updateWidgets(null);
        if (timeTickReceiver == null) {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshWidgetTime();
                }
            };
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }
    }

    /**
     * Each start arms a one-shot alarm, with request code 222, 60,000 ms ahead. Its firing starts
     * the service again, which comes back here and re-arms it, keeping a chain of one-minute
     * updates. From M it may also fire in idle mode, and before KitKat a repeating alarm is used
     * instead. START_STICKY lets the system recreate the service with a null intent, which redraws
     * all widgets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("WithClockAppWidgetService onStartCommand ");
        Intent alarmIntent = new Intent(appContext, WithClockAppWidgetService.class);
        PendingIntent operation = PendingIntent.getService(appContext, 222, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, operation);
        } else {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, 60 * 1000, operation);
        }
        updateWidgets(intent != null ? intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) : null);
        return Service.START_STICKY;
    }
}
