/*
 * Downloads a file, an installable package judging by the MIME type used to open it, through the
 * system DownloadManager, starting from a DownloadFileInfo passed as the "info" extra. When a file
 * of the expected size is already at the destination, no download is queued; otherwise the request
 * is queued, and a single lazily registered receiver listens for completion. On completion the
 * info is found again by its download URL, and the file is either opened with an ACTION_VIEW
 * intent or announced with a toast, after which the service stops. The receiver is unregistered in
 * onDestroy.
 */
package com.velneria.accountbook.ui.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import com.velneria.accountbook.model.DownloadFileInfo;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * @desc 下载服务
 */
public class DownloadService extends Service {

    private BroadcastReceiver downloadReceiver;
    private DownloadManager downloadManager;
    /**
     * Keyed by the download URL given in the info, so that the completion handler can find the
     * info again from the URL column of the finished download.
     */
    private Map<String, DownloadFileInfo> downloadInfos = new HashMap<>();

    // 按下载地址保存下载id
    private Map<String, Long> downloadIds = new HashMap<>();
    private DownloadBinder binder;

    private Intent createOpenFileIntent(String localUri) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri apkUri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // 有一些文件URI需要使用content://的URI, 而不是file://的URI
            File file = new File(Uri.parse(localUri).getPath());
            apkUri = FileProvider.getUriForFile(this, "com.velneria.accountbook.fileprovider", file);
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.parse(localUri);
        }
        openIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        return openIntent;
    }

    // Handle DownloadComplete
    private void handleDownloadComplete(long downloadId) {
        // The completion receiver reads the id with a default of -1, so a broadcast without an id
        // ends here.
        if (downloadId < 0) {
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        // An empty cursor, for example for an id that was removed, skips straight to close.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    //do nothing
                    break;
                case DownloadManager.STATUS_SUCCESSFUL: {
                    // 下载成功，文件uri
                    String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    //下载地址
                    String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    // Found only if DownloadManager reports the same URL string that was used as
                    // the key in startDownload; otherwise the success path is taken.
                    DownloadFileInfo downloadFileInfo = downloadInfos.get(fileUri);
                    if (downloadFileInfo != null && downloadFileInfo.isOpenOnDownloadSuccess()) {
                        // 跳转打开
                        startActivity(createOpenFileIntent(uriString));
                    } else {
                        onDownloadSuccess(uriString);
                    }
                    break;
                }
                case DownloadManager.STATUS_FAILED:
                default:
                    break;
            }
        }
        cursor.close();
    }

    /**
     * Shows the success toast and stops the service.
     */
    private void onDownloadSuccess(String uriString) {
        Intent openIntent = createOpenFileIntent(uriString);
        ToastUtil.showToastRes(R.string.new_version_download_success);
        stopSelf();
    }

    /**
     * A null intent or one without an "info" extra starts nothing.
     */
    private void handleStartIntent(Intent intent) {
        if (intent != null) {
            DownloadFileInfo info = intent.getParcelableExtra("info");
            if (info != null) {
                startDownload(info);
            }
        }
    }

    /**
     * 开始下载
     */
    public void startDownload(DownloadFileInfo info) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getUrl()));
        request.setAllowedOverRoaming(true);
        // 设置下载保存的目录 (可自定义，也可用封装的方法)
        File downloadFile = info.getLocalUri() != null ? new File(info.getLocalUri()) : null;
        if (downloadFile == null || !downloadFile.isFile()) {
            // 保存在应用的外部下载目录中
            downloadFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), info.getFileName());
        }
        request.setDestinationUri(Uri.fromFile(downloadFile));
        // The file counts as already downloaded only when its byte length equals the expected
        // size; for example, a partial file of 1,000 bytes against an expected size of 5,000 is
        // downloaded again.
        if (downloadFile.isFile() && downloadFile.exists() && downloadFile.length() == info.getSize()) {
            // 安装包已经下载在本地了
            if (info.isOpenOnDownloadSuccess()) {
                startActivity(createOpenFileIntent(downloadFile.getAbsolutePath()));
            } else {
                onDownloadSuccess(downloadFile.getAbsolutePath());
            }
        } else {
            // 设置通知栏显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // 设置在系统下载管理界面中可见
            request.setVisibleInDownloadsUi(true);

            if (downloadManager == null) {
                downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            }
            // The system runs the transfer in its own process; the id it returns is stored by URL
            // next to the info.
            long downloadId = downloadManager.enqueue(request);
            downloadInfos.put(info.getUrl(), info);
            downloadIds.put(info.getUrl(), downloadId);

            // One receiver serves every download queued by this instance, so it is registered once
            // and is only unregistered in onDestroy.
            if (downloadReceiver == null) {
                downloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        handleDownloadComplete(downloadId);
                    }
                };
                // 监听下载完成事件
                registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new DownloadBinder();
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStartIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bound clients get this binder, which exposes no methods.
     */
    public class DownloadBinder extends Binder {
    }

}
