/*
 * Runs an automatic backup in a background Service: the static scheduleBackup decides from
 * AutoBackupState whether to start it at once or to arm a repeating alarm, and cancelBackup undoes
 * that. Creating the service checks account, interval and network conditions, then calls
 * BackupHelper.exportAndUpload, and the callback either records success or retries. Retries happen
 * in place, up to a count limit, and then through a one-shot alarm 30 minutes later. Alarms use
 * request code 0 for the regular schedule and 1 for the retry, and both are cancelled together.
 */
package com.velneria.accountbook.ui.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.velneria.accountbook.api.BackupError;
import com.velneria.accountbook.api.BackupFailure;
import com.velneria.accountbook.ui.activity.AutoBackupHistoryActivity;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.NetworkUtils;
import com.velneria.accountbook.util.NotificationHelper;
import com.velneria.accountbook.util.backup.AutoBackupState;
import com.velneria.accountbook.util.backup.BackupHelper;
import com.velneria.meirisheng.R;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * @desc 自动备份服务
 */
public class AutoBackupService extends Service {

    private static final String TAG = "AutoBackupService";

    /**
     * Set to the service itself in onCreate; the helpers below use it, so they must not run before
     * onCreate.
     */
    private Context appContext;
    /**
     * Count exceptions and failures for this service instance only; they start at zero each time
     * the service is created.
     */
    private int errorCount = 0;
    private int failCount = 0;

    /**
     * Cancels both the regular (code 0) and the retry (code 1) alarms, because a PendingIntent is
     * matched by its request code and intent, resets the stored time and retry count to -1, and
     * stops any running instance.
     */
    public static void cancelBackup(Context context) {
        Logger.info(TAG, "cancel: ");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent startIntent = new Intent(context, AutoBackupService.class);
        PendingIntent startPendingIntent = PendingIntent.getService(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent retryPendingIntent = PendingIntent.getService(context, 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(startPendingIntent);
        alarmManager.cancel(retryPendingIntent);

        AutoBackupState.setLastBackupTime(-1L);
        AutoBackupState.setRetryCount(-1);
        context.stopService(startIntent);
    }

    /**
     * The setting is a fractional number of hours, and the cast truncates milliseconds: 24 hours
     * gives 86,400,000 ms and 0.5 hours gives 1,800,000 ms.
     */
    private static long getIntervalMillis() {
        double intervalHours = AutoBackupState.getIntervalHours(); // 间隔时间，单位小时
        long intervalMillis = (long) (intervalHours * 60 * 60 * 1000);
        Logger.info(TAG, intervalMillis + "");
        return intervalMillis;
    }

    /**
     * failCount is incremented before this check, so the first ten failures each retry at once,
     * and the eleventh (failCount 11) notifies, may arm the 30-minute retry, and stops the
     * service.
     */
    private boolean checkFailCount(BackupFailure failure) {
        boolean canRetry = 10 >= failCount;
        if (!canRetry) {
            Logger.info(TAG, "checkFailCount: 达到最大失败次数" + failCount);
            showBackupNotification(false, failure.getErrorMessage());
            if (AutoBackupState.isTryAgain()) {
                scheduleRetry();
            }
            stopSelf();
        }
        return canRetry;
    }

    /**
     * Same limit as checkFailCount, counted separately for exceptions, so a run can have up to ten
     * immediate retries of each kind.
     */
    private boolean checkErrorCount(String error) {
        boolean canRetry = 10 >= errorCount;
        if (!canRetry) {
            Logger.info(TAG, "checkErrorCount: 达到最大错误次数" + errorCount);
            showBackupNotification(false, error);
            if (AutoBackupState.isTryAgain()) {
                scheduleRetry();
            }
            stopSelf();
        }
        return canRetry;
    }

    /**
     * Does nothing unless the notify-after-backup setting is on; tapping the notification opens
     * the backup history.
     */
    private void showBackupNotification(boolean isSuccess, String message) {
        if (!AutoBackupState.isNotifyAfter()) {
            return;
        }
        Intent intent = new Intent(appContext, AutoBackupHistoryActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(appContext, "1");
        builder.setContentText(message).setContentTitle(getString(R.string.auto_backup)).setTicker(message).setContentIntent(contentIntent);
        Notification notification = builder.build();
        // The id is the current time cast to int, so successive notifications usually get
        // different ids and do not replace each other.
        NotificationHelper.showNotification(appContext, (int) System.currentTimeMillis(), notification);
    }

    /**
     * One-shot alarm with request code 1: FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a
     * later retry replaces an earlier pending one rather than adding a second.
     */
    private void scheduleRetry() {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(ALARM_SERVICE);
        Intent retryIntent = new Intent(appContext, AutoBackupService.class);
        PendingIntent retryPendingIntent = PendingIntent.getService(appContext, 1, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 30分钟后在试
        long tryAfter = 30 * 60 * 1000;
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + tryAfter, retryPendingIntent);
        Logger.info(TAG, "tryAfter: 30分钟后再试");
        stopSelf();
    }

    /**
     * Backup type 0 starts the service at once only when startHour is negative or not below
     * endHour, types 2 and 3 always start it, and type 1 sets up the interval schedule; other
     * types do nothing.
     */
    public static void scheduleBackup(Context context) {
        Logger.info(TAG, "start: 开始检测设置自动备份");
        Intent startServiceIntent = new Intent(context, AutoBackupService.class);
        int syncType = AutoBackupState.getBackupType();

        if (syncType == 0) {
            int startHour = AutoBackupState.getStartHour();
            if (startHour < 0 || startHour >= AutoBackupState.getEndHour()) {
                context.startService(startServiceIntent);
            }
        } else if (syncType == 2 || syncType == 3) {
            context.startService(startServiceIntent);
        } else if (syncType == 1) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT drops any existing code-0 PendingIntent, and the cancel below
            // also clears the alarm tied to it before a fresh one is armed.
            PendingIntent startPendingIntent = PendingIntent.getService(context, 0, startServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long current = System.currentTimeMillis();
            long lastBackupTime = AutoBackupState.getLastBackupTime();
            // Example: with a 24-hour interval and a last backup 25 hours ago, a backup starts
            // now; a stored time of -1 after cancelBackup always exceeds the interval.
            if (current - lastBackupTime > getIntervalMillis()) {
                context.startService(startServiceIntent);
                Logger.info(TAG, "start: 马上同步");
            }
            // 时间单位毫秒
            alarmManager.cancel(startPendingIntent);
            // Repeats every interval, with the first alarm 30 seconds from now, so an immediate
            // start above may be followed by a start from the alarm.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    // 延迟一会再开始
                    System.currentTimeMillis() + 30 * 1000, getIntervalMillis(), startPendingIntent);
        }
    }

    /**
     * The backup runs from onCreate, so a start request that arrives while an instance is already
     * running does not begin a second backup; it only reaches onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "onCreate: ");
        appContext = this;
        if (checkBackupCondition()) {
            startBackup();
        }
    }

    /**
     * Returns true only when a backup should run now. Missing credentials cancel the whole
     * schedule. Wi-Fi-only without Wi-Fi, or no network at all, arms the 30-minute retry, which
     * itself stops the service. Other false results reach the stopSelf at the end.
     */
    private boolean checkBackupCondition() {
        String[] credentials = AutoBackupState.getAccountConfig();
        boolean success = false;
        if (TextUtils.isEmpty(credentials[0]) || TextUtils.isEmpty(credentials[1])) {
            Logger.info(TAG, "checkBackupCondition: 没有帐号或密码，取消自动备份");
            cancelBackup(appContext);
        } else {
            int syncType = AutoBackupState.getBackupType();
            // For interval backups, a run is skipped if the last one was less than a third of the
            // interval ago, for example under 8 hours with a 24-hour interval.
            if (syncType == 1
                    && System.currentTimeMillis() - AutoBackupState.getLastBackupTime() < getIntervalMillis() / 3) {
                Logger.info(TAG, "checkBackupCondition: 两次备份间隔太小了，stopSelf");
            } else if (AutoBackupState.isOnlyWifi() && !NetworkUtils.isWifi(appContext)) {
                Logger.info(TAG, "checkBackupCondition: 仅wifi下同步，当前不是wifi");
                scheduleRetry();
                return success;
            } else if (!NetworkUtils.isNetworkAvailable(appContext)) {
                Logger.info(TAG, "checkBackupCondition: 当前没有网络");
                scheduleRetry();
                return success;
            } else {
                success = true;
            }
        }
        if (!success) {
            stopSelf();
        }
        return success;
    }

    /**
     * Each retry calls this method again from the callback with a new callback object, while the
     * counts live in the service fields and keep growing across those calls.
     */
    private void startBackup() {
        boolean showProgress = false;
        BackupHelper.BackupCallback callback = new BackupHelper.BackupCallback() {
            @Override
            public void onSuccess(Response<ResponseBody> response) {
                // A success resets the retry count to 0 and stores the time that the type-1 checks
                // compare against.
                AutoBackupState.setLastBackupTime(System.currentTimeMillis());
                AutoBackupState.setRetryCount(0);
                showBackupNotification(true, getString(R.string.auto_backup_success));
                stopSelf();
            }

            @Override
            public void onException(BackupError.Reason error, Throwable throwable) {
                Logger.info(TAG, "exportAndUpload onException: ");
                errorCount++;
                if (checkErrorCount(error.getMessage())) {
                    startBackup();
                }
            }

            @Override
            public void onFail(BackupFailure failure) {
                Logger.info(TAG, "exportAndUpload onFail: ");
                failCount++;
                if (checkFailCount(failure)) {
                    startBackup();
                }
            }
        };
        BackupHelper.exportAndUpload(appContext, showProgress, callback);
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Only logs the start request; everything else happens in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Logger.info(TAG, "onStartCommand: " + intent.getExtras().getInt("requestCode", 0)
                    + "," + intent.getAction() + "," + intent.getDataString());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
