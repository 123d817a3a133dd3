/*
 * Acts as an invisible routing screen. onCreate calls handleIntent, which first offers any data
 * URI to DeepLinkRouter and finishes if it is consumed. Otherwise it picks a target from the
 * intent action or the "type" extra, launches one of MainActivity, the add-record screen, history
 * or statement, and finishes with no animation. Intents built by createIntent carry type 2, which
 * opens the add-record screen through the startFromShortcut overload that takes false. Back
 * presses are ignored while this runs.
 */
package com.velneria.accountbook.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velneria.accountbook.MainActivity;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity;
import com.velneria.accountbook.util.backup.DeepLinkRouter;
import com.velneria.meirisheng.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FlashActivity extends BaseActivity {
    public static final Companion companion = new Companion(null);

    public static final Intent createIntent(Context context) {
        return Companion.createIntent$default(companion, context, null, 2, null);
    }

    private final void handleIntent() {
        if (mIntent != null) {
            if (mIntent.getData() != null) {
                if (DeepLinkRouter.INSTANCE.dispatch(mContext, mIntent.getData())) {
                    finish();
                    return;
                }
            }
        }
        Intent intent = mIntent;
        // Known actions win over the extra. With no matching action and no extras, type stays 1.
        // For example, the HISTORY action gives 4 and opens HistoryActivity.
        int type = 1;
        if (Intrinsics.areEqual(intent.getAction(), "com.velneria.accountbook.action.ADD_ONE")) {
            type = 3;
        } else {
            if (Intrinsics.areEqual(intent.getAction(), "com.velneria.accountbook.action.HISTORY")) {
                type = 4;
            } else {
                if (Intrinsics.areEqual(intent.getAction(), "com.velneria.accountbook.action.STATISTICS")) {
                    type = 5;
                } else if (extras != null) {
                    type = extras.getInt("type", 1);
                }
            }
        }
        if (type != 2) {
            if (type != 3) {
                if (type != 4) {
                    if (type != 5) {
                        // Every value outside 2 to 5, including the default 1, lands on the main
                        // screen.
                        MainActivity.companion.start(mContext);
                    } else {
                        StatementActivity.companion.startFromShortcut(mContext);
                    }
                } else {
                    HistoryActivity.companion.startFromShortcut(mContext);
                }
            } else {
                AddRecordAndTransferAccountActivity.Companion.startFromShortcut(mContext);
            }
        } else {
            AddRecordAndTransferAccountActivity.Companion.startFromShortcut(mContext, false);
        }
        // Using no_anim for both enter and exit keeps the hop through this activity from showing a
        // transition.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        finish();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    @Override
    protected boolean shouldSkipTheme() {
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Bit 2 of the mask means the action was left out
        public static Intent createIntent$default(Companion companion, Context context, String action, int mask, Object unused) {
            return companion.createIntent(context, (mask & 2) != 0 ? null : action);
        }

        public final Intent createIntent(Context context, String action) {
            Intent intent = new Intent(context, FlashActivity.class).addFlags(131072).putExtra("type", 2);
            // A null or empty action leaves the intent's action unset, so handleIntent falls
            // through to the type extra of 2.
            if (!(action == null || action.length() == 0)) {
                intent.setAction(action);
            }
            return intent;
        }
    }
}
