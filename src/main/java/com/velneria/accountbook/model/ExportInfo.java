/*
 * Export options set by chained calls: newInstant() makes an empty object, each setter returns
 * that same object, and the exporter reads the getters. The chosen categories are turned into ids
 * only when asked.
 */
package com.velneria.accountbook.model;

import android.text.TextUtils;

import com.velneria.accountbook.model.DatabaseEntity.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * What an export covers: a day range ("yyyy-MM-dd", null = open), the type (0 all, 1 income,
 * 2 expense), the chosen categories (used when isSpecifiedCategories) and the CSV charset
 * (null = the exporter's default).
 */
public class ExportInfo {
    private String starStrTime;
    private String endStrTime;
    /**
     * Starts at 0, so an export built without setExportType covers all types.
     */
    private int exportType;
    private boolean specifiedCategories;
    /**
     * Starts empty, and setCategories never stores null, so the id getters can loop without a null
     * check.
     */
    private List<Category> categories = new ArrayList<>();
    private String charset;

    public static ExportInfo newInstant() {
        return new ExportInfo();
    }

    public String getStarStrTime() {
        return starStrTime;
    }

    public ExportInfo setStarStrTime(String starStrTime) {
        this.starStrTime = starStrTime;
        return this;
    }

    public String getEndStrTime() {
        return endStrTime;
    }

    public ExportInfo setEndStrTime(String endStrTime) {
        this.endStrTime = endStrTime;
        return this;
    }

    public int getExportType() {
        return exportType;
    }

    public ExportInfo setExportType(int exportType) {
        this.exportType = exportType;
        return this;
    }

    public boolean isSpecifiedCategories() {
        return specifiedCategories;
    }

    public ExportInfo setSpecifiedCategories(boolean specifiedCategories) {
        this.specifiedCategories = specifiedCategories;
        return this;
    }

    public ExportInfo setCategories(List<Category> categories) {
        // The given list is stored by reference, not copied, so later changes the caller makes to
        // it show up in the ids.
        this.categories = categories == null ? new ArrayList<>() : categories;
        return this;
    }

    /**
     * Builds a new list on each call, with one id per category in list order and duplicates kept;
     * an empty selection gives an empty list.
     */
    public List<Long> getCategoryIds() {
        List<Long> ids = new ArrayList<>();
        for (Category category : categories) {
            ids.add(category.getCategoryId());
        }
        return ids;
    }

    /**
     * The chosen categories' ids as "1,2,3".
     */
    public String getCategoryIdsString() {
        // Example: categories with ids 4 and 9 give "4,9", and no categories give "".
        return TextUtils.join(",", getCategoryIds());
    }

    public String getCharset() {
        return charset;
    }

    public ExportInfo setCharset(String charset) {
        this.charset = charset;
        return this;
    }
}
