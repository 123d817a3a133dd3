/*
 * Runs the chosen long-press action on RecordListAdapter's helpers or the add screen. Each target
 * (adapter, holder, record, detail) is read from the RecordLongClickListener when the item is
 * clicked, not when this listener is built.
 */
package com.velneria.accountbook.adapter;

import android.content.DialogInterface;

import com.velneria.accountbook.event.BalanceChangedEvent;
import com.velneria.accountbook.event.PayAccountBalanceChangedEvent;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity;

/**
 * Runs the item picked from a record row's long-press menu: delete, detail, update, reload (the
 * order of RecordLongClickListener's items).
 */
final class RecordActionListener implements DialogInterface.OnClickListener {

    private final RecordLongClickListener listener;

    RecordActionListener(RecordLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any index outside 0 to 3 matches no case and does nothing.
        switch (which) {
            case 0:
                RecordListAdapter.removeRecord(listener.adapter, listener.holder, listener.detail);
                break;
            case 1:
                // The detail case works on listener.detail, while the update case uses
                // listener.record.
                RecordListAdapter.openRecordDetail(listener.adapter, RecordListAdapter.getContext(listener.adapter), listener.detail);
                break;
            case 2:
                // Starts the add screen with the record's id, using the adapter's context rather
                // than the dialog's.
                AddRecordAndTransferAccountActivity.Companion.startWithRecord(
                        RecordListAdapter.getContext(listener.adapter), listener.record.getId(), 0, null);
                break;
            case 3:
                // reload: the lists and balances listening to these events load again
                EventBus.post(new CategoryChangedEvent());
                EventBus.post(new PayAccountBalanceChangedEvent());
                EventBus.post(new BalanceChangedEvent());
                break;
        }
    }
}
