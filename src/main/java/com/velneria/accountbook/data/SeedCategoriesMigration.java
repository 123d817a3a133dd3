/*
 * A migration from schema version 1 straight to 12 that rebuilds the tables through
 * AccountBookDatabase's factory and then replaces all categories with a fixed default set. migrate
 * runs updateDatabase first, so CATEGORY already has the current columns when seed writes into it.
 * seed is static and needs only a context and an open database.
 */
package com.velneria.accountbook.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.velneria.meirisheng.R;

/**
 * 此处给老用户用最新默认的类别覆盖老版本默认类别表。
 */
public final class SeedCategoriesMigration extends Migration {
    /**
     * Used only to resolve color resources in seed; it is whatever context buildDatabase received,
     * not necessarily the application context.
     */
    final Context context;

    SeedCategoriesMigration(Context context, int startVersion, int endVersion) {
        super(startVersion, endVersion);
        this.context = context;
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // Must precede seed: it recreates CATEGORY with DEF_PAY_TYPE and the other current columns
        // that seed writes, and restores the old category rows that seed then deletes.
        AccountBookDatabase.factory.updateDatabase(database);
        //启动一个事务
        database.beginTransaction();
        // The delete and the inserts run inside one transaction; an exception in seed skips
        // setTransactionSuccessful, so they are not committed.
        seed(context, database);
        //如果上述所有操作没有exception则调用此函数来提交所有的改变
        database.setTransactionSuccessful();
        //事务完成执行完commit
        database.endTransaction();
    }

    /**
     * Writes the default categories over whatever CATEGORY holds; a new database gets them too
     * (DatabaseCallback).
     */
    static void seed(Context context, SupportSQLiteDatabase database) {
        //清除老的类别
        database.execSQL("DELETE FROM CATEGORY");
        // Ids 1 to 16 are written explicitly and SERIAL_NUMBER equals the id, so any
        // RECORD.CATEGORY_ID from 1 to 16 finds a row after reseeding. Colors are resolved from
        // resources as color ints at run time. SQLite reads the double-quoted names and paths as
        // string literals, since no column carries those names.
        database.execSQL("INSERT INTO \"CATEGORY\" " + "(\"_id\",\"CATEGORY_NAME\",\"CATEGORY_ICON_RID\",\"CATEGORY_COLOR\",\"IS_ACTIVATE\",\"SERIAL_NUMBER\") "
                + "VALUES  (1,\"其他\",\"file:///android_asset/other.png\" , " + ContextCompat.getColor(context, R.color.Red) + ",1,1),"
                + "  (2,\"吃喝饮食\",\"file:///android_asset/food.png\" ," + ContextCompat.getColor(context, R.color.colorAccent) + ",1,2),"
                + "  (3,\"交通出行\",\"file:///android_asset/vehicle3.png\" ," + ContextCompat.getColor(context, R.color.colorPrimary) + ",1,3),"
                + "  (4,\"通讯费用\",\"file:///android_asset/telmoney.png\" ," + ContextCompat.getColor(context, R.color.Brown) + ",1,4),"
                + "  (5,\"欠债借款\",\"file:///android_asset/borrowing3.png\" ," + ContextCompat.getColor(context, R.color.Orange) + ",1,5),"
                + "  (6,\"人情礼物\",\"file:///android_asset/gift.png\" ," + ContextCompat.getColor(context, R.color.Purple) + ",1,6),"
                + "  (7,\"房租水电\",\"file:///android_asset/home.png\" ," + ContextCompat.getColor(context, R.color.Deep_Orange) + ",1,7),"
                + "  (8,\"医疗费用\",\"file:///android_asset/medical.png\" ," + ContextCompat.getColor(context,R.color.Green) + ",1,8),"
                + "  (9,\"社交红包\",\"file:///android_asset/redpacket.png\" ," + ContextCompat.getColor(context, R.color.Red) + ",1,9),"
                + "  (10,\"逛街购物\",\"file:///android_asset/shopping.png\" ," + ContextCompat.getColor(context, R.color.Green) + ",1,10),"
                + "  (11,\"运动健身\",\"file:///android_asset/sports.png\" ," + ContextCompat.getColor(context, R.color.Yellow) + ",1,11),"
                + "  (12,\"工资薪水\",\"file:///android_asset/salary.png\" ," + ContextCompat.getColor(context, R.color.Red) + ",1,12),"
                + "  (13,\"日常用品\",\"file:///android_asset/daily.png\" ," + ContextCompat.getColor(context, R.color.Purple) + ",1,13),"
                + "  (14,\"聚会聚餐\",\"file:///android_asset/gathering.png\" ," + ContextCompat.getColor(context, R.color.Deep_Orange) + ",1,14),"
                + "  (15,\"基金理财\",\"file:///android_asset/fund.png\" ," + ContextCompat.getColor(context, R.color.Lime) + ",1,15),"
                + "  (16,\"旅行旅游\",\"file:///android_asset/travel.png\" ," + ContextCompat.getColor(context, R.color.Blue) + ",1,16)");

        // Only category 12 gets DEF_PAY_TYPE 0; the other fifteen keep NULL.
        database.execSQL("UPDATE \"CATEGORY\" SET \"DEF_PAY_TYPE\" = 0 WHERE \"_id\" = 12");
    }

}
