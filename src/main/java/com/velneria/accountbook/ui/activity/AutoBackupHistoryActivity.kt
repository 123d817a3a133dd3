/*
 * Shows the contents of a WebDAV backup folder as a browsable list and lets the user restore,
 * download or delete its entries. initData wires up the list, a header row for going up one level,
 * pull-to-refresh and the item menus. It then loads the DAV root if the first two account config
 * entries are set, or opens the account config screen if not. Every listing goes through loadDir,
 * whose success handler rewrites backupDir from the server's reply, so the header and refresh both
 * act on whichever folder was listed last. Downloads run on the io scheduler and report a message
 * in a toast on the main thread, and every request is disposed on ON_DESTROY.
 */
package com.velneria.accountbook.ui.activity

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.velneria.accountbook.AppConstants
import com.velneria.accountbook.adapter.AutoBackupHistoryAdapter
import com.velneria.accountbook.api.ApiFactory
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.network.webdav.DavBean
import com.velneria.accountbook.network.webdav.DavService
import com.velneria.accountbook.network.webdav.DavResponseTask
import com.velneria.accountbook.ui.activity.setting.AutoBackupSettingActivity
import com.velneria.accountbook.ui.activity.setting.BackupAccountConfigActivity
import com.velneria.accountbook.util.FileUtils
import com.velneria.accountbook.util.ToastUtil
import com.velneria.accountbook.util.backup.AutoBackupState
import com.velneria.accountbook.util.permission.PermissionCallback
import com.velneria.accountbook.export.DataTransfer
import com.velneria.accountbook.importer.db.CdbImporter
import com.velneria.meirisheng.R
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlinx.android.synthetic.main.activity_auto_backup_history.*
import okhttp3.ResponseBody
import retrofit2.Response

class AutoBackupHistoryActivity : BaseActivity() {

    /**
     * Holds the child entries of the current folder. The folder's own entry is never added to it,
     * and the "..." header row is attached separately in initData.
     */
    val adapter = AutoBackupHistoryAdapter()

    /**
     * Href of the folder now listed. It starts at the DAV root and is replaced by the first entry
     * of each successful PROPFIND reply, so it becomes null if a reply carries no list.
     */
    var backupDir: String? = AppConstants.getDavPath()

    override fun getLayoutId(): Int {
        return R.layout.activity_auto_backup_history
    }

    override fun getMenuId(): Int {
        return R.menu.menu_auto_backup_history
    }

    override fun initData() {
        super.initData()

        setupToolbarTitle(R.string.backup_history)

        list.setLayoutManager(LinearLayoutManager(mContext))
        adapter.bindToRecyclerView(list)

        // Clicking a folder opens it; clicking a file shows a menu whose item positions depend on
        // the file type. For cdb files 0 restores, 1 saves and 2 deletes, while for other files
        // the single item at position 0 deletes, which is why the pos 0 branch checks isCdb again.
        adapter.setOnItemClickListener { _, _, position ->
            // 文件夹会继续遍历，备份文件弹框操作
            val item = adapter.getItem(position)!!
            if (item.isDir) {
                // 文件夹继续遍历
                loadDir(item.href, false)
            } else {
                // cdb 备份文件有还原、保存、删除3种操作，其他文件只能删除
                val items = if (item.isCdb) {
                    arrayOf(
                            getString(R.string.restore_to_the_local),
                            getString(R.string.save_to_the_local),
                            getString(R.string.delete))
                } else {
                    arrayOf(getString(R.string.delete))
                }
                val builder = AlertDialog.Builder(mContext)
                builder.setTitle(item.displayName)
                builder.setItems(items) { _, pos ->
                    when (pos) {
                        0 -> {
                            if (item.isCdb) {
                                restoreBackup(item)
                            } else {
                                deleteItem(item, position)
                            }
                        }
                        1 -> {
                            saveToLocal(item)
                        }
                        2 -> {
                            deleteItem(item, position)
                        }
                    }
                }
                builder.show()
            }
        }

        // A long press shows a menu for folders as well as files: a folder or a non-cdb file gets
        // only delete. Returning true marks the event as consumed.
        adapter.setOnItemLongClickListener { _, _, position ->
            // 文件夹会继续遍历，备份文件弹框操作
            val item = adapter.getItem(position)!!
            val items: Array<String>
            val listener: DialogInterface.OnClickListener
            if (item.isCdb) {
                items = arrayOf(
                        getString(R.string.restore_to_the_local),
                        getString(R.string.save_to_the_local),
                        getString(R.string.delete))
                listener = DialogInterface.OnClickListener { _, pos ->
                    when (pos) {
                        0 -> {
                            restoreBackup(item)
                        }
                        1 -> {
                            saveToLocal(item)
                        }
                        2 -> {
                            deleteItem(item, position)
                        }
                    }
                }
            } else {
                items = arrayOf(getString(R.string.delete))
                listener = DialogInterface.OnClickListener { _, _ ->
                    deleteItem(item, position)
                }
            }
            val builder = AlertDialog.Builder(mContext)
            builder.setTitle(item.displayName)
            builder.setItems(items, listener)
            builder.show()
            true
        }

        // 添加头部返回上级目录的选项
        val inflater = LayoutInflater.from(mContext)
        // The header reuses the item layout, with a folder icon, "..." as the name, the parent
        // label in the size field and the time hidden.
        val headerView = inflater.inflate(R.layout.item_auto_backup_history, list, false)
        headerView.findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.ic_dir)
        headerView.findViewById<TextView>(R.id.tv_size).setText(getString(R.string.super_dir))
        headerView.findViewById<TextView>(R.id.tv_name).setText("...")
        headerView.findViewById<TextView>(R.id.tv_time).visibility = View.GONE
        // Goes up one level unless resolveParentDir returns the current folder, which happens at
        // "/"; in that case it shows the already-at-root toast instead.
        headerView.setOnClickListener {
            val dir = resolveParentDir()
            if (dir != backupDir) {
                loadDir(dir, false)
            } else {
                ToastUtil.showToastRes(R.string.is_already_root_dir)
            }
        }
        adapter.addHeaderView(headerView)

        // Refresh reloads the current folder without the loading dialog, since the refresh spinner
        // is already showing. An unset folder falls back to the DAV root first.
        srl.setOnRefreshListener {
            if (backupDir.isNullOrEmpty()) {
                backupDir = AppConstants.getDavPath()
            }
            loadDir(backupDir!!, false)
        }

        // Both the first and the second config entries must be non-empty before anything is
        // requested. Otherwise the user is sent to the config screen, and onRestart loads the list
        // when they return.
        val config = AutoBackupState.getAccountConfig()
        if (config[0].isNullOrEmpty() || config[1].isNullOrEmpty()) {
            // 未配置备份账号，提示配置
            ToastUtil.showToastRes(R.string.please_config_backup_first)
            BackupAccountConfigActivity.companion.start(mContext)
        } else {
            // 配置了账号，直接展示
            loadDir(AppConstants.getDavPath(), true)
        }
    }

    /**
     * 解析父目录
     */
    private fun resolveParentDir(): String {
        // Drops one trailing slash, then cuts at the last remaining slash, so "/dav/backup/"
        // becomes "/dav/backup" and then "/dav". An empty current folder yields the DAV root, and
        // "/" yields itself.
        val curDir = backupDir
        return if (curDir.isNullOrEmpty()) {
            AppConstants.getDavPath()
        } else if (curDir == "/") {
            curDir
        } else {
            var parentDir = curDir
            if (parentDir.endsWith("/")) {
                // 去掉最后的斜杠
                parentDir = parentDir.substring(0, parentDir.length - 1)
            }
            val endIndex = parentDir.lastIndexOf("/")
            parentDir.substring(0, endIndex)
        }
    }

    /**
     * 加载目录
     */
    private fun loadDir(href: String, needShowLoading: Boolean) {
        // Sends a PROPFIND on href; the reply's list is expected to begin with the folder itself.
        // doOnNext runs on the io thread and reverses only the entries after the first, so [self,
        // a, b, c] becomes [self, c, b, a]; a list of one entry or none is left as it is.
        ApiFactory.create(DavService::class.java).propfind(href)
                .doOnNext { davBean ->
                    // 第一项是当前目录本身，其余条目倒序排列
                    val entries = davBean.list
                    if (entries != null && entries.size > 1) {
                        Collections.reverse(entries.subList(1, entries.size))
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(object : DavResponseTask<DavBean>(mContext, needShowLoading) {
                    override fun onSuccess(davBean: DavBean?) {
                        val data = davBean?.list
                        // The folder shown is taken from the reply rather than from href, so
                        // backupDir follows the server's form of the path. The adapter receives
                        // every entry after the first.
                        backupDir = data?.get(0)?.href
                        adapter.setNewData(data?.subList(1, data.size))
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // The refresh spinner is stopped on completion, and on an error below.
                        srl.isRefreshing = false
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        srl.isRefreshing = false
                    }
                })
    }

    /**
     * 备份到本地
     */
    private fun saveToLocal(item: DavBean.ResponseBean) {
        // Storage permissions are requested first, with retry enabled. The download starts only
        // from onGranted, and a failed request shows a no-permission toast.
        val request = obtainPermissionRequest()
        request.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        request.setRetryEnabled(true)
        request.setCallback(object : PermissionCallback {
            override fun onGranted() {
                ApiFactory.create(DavService::class.java).get(item.href)
                        .subscribeOn(Schedulers.io())
                        .flatMap { response ->
                            val message: String
                            if (response.isSuccessful) {
                                // The file is saved under the export dir using the entry's display
                                // name. resolveLocalFile throws for names that would land
                                // elsewhere, and the exception goes to DavResponseTask's error
                                // handling instead of producing a success toast.
                                val path = resolveLocalFile(DataTransfer.getExportDir(), item.displayName)
                                FileUtils.copyStreamToFile(response.body()!!.byteStream(), File(path))
                                message = getString(R.string.successfully_save_to_xx, path)
                            } else {
                                // A non-2xx reply is not an error in the stream: its parsed
                                // message is emitted and shown as the toast.
                                val errorInfo = DavResponseTask.parseError(response)
                                message = errorInfo.errorMessage
                            }
                            Observable.just(message)
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this@AutoBackupHistoryActivity, Lifecycle.Event.ON_DESTROY)))
                        .subscribe(object : DavResponseTask<String>(mContext, true, R.string.save_to_the_local) {
                            override fun onSuccess(message: String?) {
                                ToastUtil.showToast(message)
                            }
                        })
            }

            override fun onDenied(permissions: Array<String>?) {

            }

            override fun onFailed() {
                ToastUtil.showToastRes(R.string.no_permission)
            }
        })
        request.start()
    }

    /**
     * 还原备份
     */
    private fun restoreBackup(item: DavBean.ResponseBean) {
        ApiFactory.create(DavService::class.java).get(item.href)
                .subscribeOn(Schedulers.io())
                .flatMap { response ->
                    val message: String
                    if (response.isSuccessful) {
                        // The backup is first copied into cacheDir because the importer reads from
                        // a file Uri. The string the importer returns is what the toast shows.
                        val localPath = resolveLocalFile(cacheDir.absolutePath, item.displayName)
                        FileUtils.copyStreamToFile(response.body()!!.byteStream(), File(localPath))

                        message = CdbImporter().importFile(mContext, Uri.fromFile(File(localPath)))

                        // 删除缓存文件
                        File(localPath).delete()
                    } else {
                        val errorInfo = DavResponseTask.parseError(response)
                        message = errorInfo.errorMessage
                    }
                    Observable.just(message)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(object : DavResponseTask<String>(mContext, true, R.string.restore_to_the_local) {
                    override fun onSuccess(message: String?) {
                        ToastUtil.showToast(message)
                    }
                })
    }

    /**
     * 解析本地文件路径，文件必须直接位于指定目录下
     */
    private fun resolveLocalFile(dir: String, name: String?): String {
        // Both paths are made canonical so that "..", "." and symlinks are resolved before the
        // check. With dir "/cache", "a.cdb" gives "/cache/a.cdb", while "../a.cdb" and "sub/a.cdb"
        // have a different parent and throw, as do null and empty names.
        val base = File(dir).canonicalFile
        val target = File(base, name ?: "").canonicalFile
        if (name.isNullOrEmpty() || target.parentFile != base) {
            throw IOException("Invalid file name: $name")
        }
        return target.path
    }

    private fun deleteItem(item: DavBean.ResponseBean, position: Int) {
        // Deletes the entry on the server. A 403 reply keeps the row and shows the cannot-delete
        // toast; any other reply that reaches onSuccess removes the row at position, the adapter
        // index captured when the menu was opened.
        ApiFactory.create(DavService::class.java).delete(item.href)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(object : DavResponseTask<Response<ResponseBody?>>(mContext) {
                    override fun onSuccess(response: Response<ResponseBody?>?) {
                        val tip: Int
                        if (response != null && response.code() == 403) {
                            // 返回 403 时该目录不能删除
                            tip = R.string.can_not_delete_this_dir
                        } else {
                            adapter.remove(position)
                            tip = R.string.delete_done
                        }
                        ToastUtil.showToastRes(tip)
                    }
                })
    }

    /**
     * On returning to this screen, for example from the config screen opened in initData, this
     * loads the DAV root only when an account is configured and nothing is listed yet, so a folder
     * the user has already browsed to is kept.
     */
    override fun onRestart() {
        super.onRestart()
        // 已配置账号且列表为空时重新加载
        val config = AutoBackupState.getAccountConfig()
        if (config[0].isNullOrEmpty() || config[1].isNullOrEmpty()) {
            // 未配置备份账号
        } else if (adapter.data.isEmpty()) {
            // 配置了账号
            loadDir(AppConstants.getDavPath(), true)
        }
    }

    override fun scrollToTop() {
        super.scrollToTop()
        // Scrolls to adapter position 0, which is the "..." header row.
        list.scrollToPosition(0)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Opens the auto backup setting screen for the selected menu item, then leaves the return
        // value to the base class.
        AutoBackupSettingActivity.STARTER.start(mContext)
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * 启动入口
         */
        fun start(context: Context) {
            // Starts the activity with no extras; everything it needs is read from AutoBackupState
            // and AppConstants.
            val starter = Intent(context, AutoBackupHistoryActivity::class.java)
            context.startActivity(starter)
        }
    }

}
