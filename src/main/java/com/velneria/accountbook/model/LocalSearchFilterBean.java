package com.velneria.accountbook.model;

import android.text.TextUtils;

/**
 * What to search records for: a word in the remark, category or pay-account name, a day range
 * ("yyyy-MM-dd", either end open) and a type (0 all, 1 income, 2 expense).
 */
public class LocalSearchFilterBean {
    private final String keyWord;
    private final String startDate;
    private final String endDate;
    private final int type;

    public LocalSearchFilterBean(CharSequence keyWord, CharSequence startDate, CharSequence endDate, int type) {
        // Blank input becomes null, and the word is trimmed. A word of only spaces becomes "", not
        // null, which isEmpty still counts as no word.
        this.keyWord = TextUtils.isEmpty(keyWord) ? null : keyWord.toString().trim();
        // Dates are kept as typed; nothing here checks the "yyyy-MM-dd" form.
        this.startDate = TextUtils.isEmpty(startDate) ? null : startDate.toString();
        this.endDate = TextUtils.isEmpty(endDate) ? null : endDate.toString();
        this.type = type;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getType() {
        return type;
    }

    /**
     * Nothing to filter on: no word, no day and all types.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(keyWord) && startDate == null && endDate == null && type == 0;
    }
}
