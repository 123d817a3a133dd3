package com.velneria.accountbook.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

/**
 * Asks for a donation to the author; nothing in the app depends on it. "Donate" opens the
 * donation page of the app's website in a browser.
 */
public final class DonateDialog {
    private static final String DONATE_URL = "https://www.ledger-app.example/donate";

    private DonateDialog() {
    }

    public static void show(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.donate_author)
                .setMessage(R.string.donate_message)
                .setPositiveButton(R.string.donate_go, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DONATE_URL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With no app to open the link, a toast is shown instead of the start failing.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        ToastUtil.showToastRes(R.string.no_supported);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
