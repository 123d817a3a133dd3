/*
 * Shows one WebDAV backup listing entry per row, using the item layout for auto-backup history.
 * Each bind picks an icon by entry type and fills the name, modification time and size.
 * Directories show a directory label instead of a size and hide their time.
 */
package com.velneria.accountbook.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lihb.spcontentprovider.ContextHolder
import com.velneria.accountbook.network.webdav.DavBean
import com.velneria.meirisheng.R
import java.text.SimpleDateFormat

class AutoBackupHistoryAdapter : BaseQuickAdapter<DavBean.ResponseBean, BaseViewHolder>(R.layout.item_auto_backup_history) {

    /**
     * Each adapter has its own formatter, and the pattern set in init applies to every later bind.
     */
    private val dateFormat = SimpleDateFormat.getInstance() as SimpleDateFormat

    init {
        dateFormat.applyPattern("yyyy-MM-dd HH:mm")
    }

    /**
     * Sizes use integer division, so they are truncated, not rounded. For example, 1536 bytes
     * shows "1 KB", and 5,242,880 bytes gives 5120 KB, which is at least 1024, so it shows "5 MB".
     */
    private fun formatSize(history: DavBean.ResponseBean): String {
        val conLen = history.contentLength
        return if (history.isDir) {
            ContextHolder.context.getString(R.string.dir)
        } else if (conLen < 1024) {
            "$conLen B"
        } else if (conLen / 1024 < 1024) {
            "${conLen / 1024} KB"
        } else {
            "${conLen / 1024 / 1024} MB"
        }
    }

    override fun convert(helper: BaseViewHolder, item: DavBean.ResponseBean) {
        helper.setImageResource(R.id.iv_icon, if (item.isDir) R.drawable.ic_dir
        else if (item.isCdb) R.drawable.ic_cdb
        else R.drawable.ic_unknow_file)
        helper.setText(R.id.tv_name, item.displayName)
        helper.setText(R.id.tv_time, dateFormat.format(item.lastModifiedDate))
        helper.setText(R.id.tv_size, formatSize(item))
        // The time is still formatted for directories, but this hides it after the text has been
        // set.
        helper.setVisible(R.id.tv_time, !item.isDir)
    }
}
