/*
 * Supplies the text for each wheel-picker entry, appending the year, month or day character to the
 * value for units 1, 2 and 3 and leaving any other unit as plain text.
 */
package com.velneria.accountbook.adapter;

import android.view.View;
import android.widget.TextView;

import com.velneria.meirisheng.R;

import lihb.library.wheelview.WheelAdapter;

public final class WheelDateAdapter extends WheelAdapter<String> {

    private final int dateUnit;

    public WheelDateAdapter(int unit) {
        super(R.layout.item_wheel_picker_date);
        this.dateUnit = unit;
    }

    /**
     * convertView is cast straight to TextView, so the item layout's root view must be a TextView.
     */
    @Override
    protected void bindView(int position, String bean, View convertView) {
        String text;
        switch (dateUnit) {
            default:
                text = bean;
                break;
            case 1:
                text = bean + '年';
                break;
            case 2:
                text = bean + '月';
                break;
            case 3:
                text = bean + '日';
                break;
        }
        ((TextView) convertView).setText(text);
    }
}
