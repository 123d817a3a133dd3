/*
 * Exports income and expense statistics for a date range as a CSV file, and returns a user-facing
 * message instead of throwing for the expected outcomes. export builds the file name from the
 * config's start and end text, the category filter and the export type, then hands it to writeCsv.
 * writeCsv loads per-category and per-account breakdowns from the repository singleton for the
 * income side, the expense side, or both. It refuses empty or oversized results, then writes an
 * income block and then an expense block, each as two side-by-side tables. IOException from file
 * creation or writing propagates to the caller.
 */
package com.velneria.accountbook.export.csv;

import android.content.Context;
import android.text.TextUtils;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.model.ExportInfo;
import com.velneria.accountbook.model.StatementListItem;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

/**
 * 导出收支统计数据为CSV
 */
public final class StatisticsCsvExporter extends BaseExporter {

    /**
     * Export type 1 skips the expense queries and type 2 skips the income queries, so the skipped
     * side stays empty and its block is never written. The returned text is always a message
     * string, and the CSV goes to getOutputDir() under csvFileName.
     */
    private String writeCsv(Context context, ExportInfo config, String csvFileName) throws IOException {
        String msg;
        List<StatementListItem> incomeCategoryList;
        List<StatementListItem> incomeAccountList;
        List<StatementListItem> expenseCategoryList;
        List<StatementListItem> expenseAccountList;
        if (config.getExportType() != 1) {
            if (!config.isSpecifiedCategories()) {
                // The third argument is 1 for the expense side and 0 for the income side. The
                // trailing 48 sets the bits for the fifth and sixth arguments, so the null ids and
                // false are replaced by the method's own defaults.
                expenseCategoryList = AccountBookRepository.queryCategoryStatements$default(AccountBookRepository.getInstance(), config.getStarStrTime(), config.getEndStrTime(), 1, BudgetType.ALL, null, false, 48, null);
                expenseAccountList = AccountBookRepository.queryPayAccountStatements$default(AccountBookRepository.getInstance(), config.getStarStrTime(), config.getEndStrTime(), 1, BudgetType.ALL, null, false, 48, null);
            } else {
                // Turns the id collection's bracketed text into a parenthesised list. For example,
                // a toString of "[3, 7]" becomes "(3, 7)". This form is passed as the filter.
                String ids = new Regex("]").replace(new Regex("\\[").replace(config.getCategoryIds().toString(), "("), ")");
                // Here the mask is 32, so only the sixth argument is defaulted and the ids filter
                // is actually applied.
                expenseCategoryList = AccountBookRepository.queryCategoryStatements$default(AccountBookRepository.getInstance(), config.getStarStrTime(), config.getEndStrTime(), 1, BudgetType.ALL, ids, false, 32, null);
                expenseAccountList = AccountBookRepository.queryPayAccountStatements$default(AccountBookRepository.getInstance(), config.getStarStrTime(), config.getEndStrTime(), 1, BudgetType.ALL, ids, false, 32, null);
            }
        } else {
            expenseCategoryList = CollectionsKt.emptyList();
            expenseAccountList = CollectionsKt.emptyList();
        }

        if (config.getExportType() != 2) {
            if (!config.isSpecifiedCategories()) {
                incomeCategoryList = AccountBookRepository.queryCategoryStatements$default(AccountBookRepository.getInstance(), config.getStarStrTime(), config.getEndStrTime(), 0, BudgetType.ALL, null, false, 48, null);
                incomeAccountList = AccountBookRepository.queryPayAccountStatements$default(AccountBookRepository.getInstance(), config.getStarStrTime(), config.getEndStrTime(), 0, BudgetType.ALL, null, false, 48, null);
            } else {
                String ids = new Regex("]").replace(new Regex("\\[").replace(config.getCategoryIds().toString(), "("), ")");
                incomeCategoryList = AccountBookRepository.queryCategoryStatements$default(AccountBookRepository.getInstance(), config.getStarStrTime(), config.getEndStrTime(), 0, BudgetType.ALL, ids, false, 32, null);
                incomeAccountList = AccountBookRepository.queryPayAccountStatements$default(AccountBookRepository.getInstance(), config.getStarStrTime(), config.getEndStrTime(), 0, BudgetType.ALL, ids, false, 32, null);
            }
        } else {
            incomeCategoryList = CollectionsKt.emptyList();
            incomeAccountList = CollectionsKt.emptyList();
        }


        // With all four lists empty there is nothing to write, so no file is created.
        if (incomeCategoryList.isEmpty() && expenseCategoryList.isEmpty() && incomeAccountList.isEmpty() && expenseAccountList.isEmpty()) {
            msg = context.getString(R.string.no_one_can_export);
        } else {
            // Category and account tables share rows side by side, so a block needs as many rows
            // as its longer list.
            int incomeRows = Math.max(incomeCategoryList.size(), incomeAccountList.size());
            int expenseRows = Math.max(expenseCategoryList.size(), expenseAccountList.size());
            // If the two blocks together reach 60000 rows, the export is refused with a message
            // and no file is created.
            if (incomeRows + expenseRows >= 60000) {
                msg = context.getString(R.string.export_data_to_big);
            } else {
                File exportDir = new File(getOutputDir());
                File csvFile = new File(getOutputDir(), csvFileName);
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                // The directory is made first, because createNewFile needs its parent to exist.
                csvFile.createNewFile();
                Charset charset;
                try {
                    // A null charset in the config falls back to GBK.
                    String csvEncoding = config.getCharset();
                    if (csvEncoding == null) {
                        csvEncoding = "GBK";
                    }
                    charset = Charset.forName(csvEncoding);
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                    // An unknown charset name ends the export here with a failure message, after
                    // the file has already been created but before anything is written to it.
                    return context.getString(R.string.import_fail_, context.getString(R.string.unknow_encoding));
                }
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), charset));
                // The first line holds the file name, followed by six commas so it spans the same
                // seven columns as the tables below.
                writer.write(csvFileName);
                writer.write(",,,,,,");
                NumberFormat numberFormat = MoneyFormatter.getNumberFormat(false);
                // Grouping separators are turned off so that a value such as 12345 is not written
                // with a thousands comma, which would split it across two CSV cells.
                numberFormat.setGroupingUsed(false);
                if (incomeRows > 0) {
                    writer.newLine();
                    // incomeRows > 0 guarantees that at least one list is non-empty. The total is
                    // read from the first item of the category list, or from the account list when
                    // the category list is empty.
                    double incomeTotal = incomeCategoryList.isEmpty() ? incomeAccountList.get(0).getMoneyOfAll() : incomeCategoryList.get(0).getMoneyOfAll();
                    StringBuilder sb = new StringBuilder();
                    sb.append("收入总额:");
                    sb.append(numberFormat.format(incomeTotal));
                    sb.append(",,,,,");
                    writer.write(sb.toString());
                    writer.newLine();
                    // Category columns on the left and account columns on the right are separated
                    // by one blank column.
                    writer.write("分类,金额,占比,,账户,金额,占比");
                    // The bound is <= incomeRows, so one extra row is written after the last item. Every
                    // column in that row is empty because both indexes are out of range.
                    for (int i = 0; i <= incomeRows; i++) {
                        writer.newLine();
                        StringBuilder row = new StringBuilder();
                        // A missing category entry is padded with three empty cells so that the
                        // account columns stay in the same place.
                        if (i >= incomeCategoryList.size()) {
                            row.append(",,,");
                        } else {
                            StatementListItem item = incomeCategoryList.get(i);
                            row.append(item.getCategoryName());
                            row.append(",");
                            row.append(numberFormat.format(item.getMoneyOfCategory()));
                            row.append(",");
                            // The stored percentage is a fraction and is scaled by 100 before
                            // formatting. For example, 0.25 is written as 25 followed by a % sign.
                            row.append(numberFormat.format(item.getPercentage() * 100));
                            row.append("%,");
                        }
                        // This comma is the blank separator column between the two tables.
                        row.append(",");
                        if (i >= incomeAccountList.size()) {
                            row.append(",,");
                        } else {
                            StatementListItem item = incomeAccountList.get(i);
                            row.append(item.getCategoryName());
                            row.append(",");
                            row.append(numberFormat.format(item.getMoneyOfCategory()));
                            row.append(",");
                            row.append(numberFormat.format(item.getPercentage() * 100));
                            row.append("%,");
                        }
                        writer.write(row.toString());
                    }
                }
                if (expenseRows > 0) {
                    writer.newLine();
                    // The expense block mirrors the income block: the total comes from the first
                    // item of whichever list is non-empty, and its loop writes the same trailing
                    // empty row.
                    double expenseTotal = expenseCategoryList.isEmpty() ? expenseAccountList.get(0).getMoneyOfAll() : expenseCategoryList.get(0).getMoneyOfAll();
                    StringBuilder sb = new StringBuilder();
                    sb.append("支出总额:");
                    sb.append(numberFormat.format(expenseTotal));
                    sb.append(",,,,,");
                    writer.write(sb.toString());
                    writer.newLine();
                    writer.write("分类,金额,占比,,账户,金额,占比");
                    for (int i = 0; i <= expenseRows; ++i) {
                        writer.newLine();
                        StringBuilder row = new StringBuilder();
                        if (i >= expenseCategoryList.size()) {
                            row.append(",,,");
                        } else {
                            StatementListItem item = expenseCategoryList.get(i);
                            row.append(item.getCategoryName());
                            row.append(",");
                            row.append(numberFormat.format(item.getMoneyOfCategory()));
                            row.append(",");
                            row.append(numberFormat.format(item.getPercentage() * 100));
                            row.append("%,");
                        }
                        row.append(",");
                        if (i >= expenseAccountList.size()) {
                            row.append(",,");
                        } else {
                            StatementListItem item = expenseAccountList.get(i);
                            row.append(item.getCategoryName());
                            row.append(",");
                            row.append(numberFormat.format(item.getMoneyOfCategory()));
                            row.append(",");
                            row.append(numberFormat.format(item.getPercentage() * 100));
                            row.append("%,");
                        }
                        writer.write(row.toString());
                    }
                }
                writer.flush();
                // The file is flushed and closed before its canonical path is read into the
                // success message.
                writer.close();
                msg = context.getString(R.string.successfully_exported_to_xx, csvFile.getCanonicalPath());

            }
        }
        return msg;
    }

    @Override
    public String export(Context context, ExportInfo config) throws IOException {
        String starStrTime = config.getStarStrTime();
        String endStrTime = config.getEndStrTime();
        StringBuilder title = new StringBuilder();

        if (!TextUtils.isEmpty(starStrTime) && !TextUtils.isEmpty(endStrTime)) {
            title.append(starStrTime);
            title.append("到");
            title.append(endStrTime);
            title.append("的");
        } else if (!TextUtils.isEmpty(starStrTime) && TextUtils.isEmpty(endStrTime)) {
            title.append(starStrTime).append("起").append("的");
        } else if (TextUtils.isEmpty(starStrTime) && !TextUtils.isEmpty(endStrTime)) {
            title.append("截止到").append(endStrTime).append("的");
        }
        if (config.isSpecifiedCategories()) {
            title.append("指定分类的");
        }

        // Type 0 and any unlisted value both get the combined income-and-expense title. Type 1 is
        // income only and type 2 is expense only, matching the sides that writeCsv skips.
        switch (config.getExportType()) {
            case 0:
                title.append("收支统计");
                break;
            case 1:
                title.append("收入统计");
                break;
            case 2:
                title.append("支出统计");
                break;
            default:
                title.append("收支统计");
        }
        // The timestamp pattern is read through App.getInstance() rather than the context passed
        // in.
        title.append(DateUtil.formatDate(new Date(System.currentTimeMillis()), App.getInstance().getString(R.string.export_time_format)));
        title.append(".csv");

        return writeCsv(context, config, title.toString());
    }
}
