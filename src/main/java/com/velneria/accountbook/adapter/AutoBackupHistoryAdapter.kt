package com.velneria.accountbook.adapter

import com.lihb.spcontentprovider.ContextHolder
import com.velneria.accountbook.network.webdav.DavBean
import com.velneria.meirisheng.R
import java.text.SimpleDateFormat

/**
 * Lists WebDAV backup entries, one row per response entry, with icon, name, time and size.
 */
class AutoBackupHistoryAdapter : c.b.a.c.a.b_2<DavBean.ResponseBean, c.b.a.c.a.d_2>(R.layout.item_auto_backup_history) {

    private val dateFormat = SimpleDateFormat.getInstance() as SimpleDateFormat

    init {
        dateFormat.applyPattern("yyyy-MM-dd HH:mm")
    }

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

    override fun a(helper: c.b.a.c.a.d_2, item: DavBean.ResponseBean) {
        helper.d(R.id.iv_icon, if (item.isDir) R.drawable.ic_dir
        else if (item.isCdb) R.drawable.ic_cdb
        else R.drawable.ic_unknow_file)
        helper.a(R.id.tv_name, item.displayName)
        helper.a(R.id.tv_time, dateFormat.format(item.lastModifiedDate))
        helper.a(R.id.tv_size, formatSize(item))
        // Directories hide the time; the size slot shows the directory label instead.
        helper.c(R.id.tv_time, !item.isDir)
    }
}
