/*
 * Manages the launcher's dynamic shortcuts on API 25 (N_MR1) and later; on older releases it does
 * nothing and returns false or null. Each instance looks up the system ShortcutManager once in its
 * init block, and every wrapper checks the API level again before using it. initShortcuts builds
 * three shortcuts, and each one opens FlashActivity with its own action string. It replaces the
 * dynamic set when none exists yet and otherwise updates the entries already present.
 */
package com.velneria.accountbook.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.graphics.drawable.IconCompat
import com.velneria.accountbook.ui.activity.FlashActivity
import com.velneria.meirisheng.R

class ShortcutHelper(private val context: Context) {

    /**
     * Stays null below API 25, so every access goes through a safe call.
     */
    private var shortcutManager: ShortcutManager? = null

    init {
        if (isSupported()) {
            shortcutManager = context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
        }
    }

    companion object {
        fun create(context: Context): ShortcutHelper {
            return ShortcutHelper(context)
        }

        /**
         * N_MR1 is API 25, the level that added ShortcutManager.
         */
        fun isSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1

        fun initShortcuts(context: Context): Boolean {
            val helper = create(context)
            // The system matches shortcuts by these id strings, so an update only reaches an
            // existing shortcut whose id is the same.
            val addOne = ShortcutInfoCompat.Builder(context, "dynamic_add_one")
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_shortcut_add))
                .setShortLabel(context.getString(R.string.add_one))
                .setLongLabel(context.getString(R.string.add_one))
                .setDisabledMessage(context.getString(R.string.no_supported))
                .setIntent(FlashActivity.companion.createIntent(context, "com.velneria.accountbook.action.ADD_ONE"))
                .build()

            val history = ShortcutInfoCompat.Builder(context, "dynamic_history")
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_shortcut_history))
                .setShortLabel(context.getString(R.string.history_fragment_title))
                .setLongLabel(context.getString(R.string.history_fragment_title))
                .setDisabledMessage(context.getString(R.string.no_supported))
                .setIntent(FlashActivity.companion.createIntent(context, "com.velneria.accountbook.action.HISTORY"))
                .build()

            val statistics = ShortcutInfoCompat.Builder(context, "dynamic_statistics")
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_shortcut_statistics))
                .setShortLabel(context.getString(R.string.statement_fragment_title))
                .setLongLabel(context.getString(R.string.statement_fragment_title))
                .setDisabledMessage(context.getString(R.string.no_supported))
                .setIntent(FlashActivity.companion.createIntent(context, "com.velneria.accountbook.action.STATISTICS"))
                .build()

            val allShortcuts = arrayListOf(addOne, history, statistics)
            var success = false
            var updateOrAdd = false
            val shortcuts = helper.dynamicShortcuts
            // With no dynamic shortcuts present, all three are set in one call. Otherwise the
            // platform's updateShortcuts refreshes those with matching ids and does not add any
            // that are absent.
            if (shortcuts.isNullOrEmpty()) {
                success = helper.addDynamicShortcuts(allShortcuts)
            } else {
                updateOrAdd = helper.addOrUpdateShortcuts(allShortcuts)
            }
            Logger.log("${android.os.Build.VERSION.RELEASE},${android.os.Build.VERSION.SDK_INT},shortcut init:$success , update:$updateOrAdd")
            // Only the first-time set result is returned, so this is false whenever the update
            // branch ran, and the update result reaches only the log line.
            return success
        }
    }


    val dynamicShortcuts
        @SuppressLint("NewApi")
        get() = if (isSupported()) {
            shortcutManager?.dynamicShortcuts
        } else {
            null
        }

    /**
     * Reports a shortcut as used so the launcher can rank it. Below API 25 it does nothing.
     */
    @SuppressLint("NewApi")
    fun reportShortcutUsed(shortcutId: String) {
        if (isSupported()) {
            shortcutManager?.reportShortcutUsed(shortcutId)
        }
    }

    @SuppressLint("NewApi")
    fun setDynamicShortcuts(shortcutInfoList: MutableList<ShortcutInfo>): Boolean {
        return if (isSupported()) {
            // Replaces the whole dynamic set. It is false when the manager is null or when the
            // platform refuses the call, for example when rate-limited.
            shortcutManager?.setDynamicShortcuts(shortcutInfoList) ?: false
        } else false
    }

    @SuppressLint("NewApi")
    fun addDynamicShortcuts(shortcutInfoList: List<ShortcutInfoCompat>): Boolean {
        return if (isSupported()) {
            // Converts each compat description to a platform ShortcutInfo in input order. An empty
            // input produces an empty list, and setting an empty list clears every dynamic
            // shortcut.
            val shortcuts = ArrayList<ShortcutInfo>(shortcutInfoList.size)
                .apply {
                    shortcutInfoList.forEach { info ->
                        add(info.toShortcutInfo())
                    }
                }
            setDynamicShortcuts(shortcuts)
        } else false
    }

    @SuppressLint("NewApi")
    fun updateShortcuts(shortcutInfoList: List<ShortcutInfo>): Boolean {
        return if (isSupported()) {
            shortcutManager?.updateShortcuts(shortcutInfoList) ?: false
        } else false
    }

    @SuppressLint("NewApi")
    fun addOrUpdateShortcuts(shortcutInfoList: List<ShortcutInfoCompat>): Boolean {
        return if (isSupported()) {
            val shortcuts = ArrayList<ShortcutInfo>(shortcutInfoList.size)
                .apply {
                    shortcutInfoList.forEach { info ->
                        add(info.toShortcutInfo())
                    }
                }

            // Unlike addDynamicShortcuts, this keeps shortcuts that are not in the list and leaves
            // out list entries that are not already present.
            updateShortcuts(shortcuts)
        } else false
    }
}
