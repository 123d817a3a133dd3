/*
 * Hosts a StatementFragment for a date range passed in through extras, and can be opened from
 * other screens or from a launcher shortcut. If a launcher password is set, the shortcut path goes
 * through SecurityLockActivity, which starts this activity only after it is unlocked.
 */
package com.velneria.accountbook.ui.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.ui.fragment.StatementFragment;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ShortcutHelper;
import com.velneria.meirisheng.R;

public final class StatementActivity extends BaseActivity {
    public static final Companion companion = new Companion();

    public static void startWithDates(Context context, String dateFrom, String dateTo) {
        companion.startWithDates(context, dateFrom, dateTo);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void startWithDates(Context context, String dateFrom, String dateTo) {
            context.startActivity(new Intent(context, StatementActivity.class).putExtra("dateFrom", dateFrom).putExtra("dateTo", dateTo));
        }

        public final void startFromShortcut(Context context) {
            Intent intent = new Intent(context, StatementActivity.class).putExtra("fromShortcut", true).addFlags(131072).addFlags(4194304);
            // The built intent is handed to the lock screen as its nextIntent, and
            // SecurityLockActivity.finish starts it once the lock is passed.
            if (AppPrefs.hasLauncherPassword()) {
                SecurityLockActivity.companion.start(context, intent);
            } else {
                context.startActivity(intent);
            }
        }
    }

    @Override
    protected void initData() {
        super.initData();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String dateTo = null;
        // Either date is null when the extras are missing or lack it, and the fragment receives it
        // as is.
        String dateFrom = extras != null ? extras.getString("dateFrom") : null;
        if (extras != null) {
            dateTo = extras.getString("dateTo");
        }
        transaction.replace(R.id.root_view, StatementFragment.Companion.newInstance(dateFrom, dateTo));
        transaction.commit();
        // Only shortcut launches report use of the "dynamic_statistics" shortcut.
        if (extras != null && extras.getBoolean("fromShortcut")) {
            ShortcutHelper.Companion.create(mContext).reportShortcutUsed("dynamic_statistics");
        }
    }
}
