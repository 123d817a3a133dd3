/*
 * Hosts a record page and a transfer page in a tabbed view pager, and decides from the launch
 * extras which pages exist and which one shows first. Editing a record keeps only the record page,
 * editing a transfer keeps only the transfer page, and a fresh launch gets both. The toolbar's
 * save-and-add-another item is forwarded to whichever page is current. The companion builds the
 * launch intents, and the shortcut entry goes through the lock screen when a launcher password is
 * set.
 */
package com.velneria.accountbook.ui.activity.add

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lihb.customviewpager.adapter.FragmentViewPagerAdapter
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote
import com.velneria.accountbook.model.DatabaseEntity.Record
import com.velneria.accountbook.ui.activity.SecurityLockActivity
import com.velneria.accountbook.ui.fragment.AddRecordFragment
import com.velneria.accountbook.ui.fragment.TransferAccountFragment
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.ShortcutHelper
import com.velneria.meirisheng.R
import kotlinx.android.synthetic.main.activity_add_record_and_transfer_account.*

/**
 * 记一笔（第 0 页）和转账（第 1 页）。修改一条记录时只有记账页（"recordId"），修改一次转账时只有
 * 转账页（"balanceNoteId"）；"type" 选开始的那一页。
 */
class AddRecordAndTransferAccountActivity : BaseActivity() {
    // Pages in pager order. onOptionsItemSelected indexes this list with the pager's current item,
    // so it must match the adapter's list.
    private val pages = ArrayList<Fragment>()

    override fun getLayoutId(): Int = R.layout.activity_add_record_and_transfer_account

    override fun getMenuId(): Int = R.menu.menu_add_record

    override fun initData() {
        super.initData()
        // An empty bundle replaces missing extras, so the lookups below read their defaults.
        val args = extras ?: Bundle()
        val editRecord = args.containsKey("recordId")
        val editTransfer = args.containsKey("balanceNoteId")
        setupToolbarTitle(if (editRecord || editTransfer) R.string.update else R.string.add_one)
        val titles = ArrayList<String>()
        if (!editTransfer) {
            pages.add(AddRecordFragment().apply {
                // recordId is copied under the same key, with -1 when the extra is absent.
                arguments = Bundle().apply { putLong("recordId", args.getLong("recordId", -1L)) }
            })
            titles.add(getString(R.string.add_one))
        }
        if (!editRecord) {
            pages.add(TransferAccountFragment().apply {
                // The note id is copied under the same key; when it is absent, the fragment
                // receives -66.
                arguments = Bundle().apply { putLong("balanceNoteId", args.getLong("balanceNoteId", -66L)) }
            })
            titles.add(getString(R.string.transfer_accounts))
        }
        val adapter = FragmentViewPagerAdapter(supportFragmentManager, pages)
        adapter.setTitles(titles)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // Tabs are hidden when only one page exists, which happens in either edit mode.
        tabLayout.visibility = if (pages.size > 1) View.VISIBLE else View.GONE
        // Clamped to the pages that exist. Editing a record launched with type 1 has a single
        // page, so 1 is clamped to 0.
        viewPager.currentItem = args.getInt("type", 0).coerceIn(0, pages.size - 1)
        if (args.getBoolean("fromShortcut")) {
            // Only a shortcut launch reports use of the dynamic shortcut; widget launches pass
            // fromShortcut as false.
            ShortcutHelper.create(this).reportShortcutUsed("dynamic_add_one")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.save_and_add_another) {
            // Each page type has its own saveAndReset, so the when matches on the concrete
            // fragment class.
            when (val page = pages[viewPager.currentItem]) {
                is AddRecordFragment -> page.saveAndReset()
                is TransferAccountFragment -> page.saveAndReset()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * @param recordId 要修改的记录，null 为新记一笔
         * @param type 0 记账页，1 转账页
         */
        fun startWithRecord(context: Context, recordId: Long? = null, type: Int = 0, options: ActivityOptionsCompat? = null) {
            val intent = Intent(context, AddRecordAndTransferAccountActivity::class.java).putExtra("type", type)
            if (recordId != null) {
                intent.putExtra("recordId", recordId)
            }
            ContextCompat.startActivity(context, intent, options?.toBundle())
        }

        fun startWithRecord(context: Context, record: Record, type: Int = 0, options: ActivityOptionsCompat? = null) {
            // Forwards the record's id to the overload above.
            startWithRecord(context, record.id, type, options)
        }

        /** 修改一次转账（转出或转入那一条都可以） */
        fun startWithBalanceNote(context: Context, note: BalanceChangeNote, options: ActivityOptionsCompat? = null) {
            // type 1 asks for the transfer page. Because only that page is added, the clamp in
            // initData maps it to index 0.
            val intent = Intent(context, AddRecordAndTransferAccountActivity::class.java)
                .putExtra("type", 1)
                .putExtra("balanceNoteId", note.id)
            ContextCompat.startActivity(context, intent, options?.toBundle())
        }

        /**
         * @param fromShortcut true 为桌面快捷方式，false 为小部件
         */
        @JvmOverloads
        fun startFromShortcut(context: Context, fromShortcut: Boolean = true) {
            // The fromShortcut flag travels in the intent, so initData can report shortcut use
            // after any lock screen.
            val intent = Intent(context, AddRecordAndTransferAccountActivity::class.java)
                .putExtra("fromShortcut", fromShortcut)
                .addFlags(131072)
                .addFlags(4194304)
            // With a password set the screen opens after the lock is passed
            if (AppPrefs.hasLauncherPassword()) {
                SecurityLockActivity.companion.start(context, intent)
            } else {
                context.startActivity(intent)
            }
        }
    }
}
