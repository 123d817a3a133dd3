package com.velneria.accountbook.adapter;

import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.model.MonthRecordDetail;
import com.velneria.accountbook.model.TransferBean;

/**
 * MonthRecordAdapter's row types: a day header, a record (plain or wrapped in a
 * MonthRecordDetail), a transfer; anything else is drawn as a dividing line.
 */
public final class RecordMultiTypeDelegate extends MultiTypeDelegate<Object> {

    @Override
    protected int getItemType(Object item) {
        // Checked first: header rows and record rows share this class and differ only by isHeader.
        if (item instanceof MonthRecordDetail) {
            return ((MonthRecordDetail) item).isHeader
                    ? MonthRecordAdapter.ViewType.TYPE_HEADER.getTypeCode()
                    : MonthRecordAdapter.ViewType.TYPE_RECORD.getTypeCode();
        }
        if (item instanceof Record) {
            return MonthRecordAdapter.ViewType.TYPE_RECORD.getTypeCode();
        }
        if (item instanceof TransferBean) {
            return MonthRecordAdapter.ViewType.TYPE_TRANSFER.getTypeCode();
        }
        // Unknown items fall back to the divider instead of failing. A null item also lands here,
        // since instanceof is false for null.
        return MonthRecordAdapter.ViewType.TYPE_DEFAULT.getTypeCode();
    }
}
