/*
 * Exports records as a CSV file. The filters in ExportInfo (date range, chosen categories, income
 * or expense) are turned both into a SELECT over RECORD and into a readable file name. Every
 * expected outcome returns a message string: no rows, too many rows, an unknown charset or success
 * with the file path. IO errors are thrown instead and reach the caller's handler. Account and
 * category names are loaded once and matched in memory for each row, so the cursor is read in a
 * single pass.
 */
package com.velneria.accountbook.export.csv;

import android.content.Context;
import android.database.Cursor;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.model.ExportInfo;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.meirisheng.R;

import kotlin.text.Regex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.List;

public final class CsvExporter extends BaseExporter {

    @Override
    public String export(Context context, ExportInfo config) throws IOException {
        // The query is built as text. findCondition records whether a WHERE has already been
        // written, so each later filter starts with AND instead of WHERE.
        StringBuilder sqlSb = new StringBuilder("SELECT * FROM " + "RECORD" + " ");
        String startTime = config.getStarStrTime();
        String endTime = config.getEndStrTime();
        StringBuilder fileNameBuilder = new StringBuilder();
        boolean findCondition = false;
        // Three date cases. Start S and end E give "WHERE CREATE_DATE >= 'S' AND CREATE_DATE <=
        // 'E'" and the name prefix "S到E的". CREATE_DATE is compared as a string.
        if (!android.text.TextUtils.isEmpty(startTime) && !android.text.TextUtils.isEmpty(endTime)) {
            sqlSb.append("WHERE CREATE_DATE >= '").append(startTime).append("' AND CREATE_DATE <= '").append(endTime).append("'");
            fileNameBuilder.append(startTime).append("到").append(endTime).append("的");
            findCondition = true;
        } else if (!android.text.TextUtils.isEmpty(startTime) && android.text.TextUtils.isEmpty(endTime)) {
            sqlSb.append("WHERE CREATE_DATE >= '").append(startTime).append("'");
            fileNameBuilder.append(startTime).append("起").append("的");
            findCondition = true;
        } else if (android.text.TextUtils.isEmpty(startTime) && !android.text.TextUtils.isEmpty(endTime)) {
            sqlSb.append("WHERE CREATE_DATE <= '").append(endTime).append("'");
            fileNameBuilder.append("截止到").append(endTime).append("的");
            findCondition = true;
        }

        boolean filterIds = config.isSpecifiedCategories();


        // The category filter can come first or follow a date filter. It sets findCondition, so
        // the type filter below knows to append AND.
        if (filterIds) {
            fileNameBuilder.append("指定分类的");
            if (findCondition) {
                sqlSb.append(" AND ");
            } else {
                sqlSb.append(" WHERE ");
                findCondition = true;
            }

            sqlSb.append(" CATEGORY_ID IN ").append("(").append(config.getCategoryIdsString()).append(")");
        }
        int exportType = config.getExportType();
        // Type 0 and any unknown value add no filter. Type 1 selects OUT_OR_IN = 0 (income) and
        // type 2 selects OUT_OR_IN = 1 (expense). For example, type 2 with no other filter gives
        // "SELECT * FROM RECORD  WHERE  OUT_OR_IN = 1 ORDER BY …".
        switch (exportType) {
            case 0:
            default:
                fileNameBuilder.append("全部账单");
                break;
            case 1:
                fileNameBuilder.append("收入账单");
                if (findCondition) {
                    sqlSb.append(" AND ");
                } else {
                    sqlSb.append(" WHERE ");
                }

                sqlSb.append(" OUT_OR_IN = ").append(0);
                break;
            case 2:
                fileNameBuilder.append("支出账单");
                if (findCondition) {
                    sqlSb.append(" AND ");
                } else {
                    sqlSb.append(" WHERE ");
                }

                sqlSb.append(" OUT_OR_IN = ").append(1);
                break;
        }


        // Newest date first; records on the same date go by descending _id, then CREATE_TIME.
        String sql = sqlSb.append(" ORDER BY CREATE_DATE DESC,_id DESC,CREATE_TIME DESC").toString();

        Cursor cursor = AccountBookRepository.getInstance().rawQuery(sql, null);
        String result;
        // With no matching rows the method returns before any file or directory is created.
        if (cursor.getCount() <= 0) {
            result = context.getString(R.string.no_one_can_export);
            cursor.close();
            return result;
        }

        // 60000 rows or more are refused, also before any file is written.
        if (cursor.getCount() >= 60000) {
            result = context.getString(R.string.export_data_to_big);
            cursor.close();
            return result;
        }


        // The file name ends with the current time in the export format plus ".csv", for example
        // "收入账单" + time + ".csv".
        fileNameBuilder.append(DateUtil.formatDate(new Date(System.currentTimeMillis()), App.getInstance().getString(R.string.export_time_format))).append(".csv");

        File exportDir = new File(getOutputDir());
        File file = new File(getOutputDir(), fileNameBuilder.toString());

        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        // FileOutputStream below truncates the file anyway, so the outcome does not depend on
        // whether it already existed.
        file.createNewFile();
        Charset charset;
        String encodingName = config.getCharset();
        // A missing charset means GBK. A name the platform does not support returns a message
        // instead of writing.
        if (encodingName == null) {
            encodingName = "GBK";
        }
        try {
            charset = Charset.forName(encodingName);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
            result = context.getString(R.string.import_fail_, context.getString(R.string.unknow_encoding));
            cursor.close();
            return result;
        }
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
        // The first line holds the file name padded with four commas so that it fills all five
        // columns. The header row follows.
        bufferedWriter.write(fileNameBuilder.toString());
        bufferedWriter.write(",,,,");
        bufferedWriter.newLine();
        bufferedWriter.write("日期,账户,分类,金额,备注");
        // A missing column makes this throw, and the exception goes to the caller's handler.
        int moneyColumn = cursor.getColumnIndexOrThrow("MONEY");
        int dateColumn = cursor.getColumnIndexOrThrow("CREATE_DATE");
        int inOrOutColumn = cursor.getColumnIndexOrThrow("OUT_OR_IN");
        int categoryColumn = cursor.getColumnIndexOrThrow("CATEGORY_ID");
        int payAccountIdColumn = cursor.getColumnIndexOrThrow("PAY_ACCOUNT_ID");
        int remarkColumn = cursor.getColumnIndexOrThrow("REMARK");
        // Loaded once; each row then scans these lists linearly rather than running a query per
        // record.
        List<Category> categoryList = AccountBookRepository.getInstance().getAllCategories();
        List<PayAccount> payAccounts = AccountBookRepository.getInstance().getPayAccountsFiltered(false, false);

        while (cursor.moveToNext()) {
            // Each row starts with a line break, so the header gets its line break from the first
            // row and the file has no trailing newline.
            bufferedWriter.newLine();
            bufferedWriter.write(cursor.getString(dateColumn));
            bufferedWriter.write(",");
            {
                long payAccountId = cursor.getLong(payAccountIdColumn);
                // Used when no account has a matching id.
                String accountName = "无账户";
                for (final PayAccount account : payAccounts) {
                    if (account.getId() != null && payAccountId == account.getId()) {
                        accountName = account.getName();
                        break;
                    }
                }
                // Whitespace and ASCII commas become full-width commas so the name stays in one
                // column, for example "Cash Card" becomes "Cash，Card".
                accountName = new Regex("\\s|,").replace(accountName, "，");
                bufferedWriter.write(accountName);
                bufferedWriter.write(",");
            }
            {
                long categoryId = cursor.getLong(categoryColumn);
                // An unmatched category shows its id so the row can still be traced.
                String categoryName = "未知，分类id：" + categoryId;

                for (final  Category category : categoryList) {
                    if (category.getCategoryId() != null && categoryId == category.getCategoryId()) {
                        categoryName = category.getCategoryName();
                        break;
                    }
                }

                categoryName = new Regex("\\s|,").replace(categoryName, "，");
                bufferedWriter.write(categoryName);
                bufferedWriter.write(",");
            }
            {
                int outOrIn = cursor.getInt(inOrOutColumn);
                String money = MoneyFormatter.format(cursor.getDouble(moneyColumn), false); // no separator: it would split the column
                // OUT_OR_IN == 1 marks an expense
                if (outOrIn == 1) {
                    // Expenses get a leading minus sign and income is written unsigned, so the
                    // amount column alone shows the direction.
                    bufferedWriter.write("-");
                }

                bufferedWriter.write(money);
                bufferedWriter.write(",");
            }

            {
                // An empty or null remark leaves the last column blank; the row then ends with the
                // comma after the amount.
                String remark = cursor.getString(remarkColumn);
                if (!android.text.TextUtils.isEmpty(remark)) {
                    remark = new Regex("\\s|,").replace(remark, "，");
                    bufferedWriter.write(remark);
                }
            }

        }

        bufferedWriter.flush();
        bufferedWriter.close();
        cursor.close();
        // The success message carries the canonical path so the user can find the file.
        result = context.getString(R.string.successfully_exported_to_xx, file.getCanonicalPath());
        return result;
    }

}
