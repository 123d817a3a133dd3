/*
 * Backs up the local database to a WebDAV server when called. exportAndUpload checks the stored
 * account config and then chains RxJava steps in a fixed order: create the root backup directory,
 * create a year-month subdirectory, read that subdirectory, copy the checkpointed database file
 * into the cache directory, and upload the copy into the month's directory. The chain runs on the
 * io scheduler and delivers results on the main thread to a DavResponseTask. That task shows
 * toasts only when asked, records the backup time on success, and forwards each outcome to the
 * caller's BackupCallback.
 */
package com.velneria.accountbook.util.backup

import android.content.Context
import com.velneria.accountbook.App
import com.velneria.accountbook.AppConstants
import com.velneria.accountbook.api.ApiFactory
import com.velneria.accountbook.api.BackupFailure
import com.velneria.accountbook.api.BackupError
import com.velneria.accountbook.data.AccountBookRepository
import com.velneria.accountbook.network.webdav.DavResponseTask
import com.velneria.accountbook.network.webdav.DavService
import com.velneria.accountbook.util.DateUtil
import com.velneria.accountbook.util.FileUtils
import com.velneria.accountbook.util.Logger
import com.velneria.accountbook.util.ToastUtil
import com.velneria.meirisheng.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

object BackupHelper {
    
    /**
     * Receives the outcomes that the DavResponseTask subscriber in exportAndUpload forwards,
     * whether or not toasts are shown.
     */
    interface BackupCallback {
        fun onSuccess(response: Response<ResponseBody>)
        fun onException(reason: BackupError.Reason, error: Throwable)
        fun onFail(response: BackupFailure)
    }
    
    /**
     * Formats the current time with the pattern yyyy-MM under the WebDAV root, giving one folder
     * per calendar month. applyPattern replaces the locale's default pattern on the shared-format
     * instance.
     */
    private fun getMonthlyBackupPath(): String {
        val df = DateFormat.getInstance() as SimpleDateFormat
        df.applyPattern("yyyy-MM")
        return AppConstants.getDavPath() + File.separator + df.format(Date(System.currentTimeMillis()))
    }

    /**
     * 执行导出（显式执行wal）并上传
     */
    @JvmStatic
    fun exportAndUpload(context: Context, showToast: Boolean = true, callback: BackupCallback? = null) {
        val davConfig = AutoBackupState.getAccountConfig()
        // Both of the first two config entries must be non-empty. Otherwise the method reports a
        // locally built failure with code 401 and returns before any network request.
        if (davConfig[0].isNullOrEmpty() || davConfig[1].isNullOrEmpty()) {
            if (showToast) {
                ToastUtil.showToastRes(R.string.please_config_backup_first)
            }
            callback?.onFail(object : BackupFailure {
                override val code: Int
                    get() = 401
                override val errorMessage: String
                    get() = context.getString(R.string.please_config_backup_first)
            })
            return
        }
        // 导出的本地文件，上传成功后删除
        var file: File? = null

        // 使用链式调用层层有序执行备份任务
        val upload: Observable<Response<ResponseBody>> =
            ApiFactory.create(DavService::class.java)
                .createDirectory(AppConstants.getDavPath()) // 创建父目录
                .flatMap { // 创建月份目录
                    // Each flatMap ignores the previous response and runs only after that step
                    // emits, which keeps the directory, read, export and upload steps in sequence.
                    // An error at any step ends the chain before the later steps run.
                    ApiFactory.create(DavService::class.java).createDirectory(getMonthlyBackupPath())
                }
                .flatMap { // 读取月份目录
                    ApiFactory.create(DavService::class.java).getDirectory(getMonthlyBackupPath())
                }
                .flatMap { // 导出
                    val cdb = App.getInstance().getDatabasePath("AccountBook.db")
                    // When the database file is absent, an empty Observable completes without
                    // emitting, so the upload step never runs.
                    if (cdb.isFile && cdb.exists()) {
                        // 备份前checkpoint 确保wal提交
                        AccountBookRepository.getInstance().walCheckpoint()
                        // 导出文件
                        val path = context.cacheDir
                            .absolutePath + File.separator
                        val time = DateUtil.formatDate(
                            Date(System.currentTimeMillis()),
                            App.getInstance().getString(R.string.export_time_format)
                        )
                        // Named with the export_time_format pattern plus a .cdb extension in the
                        // cache directory. The same name is used for the remote file.
                        val exported = File("$path$time.cdb")

                        // Only the main database file is copied. This relies on the checkpoint
                        // above having moved the write-ahead log's content into it, because
                        // otherwise recent writes held only in the log would be missing from the
                        // backup.
                        FileUtils.copyFile(cdb, exported)
                        // Kept outside the lambda so onSuccess can delete the local copy. On
                        // failure nothing here deletes it, so it remains in the cache directory.
                        file = exported
                        Observable.just(exported)
                    } else {
                        Logger.info("JGYBackupHelper", "exportAndUpload export fail: ")
                        Observable.empty<File>()
                    }
                }
                .flatMap { exported -> // 上传
                    ApiFactory.create(DavService::class.java).upload(
                        getMonthlyBackupPath() + File.separator + exported.name,
                        RequestBody.create(MediaType.parse("application/octet-stream"), exported)
                    )
                }
        // The database copy and the network calls run on the io scheduler, and results come back
        // on the main thread, where toasts and callbacks run.
        upload
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DavResponseTask<Response<ResponseBody>>(context, showToast, R.string.backup_uploading) {
                override fun onSuccess(data: Response<ResponseBody>) {
                    Logger.info("JGYBackupHelper", "exportAndUpload onSuccess: ")
                    // 设置上次备份时间
                    AutoBackupState.setLastBackupTime(System.currentTimeMillis())
                    // 删除导出的文件
                    val isSuccess = file?.delete()
                    Logger.info("JGYBackupHelper", "上传完删除本地文件：" + file?.name + ':' + isSuccess)
                    if (showToast) ToastUtil.showToastRes(R.string.backup_done)
                    callback?.onSuccess(data)
                }

                override fun onException(reason: BackupError.Reason, error: Throwable) {
                    // The base class's handling, presumably user-facing feedback, runs only when
                    // showToast is true, while the log line and the caller's callback run every
                    // time.
                    if (showToast) super.onException(reason, error)
                    Logger.info("JGYBackupHelper", "onException:" + reason.name)
                    callback?.onException(reason, error)
                }

                override fun onFail(response: BackupFailure) {
                    // As with exceptions, the base class handles the failure only when showToast
                    // is true, and the callback always gets the failure.
                    if (showToast) super.onFail(response)
                    Logger.info("JGYBackupHelper", "onFail:" + response.code)
                    callback?.onFail(response)
                }
            })
    }
}
