/*
 * Handles a long press on a record row by showing a four-option list dialog built on the adapter's
 * context. The chosen index goes to a RecordActionListener that receives this listener, whose
 * fields hold the adapter, holder, entry and record captured at bind time.
 */
package com.velneria.accountbook.adapter;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.model.MonthRecordDetail;
import com.velneria.meirisheng.R;

import com.chad.library.adapter.base.BaseViewHolder;

final class RecordLongClickListener implements View.OnLongClickListener {

    final RecordListAdapter adapter;
    final BaseViewHolder holder;
    final MonthRecordDetail detail;
    final Record record;

    RecordLongClickListener(RecordListAdapter adapter, BaseViewHolder holder,
                            MonthRecordDetail detail, Record record) {
        this.adapter = adapter;
        this.holder = holder;
        this.detail = detail;
        this.record = record;
    }

    @Override
    public final boolean onLongClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordListAdapter.getContext(adapter));
        // Option order is delete, detail, update, reload, and the receiving listener sees them as
        // indices 0 to 3, so reordering the array changes which action each index triggers.
        builder.setItems(new String[]{
            RecordListAdapter.getContext(adapter).getString(R.string.delete),
            RecordListAdapter.getContext(adapter).getString(R.string.detail),
            RecordListAdapter.getContext(adapter).getString(R.string.update),
            RecordListAdapter.getContext(adapter).getString(R.string.reload)},
            new RecordActionListener(this));

        // show dialog
        builder.show();
        // Returning true consumes the long press.
        return true;
    }
}
