/*
 * Reads a CSV account book export and turns each row into a Record, treating the columns as date,
 * account, category, amount and remark. It also saves a balance change note for each row whose
 * account is a real pay account. doImport checks the first two bytes to pick a charset and reopens
 * the stream. It then scans up to ten leading lines for the standard header and parses every line
 * after it. Records are collected in memory and written in one updateRecords call at the end,
 * while balance notes are saved as each row is read. The outcome is returned as a message string
 * from resources.
 */
package com.velneria.accountbook.importer.db;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.IdGenerator;
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.meirisheng.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CsvTemplateImport extends BaseImporter {
    /**
     * Counts lines examined while searching for the header; once the header is found it is pinned
     * to that line's index so every later line falls to the data branch.
     */
    private int headerLineCount = 0;
    /**
     * Set only when the standard header line is seen; without it the import ends with the
     * not-a-template message even after reading the whole file.
     */
    private boolean headerFound = false;

    public CsvTemplateImport() {
        super(".csv");
    }

    @Override
    protected String getWrongFormatMessage(Context context) {
        return context.getString(R.string.not_a_standard_template);
    }

    @Override
    protected String getInvalidFileMessage(Context context) {
        return context.getString(R.string.not_a_standard_template);
    }

    /**
     * Needs at least five pieces whose first five equal the expected column titles exactly; extra
     * trailing columns are allowed, but a leading space on the first title makes the match fail.
     */
    private boolean isStandardHeader(String[] pieces) {
        return pieces != null && pieces.length > 4 && "日期".equals(pieces[0]) && "账户".equals(pieces[1]) && "分类".equals(pieces[2])
                && "金额".equals(pieces[3]) && "备注".equals(pieces[4]);
    }

    /**
     * Accepts any uri, so format problems surface only as messages from doImport.
     */
    @Override
    public boolean isImportable(Context context, Uri uri) {
        return true;
    }

    @Override
    protected String doImport(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // 读取文件头两个字节，判断编码
        String charset = "GBK";
        // Joins the first two bytes high byte first, so FF FE gives 0xfffe; on an empty stream
        // both reads return -1, the sum is -257, no case matches and GBK stays.
        int firstTwoBytes = (inputStream.read() << 8) + inputStream.read();
        switch (firstTwoBytes) {
            //Unicode文件：    FF   FE
            case 0xfffe:
                charset = "Unicode";
                break;
            //UTF-8文件：      EF   BB
            case 0xefbb:
                charset = "UTF-8";
                break;

            //Unicode big endian文件：     FE   FF
            //表示该文本文件采用 big endian的UCS-16格式编码
            case 0xfeff:
                charset = "UTF-16BE";
                break;

            case 0x5c75:
                charset = "ASCII";
                break;
            case 0xe585:
                charset = "utf8";
                break;
        }
        // This stream served only the byte check; the reader below opens a fresh stream so
        // decoding starts at the first byte again.
        inputStream.close();
        Logger.log("导入csv文件编码：" + charset);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(uri), charset));
        String line = null;
        // outputFormat's yyyy-MM-dd text is what each record stores, and it is parsed again later
        // for the balance note time.
        SimpleDateFormat inputFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
        SimpleDateFormat outputFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
        outputFormat.applyPattern("yyyy-MM-dd");
        inputFormat.applyPattern("y/M/d");

        int i = 0;
        List<Record> records = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            if (i == 0 && line.startsWith("\uFEFF")) {
                // The UTF-8 and UTF-16BE readers keep the byte-order mark as the first character.
                line = line.substring(1);
            }
            //1853-6-18,"招商银行","工资收入",1360.53,"备注"
            String[] pieces = line.replaceAll("^\"+|\"+$", "").split("(\"*),(\"*)"); // 因为某些格式是直接split(",") 而有些格式是split(","")

            // In pieces, leading and trailing runs of quotes were stripped and the line split at
            // each comma together with any quotes beside it, so 2017/3/17,"cash","food",-12,"a,b"
            // gives [2017/3/17, cash, food, -12, a, b].
            Logger.log(line);

            // 判断该行是不是表头，并跳开
            if (i <= headerLineCount) {
                // Each scanned line bumps the count, so line k leaves it at k+1 and line k+1 is
                // scanned too; a match pins it back to k so the next line is data. With no match,
                // the line at index 10 pushes it to 11 and the import stops.
                headerLineCount++;
                if (isStandardHeader(pieces)) {
                    headerFound = true;
                    headerLineCount = i;
                } else if (headerLineCount > 10) {
                    reader.close();
                    return context.getString(R.string.not_a_standard_template);
                }
            } else {
                // Data rows are indexed up to pieces[3], so a row needs at least four fields;
                // everything after the fourth becomes the remark.
                String dateStr = pieces[0];
                // 2017-6-17 或者 2017/03/17 或者 20170317
                Date date = null;
                // Tries y/M/d, then y-M-d, then yyyyMMdd, starting again from y/M/d on every row.
                inputFormat.applyPattern("y/M/d");
                try {
                    // SimpleDateFormat is lenient by default, so 2017/13/1 rolls over to
                    // 2018-01-01 instead of failing; 2017-6-17 fails here because '/' is expected
                    // after the year.
                    date = inputFormat.parse(dateStr);
                } catch (ParseException e) {
                    Logger.log("TemplateImportHandle date parse fail,Pattern:" + inputFormat.toPattern());
                }
                if (date == null) {
                    inputFormat.applyPattern("y-M-d");
                    try {
                        date = inputFormat.parse(dateStr);
                    } catch (ParseException e) {
                        Logger.log("TemplateImportHandle date parse fail,Pattern:" + inputFormat.toPattern());
                    }
                }
                if (date == null) {
                    // Only this pattern reads 20170317: the single-letter year patterns above take
                    // all eight digits as the year and then miss the separator.
                    inputFormat.applyPattern("yyyyMMdd");
                    try {
                        date = inputFormat.parse(dateStr);
                    } catch (ParseException e) {
                        Logger.log("TemplateImportHandle date parse fail,Pattern:" + inputFormat.toPattern());
                    }
                }
                // i counts every line read, header lines included, so i + 1 is the row's 1-based
                // line in the file.
                if (date == null) {
                    reader.close();
                    for (Record added : records) {
                        AccountBookRepository.getInstance().deleteBalanceChangeNotesOfRecord(added.getId());
                    }
                    return context.getString(R.string.line_s_date_format_error, i + 1);
                }
                // Normalizes the date, for example 2017/3/17 becomes 2017-03-17.
                dateStr = outputFormat.format(date);

                String accountName = pieces[1];
                String categoryName = pieces[2];
                String moneyStr = pieces[3];
                StringBuilder remarkBuilder = new StringBuilder();
                // Rejoins the remark fields with commas, restoring the ones the split consumed, so
                // pieces a and b give the remark a,b.
                if (pieces.length > 4) {
                    for (int j = 4; j < pieces.length; j++) {
                        remarkBuilder.append(pieces[j]);
                        if (j != pieces.length - 1) {
                            remarkBuilder.append(",");
                        }
                    }
                }

                String remark = remarkBuilder.toString();
                double money;
                try {
                    // The signed value is kept: its sign picks the direction below and it becomes
                    // the balance note's difference as is.
                    money = Double.parseDouble(moneyStr);
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                    reader.close();
                    for (Record added : records) {
                        AccountBookRepository.getInstance().deleteBalanceChangeNotesOfRecord(added.getId());
                    }
                    return context.getString(R.string.the_s_lineamount_is_not_recognized, i + 1);
                }


                long now = System.currentTimeMillis();
                Record record = new Record();
                record.setId(IdGenerator.generateId());
                // Only the magnitude is stored and the sign goes to outOrIn: -12 stores 12 with
                // outOrIn 1, 1360.53 stores 1360.53 with outOrIn 0, and 0 also gives 1.
                record.setMoney(Math.abs(money));
                record.setCreateDate(dateStr);
                // Template rows carry no time of day, so every imported record is set at midnight.
                record.setCreateTime("00:00:00");
                if (TextUtils.isEmpty(remark)) {
                    remark = null;
                }
                record.setRemark(remark);
                record.setFrom("FROM_TEMPLATE");
                record.setOutOrIn(money <= 0 ? 1 : 0);

                record.setCategoryId(getOrCreateCategory(categoryName, null, null, "FROM_TEMPLATE").getCategoryId());

                // The account is resolved by the name in the row, tagged with the same template
                // source as the record.
                PayAccount payAccount = getOrCreateAccount(accountName, null, null, "FROM_TEMPLATE");
                record.setPayAccountId(payAccount.getId());

                // A row on the empty placeholder account gets no balance note, and its record
                // keeps no note id.
                if (!payAccount.isEmptyPayAccount()) {
                    // 创建账户余额变更记录
                    BalanceChangeNote note = new BalanceChangeNote();
                    note.setId(IdGenerator.generateId());
                    note.setRecordId(record.getId());
                    note.setCreateAt(now);
                    try {
                        // Re-parses the normalized date, giving midnight of that day in the
                        // default time zone; the current time is used only if that parse fails.
                        note.setChangeAt(outputFormat.parse(record.getCreateDate()).getTime());
                    } catch (ParseException e) {
                        note.setChangeAt(System.currentTimeMillis());
                        e.printStackTrace();
                    }
                    double originDiffer = note.getDifference();
                    note.setDifference(money);
                    note.setPayAccountId(payAccount.getId());

                    double originBalance = AccountBookRepository.getInstance().calculateBalanceOf(payAccount.getId());
                    // The account's balance from the repository, minus whatever difference the
                    // fresh note held, plus this row's signed amount: a balance of 100 and a row
                    // of -12 give 88 when the old difference is 0.
                    note.setBalance(originBalance - originDiffer + note.getDifference());

                    note.setFrom("FROM_TEMPLATE");
                    AccountBookRepository.getInstance().saveBalanceChangeNote(note);
                    record.setBalanceChangeNoteId(note.getId());
                }

                records.add(record);
            }
            i++;
        }
        reader.close();
        // Records are saved only after the whole file is read, so an early error return saves no
        // records. Balance notes are saved row by row, though, so an error return deletes the
        // ones already written.
        AccountBookRepository.getInstance().updateRecords(records);
        if (headerFound) {
            return context.getString(R.string.import_success);
        } else {
            return context.getString(R.string.not_a_standard_template);
        }
    }
}
