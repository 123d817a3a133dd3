/*
 * Provides the shared import flow and find-or-create helpers for importers. importFile first
 * checks the file's extension, then asks the subclass whether the file is importable. It then runs
 * the subclass's doImport and a balance-change-note refresh together inside one repository
 * transaction. Afterwards it posts four change events and maps a null result to a generic failure
 * message. getOrCreateCategory and getOrCreateAccount look entries up by name and save new ones
 * with a random colour when nothing is found, so repeated names within one import reuse the first
 * saved entry.
 */
package com.velneria.accountbook.importer.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.BalanceChangedEvent;
import com.velneria.accountbook.event.PayAccountBalanceChangedEvent;
import com.velneria.accountbook.event.CategoriesChangedEvent;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.IdGenerator;
import com.velneria.accountbook.util.ThemeColors;
import com.velneria.accountbook.util.UriPathResolver;
import com.velneria.accountbook.export.ImportAction;
import com.velneria.meirisheng.R;

import java.io.IOException;
import java.util.concurrent.Callable;

abstract class BaseImporter implements ImportAction {
    /**
     * Holds the lower-cased expected suffix, and stays empty when none is given.
     */
    private String extension = "";

    /**
     * A null or empty extension leaves the field empty. matchesExtension then accepts any file.
     */
    BaseImporter(String definedExtension) {
        if (!TextUtils.isEmpty(definedExtension))
            this.extension = definedExtension.toLowerCase();
    }

    /**
     * The name is chosen in order: categoryName first, then otherCategoryName, then the localized
     * "other" name. The random colour and icon are picked up front, but they are only applied when
     * a new category has to be created.
     */
    Category getOrCreateCategory(final String otherCategoryName, final String categoryName, final String remark, final String from) {
        Context context = App.getInstance();
        int[] primaryColors = ThemeColors.getPrimaryColors(context);
        int categoryColor = primaryColors[(int) (Math.random() * primaryColors.length)];
        String iconUri;
        try {
            String[] assets = context.getAssets().list("");
            String iconFile = assets[(int) (Math.random() * assets.length)];
            // Draws random asset names from the asset root until one ends in .png.
            while (!iconFile.endsWith(".png")) {
                iconFile = assets[(int) (Math.random() * assets.length)];
            }
            iconUri = "file:///android_asset/" + iconFile;
        } catch (IOException e) {
            e.printStackTrace();
            // If the asset list cannot be read, a fixed icon path is used instead.
            iconUri = "file:///android_asset/0.png";
        }


        boolean needAddToDB = false;
        Category detectedCategory;
        if (!TextUtils.isEmpty(categoryName)) {
            detectedCategory = AccountBookRepository.getInstance().findCategoryByNameLike(categoryName);
            if (detectedCategory == null) {
                needAddToDB = true;
                detectedCategory = new Category();
                detectedCategory.setCategoryName(categoryName);
                detectedCategory.setCategoryIcon(iconUri);
            }
        } else if (!TextUtils.isEmpty(otherCategoryName)) {
            detectedCategory = AccountBookRepository.getInstance().findCategoryByNameLike(otherCategoryName);
            if (detectedCategory == null) {
                needAddToDB = true;
                detectedCategory = new Category();
                detectedCategory.setCategoryName(otherCategoryName);
                detectedCategory.setCategoryIcon(iconUri);
            }
        } else {
            // When neither name is given, the "other" category gets a fixed icon rather than the
            // random one.
            detectedCategory = AccountBookRepository.getInstance().findCategoryByNameLike(context.getString(R.string.other));
            if (detectedCategory == null) {
                needAddToDB = true;
                detectedCategory = new Category();
                detectedCategory.setCategoryName(context.getString(R.string.other));
                detectedCategory.setCategoryIcon("file:///android_asset/other.png");
            }
        }

        // Only newly built categories get an id, colour, active flag, serial number, remark and
        // source before they are saved. A category that already exists is returned unchanged, so
        // remark and from are ignored for it.
        if (needAddToDB) {
            detectedCategory.setCategoryId(IdGenerator.generateId());
            detectedCategory.setCategoryColor(categoryColor);
            detectedCategory.setIsActivate(true);
            // The serial number is placed after the current count. For example, with 12 categories
            // the new one gets 13.
            detectedCategory.setSerialNumber(AccountBookRepository.getInstance().countCategories() + 1);
            detectedCategory.setRemark(remark);
            detectedCategory.setFrom(from);
            AccountBookRepository.getInstance().addCategory(detectedCategory);
        }
        return detectedCategory;
    }

    /**
     * @param accountType 账户类型，为null则拿name根据关键词盲猜类型
     */
    PayAccount getOrCreateAccount(String name, Integer accountType, String remark, String from) {
        PayAccount account;
        // Empty names, the literal 无账户 and the localized empty-account name all map to the shared
        // empty account, and nothing is saved for them.
        if (TextUtils.isEmpty(name) || "无账户".equals(name) || App.getInstance().getString(R.string.empty_pay_account).equals(name)) {
            account = PayAccount.getEmptyPayAccount();
        } else {
            account = AccountBookRepository.getInstance().getPayAccountByName(name);
            if (account == null) {
                account = new PayAccount();
                account.setId(IdGenerator.generateId());
                account.setName(name);
                if (accountType == null) {
                    // The type is guessed from keywords in this order, so the first match wins.
                    // A name containing 信用 and 行, such as a bank's credit card, gets type 2, not 1.
                    if (name.contains("微信") || name.contains("支付宝") || name.contains("qq钱包") || name.contains("QQ钱包") || name.contains("余额宝")) {
                        account.setType(PayAccount.TYPE_ONLINE);
                    } else if (!name.contains("信用") && (name.contains("行") || name.contains("储蓄") || name.toLowerCase().contains("bank"))) {
                        account.setType(PayAccount.TYPE_DEPOSIT_CARD);
                    } else if (name.contains("信用")) {
                        account.setType(PayAccount.TYPE_CREDIT_CARD);
                    } else if (name.contains("应收") || name.contains("应付") || name.contains("积分") || name.contains("京豆")) {
                        account.setType(PayAccount.TYPE_VIRTUAL_PROPERTY);
                    } else {
                        account.setType(PayAccount.TYPE_CASH);
                    }
                } else {
                    account.setType(accountType);
                }

                account.setRemark(remark);
                account.setFrom(from);
                int[] primaryColors = ThemeColors.getPrimaryColors(App.getInstance());
                account.setColor(primaryColors[(int) (Math.random() * primaryColors.length)]);
                // The account is saved at once, so a later call with the same name finds it
                // instead of creating a duplicate.
                AccountBookRepository.getInstance().savePayAccount(account);
            }
        }
        return account;
    }

    @Override
    public String importFile(Context context, Uri uri) throws IOException {
        // The extension is checked before the subclass's isImportable. These two checks return
        // different messages from the subclass.
        if (!matchesExtension(context, uri)) {
            return getWrongFormatMessage(context);
        }
        if (!isImportable(context, uri)) {
            return getInvalidFileMessage(context);
        }
        // doImport and the note refresh share one transaction, and a null result from it becomes
        // the generic failure message.
        String results = AccountBookRepository.getInstance().executeInTransaction(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String res = doImport(context, uri);
                // The home-transfer preference decides whether balance-change notes are created or
                // stale ones are dropped after the import.
                if (AppPrefs.isShowTransferOnHome()) {
                    AccountBookRepository.getInstance().createBalanceChangeNotes();
                } else {
                    AccountBookRepository.getInstance().dropStaleBalanceChangeNotes();
                }
                return res;
            }
        });

        // The change events are posted after the transaction returns, whether or not the import
        // reported success.
        EventBus.post(new PayAccountBalanceChangedEvent());
        EventBus.post(new CategoriesChangedEvent());
        EventBus.post(new CategoryChangedEvent());
        EventBus.post(new BalanceChangedEvent());

        return results == null ? context.getString(R.string.import_fail) : results;
    }

    protected abstract String getWrongFormatMessage(Context context);

    protected abstract String getInvalidFileMessage(Context context);

    /**
     * The display name is checked first and the DATA path second, both lower-cased. If the
     * provider exposes neither column, the file is accepted. If the query yields no row, the path
     * resolved by UriPathResolver is checked instead. For example, extension "db" and the display
     * name "Backup.DB" give "backup.db", which matches. An empty extension accepts everything.
     */
    public boolean matchesExtension(Context context, Uri uri) {
        boolean matches;
        Cursor cursor = context.getContentResolver()
                .query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String fileName = null;
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (index >= 0) {
                fileName = cursor.getString(index);
            }
            int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            String path = "";
            if (pathIndex >= 0) {
                path = cursor.getString(pathIndex);
            }


            if (index < 0 && pathIndex < 0) {
                matches = true;
            } else {
                matches = !TextUtils.isEmpty(fileName) && fileName.toLowerCase().endsWith(extension);
                if (!matches && !TextUtils.isEmpty(path)) {
                    matches = path.toLowerCase().endsWith(extension);
                }
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            String path = UriPathResolver.getPath(context, uri);
            matches = !TextUtils.isEmpty(path) && path.toLowerCase().endsWith(extension);
        }

        return TextUtils.isEmpty(extension) || matches;
    }

    /**
     * Runs inside the transaction opened by importFile, and returning null makes importFile report
     * a generic failure.
     */
    protected abstract String doImport(final Context context, final Uri uri) throws IOException;

    public abstract boolean isImportable(Context context, Uri uri) throws IOException;

}
