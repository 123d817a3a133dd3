package com.velneria.accountbook.data;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.velneria.accountbook.App;
import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.model.DatabaseEntity.BudgetHistory;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.model.LocalSearchBean;
import com.velneria.accountbook.model.LocalSearchFilterBean;
import com.velneria.accountbook.model.MonthHistoryChartBean;
import com.velneria.accountbook.model.MonthRecordDetail;
import com.velneria.accountbook.model.StatementListItem;
import com.velneria.accountbook.model.StatisticsOverview;
import com.velneria.accountbook.model.TransferBean;
import com.velneria.accountbook.model.YearHistoryChartBean;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;
import com.velneria.accountbook.util.IdGenerator;
import com.velneria.accountbook.util.MoneyFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Flowable;
import io.reactivex.Observable;

/**
 * All reads and writes of the account book. Plain methods run on the calling thread; LiveData
 * results follow the tables they read; Flowable and Observable results do their work when
 * subscribed, on the subscriber's scheduler.
 *
 * Records: outOrIn 0 is income and 1 expense, the money is never negative, days are "yyyy-MM-dd".
 * A null day bound is open. budgetType is a {@link BudgetType}. Sums "by category" filter on a
 * category id, otherwise on a pay-account id (-1: records without an account); a null id does not
 * filter. A pay account's balance is the sum of its balance change notes' differences.
 */
public class AccountBookRepository {
    private static AccountBookRepository instance;

    private final AccountBookDatabase database;

    private AccountBookRepository(AccountBookDatabase database) {
        this.database = database;
    }

    /**
     * The repository of the app's book ("AccountBook.db").
     */
    public static synchronized AccountBookRepository getInstance() {
        // The factory can hand back a different database object than the cached repository holds.
        // A new repository then replaces the cached one, so callers never keep reading the old
        // database.
        AccountBookDatabase db = AccountBookDatabase.factory.getDatabase(App.getInstance());
        if (instance == null || instance.database != db) {
            instance = new AccountBookRepository(db);
        }
        return instance;
    }

    /**
     * A repository over another book file (an import), upgraded like the app's own.
     */
    public static AccountBookRepository obtainInstanceFor(String dbPath) {
        // This repository is not cached. Each call builds its own database over the path.
        return new AccountBookRepository(AccountBookDatabase.factory.buildDatabase(App.getInstance(), dbPath));
    }

    // ---------------------------------------------------------------- transactions, raw access

    public <T> T executeInTransaction(Callable<T> body) {
        // Runs the body in one transaction and returns the body's result.
        return database.runInTransaction(body);
    }

    /**
     * Runs the work in one transaction, on the calling thread.
     */
    public void execute(Runnable work) {
        database.runInTransaction(work);
    }

    public Cursor rawQuery(String sql, Object[] args) {
        return database.query(sql, args);
    }

    /**
     * Writes the write-ahead log into the database file, so a copy of the file holds every change.
     */
    public void walCheckpoint() {
        Cursor cursor = database.query("PRAGMA wal_checkpoint(FULL)", null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Emits the names (as given) of the tables among these that changed, after each change. A
     * change made while the observer is stopped (another screen on top) reaches it when it starts
     * again; the tracker lets go when the observer is removed.
     */
    public LiveData<Set<String>> observeTables(String... tables) {
        return new LiveData<Set<String>>() {
            private final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tables) {
                @Override
                public void onInvalidated(Set<String> changed) {
                    // The tracker calls this off the main thread, so postValue is needed here.
                    // Several changes that arrive before the main thread runs reach observers as
                    // the last set only.
                    postValue(changed);
                }
            };

            @Override
            protected void onActive() {
                database.getInvalidationTracker().addObserver(observer);
            }

            @Override
            protected void onInactive() {
                // A stopped observer is still counted by hasObservers, so the tracker keeps this
                // registration and the change is held for it. The tracker observer is removed only
                // when no observer is left.
                if (!hasObservers()) {
                    database.getInvalidationTracker().removeObserver(observer);
                }
            }
        };
    }

    private <T> LiveData<T> observe(Callable<T> query, String... tables) {
        // The query reruns whenever one of these tables changes, and only while the LiveData is
        // observed.
        return database.getInvalidationTracker().createLiveData(tables, query);
    }

    // ---------------------------------------------------------------- records

    public void saveRecord(Record record) {
        database.getRecordDao().save(record);
    }

    /**
     * Adds the records, replacing those with the same ids.
     */
    public void updateRecords(List<Record> records) {
        database.getRecordDao().saveAll(records);
    }

    public Record findRecordById(long id) {
        return database.getRecordDao().findById(id);
    }

    public LiveData<Record> observeRecord(long id) {
        return database.getRecordDao().observeById(id);
    }

    public List<Record> getAllRecords() {
        return database.getRecordDao().getAll();
    }

    public LiveData<List<Record>> getRecordsOfDay(String day) {
        return database.getRecordDao().observeOfDay(day);
    }

    /**
     * The days that have records, oldest first.
     */
    public LiveData<List<String>> getRecordDates() {
        return database.getRecordDao().observeDates();
    }

    /**
     * The day of the first record (the start of "all time"); null without records.
     */
    public String getFirstRecordDate() {
        return database.getRecordDao().getFirstDate();
    }

    public LiveData<Long> getRecordCount() {
        return database.getRecordDao().observeCount();
    }

    /**
     * The number of records in the category; above 0 means the category is in use.
     */
    public long countRecordsOfCategory(Long categoryId) {
        // A null id counts as unused and runs no query.
        return categoryId == null ? 0 : database.getRecordDao().countOfCategory(categoryId);
    }

    public void deleteRecordById(long recordId) {
        database.getRecordDao().delete(recordId);
    }

    public void clearRecords() {
        database.getRecordDao().deleteAll();
    }

    /**
     * Deletes every record, as clearRecords does; pay accounts are not touched.
     */
    public void delAccountRecord() {
        database.getRecordDao().deleteAll();
    }

    public void setSyncedState(boolean synced) {
        // Only records and categories get the flag here; notes, accounts and budgets keep theirs.
        database.getSyncDao().setRecordsSynced(synced);
        database.getSyncDao().setCategoriesSynced(synced);
    }

    // ---------------------------------------------------------------- categories

    /**
     * Adds the category, or replaces the one with its id.
     */
    public void addCategory(Category category) {
        database.getCategoryDao().save(category);
    }

    public void insertCategories(List<Category> categories) {
        database.getCategoryDao().saveAll(categories);
    }

    public void updateCategory(Category category) {
        database.getCategoryDao().update(category);
    }

    public void deleteCategory(Category category) {
        database.getCategoryDao().delete(category);
    }

    public void updateCategoryList(List<Category> categories) {
        database.getCategoryDao().updateAll(categories);
    }

    public Category getCategory(Long id) {
        return id == null ? null : database.getCategoryDao().findById(id);
    }

    /**
     * A category whose name contains the text, the exact name first; null when none.
     */
    public Category findCategoryByNameLike(String name) {
        return database.getCategoryDao().findByNameLike(name);
    }

    public List<Category> getAllCategories() {
        return database.getCategoryDao().getAll();
    }

    /**
     * The active categories in their order.
     */
    public LiveData<List<Category>> observeCategories() {
        return database.getCategoryDao().observeByActive(true);
    }

    /**
     * The inactive categories, which can be switched on again.
     */
    public LiveData<List<Category>> observeCategoryOptions() {
        return database.getCategoryDao().observeByActive(false);
    }

    public LiveData<Integer> getCategoryCount() {
        return database.getCategoryDao().observeCount();
    }

    public int countCategories() {
        return database.getCategoryDao().count();
    }

    public void delCategories() {
        database.getCategoryDao().deleteAll();
    }

    // ---------------------------------------------------------------- pay accounts

    /**
     * Adds the account, or replaces the one with its id.
     */
    public void savePayAccount(PayAccount account) {
        database.getPayAccountDao().save(account);
    }

    public void updatePayAccounts(List<PayAccount> accounts) {
        database.getPayAccountDao().saveAll(accounts);
    }

    public PayAccount getPayAccount(Long id) {
        return id == null ? null : database.getPayAccountDao().findById(id);
    }

    public PayAccount getPayAccountByName(String name) {
        return database.getPayAccountDao().findByName(name);
    }

    /**
     * The accounts in their order.
     *
     * @param activeOnly       leave out hidden accounts
     * @param withEmptyAccount add the empty account ("no account") at the end
     */
    public List<PayAccount> getPayAccountsFiltered(boolean activeOnly, boolean withEmptyAccount) {
        // The DAO's list is changed in place. The empty account, when asked for, always comes
        // last.
        List<PayAccount> accounts = activeOnly ? database.getPayAccountDao().getShown() : database.getPayAccountDao().getAll();
        if (withEmptyAccount) {
            accounts.add(PayAccount.getEmptyPayAccount());
        }
        return accounts;
    }

    public LiveData<List<PayAccount>> observePayAccounts() {
        return database.getPayAccountDao().observeAll();
    }

    public LiveData<Integer> getPayAccountCount() {
        return database.getPayAccountDao().observeCount();
    }

    public void delAccount() {
        database.getPayAccountDao().deleteAll();
    }

    // ---------------------------------------------------------------- balances

    public double calculateBalanceOf(long payAccountId) {
        return database.getBalanceChangeNoteDao().sumOf(payAccountId);
    }

    /**
     * The total balance of the accounts counted in the total.
     */
    public double sumAccountBalances() {
        return database.getBalanceChangeNoteDao().sumOfIncluded();
    }

    /**
     * The account's balance just after the note.
     */
    public LiveData<Double> observeBalanceUpToNote(long payAccountId, long noteId) {
        return database.getBalanceChangeNoteDao().observeBalanceUpTo(payAccountId, noteId);
    }

    /**
     * The account's balance just after the record's note.
     */
    public LiveData<Double> observeBalance(long payAccountId, long recordId) {
        return database.getBalanceChangeNoteDao().observeBalanceUpToRecord(payAccountId, recordId);
    }

    // ---------------------------------------------------------------- balance change notes

    /**
     * Adds the note, or replaces the one with its id; returns its id.
     */
    public Long saveBalanceChangeNote(BalanceChangeNote note) {
        // The note object is not given the row id. Callers of a note without an id must use the
        // returned value.
        long rowId = database.getBalanceChangeNoteDao().save(note);
        // A note that already has an id keeps it; otherwise the insert's row id stands for it.
        return note.getId() != null ? note.getId() : rowId;
    }

    public void saveBalanceChangeNotes(List<BalanceChangeNote> notes) {
        database.getBalanceChangeNoteDao().saveAll(notes);
    }

    /**
     * Saves the notes together, e.g. both sides of a transfer.
     */
    public void saveBalanceChangeNotes(BalanceChangeNote... notes) {
        saveBalanceChangeNotes(Arrays.asList(notes));
    }

    public BalanceChangeNote findBalanceChangeNoteById(Long id) {
        return id == null ? null : database.getBalanceChangeNoteDao().findById(id);
    }

    public LiveData<BalanceChangeNote> observeBalanceChangeNote(long id) {
        return database.getBalanceChangeNoteDao().observeById(id);
    }

    public List<BalanceChangeNote> getAllBalanceChangeNotes() {
        return database.getBalanceChangeNoteDao().getAll();
    }

    /**
     * A null id deletes nothing.
     */
    public void deleteBalanceChangeNote(Long id) {
        if (id != null) {
            database.getBalanceChangeNoteDao().delete(id);
        }
    }

    public void deleteBalanceChangeNotesOfRecord(Long recordId) {
        if (recordId != null) {
            database.getBalanceChangeNoteDao().deleteOfRecord(recordId);
        }
    }

    /**
     * Deletes the balance change notes and the budgets.
     */
    public void deleteBalanceChangeNotesAndBudgets() {
        database.getBalanceChangeNoteDao().deleteAll();
        database.getBudgetHistoryDao().deleteAll();
    }

    /**
     * Gives every record without a note its note (pay account -1 when it has no account), so that
     * every record shows in the balance change list.
     */
    public void createBalanceChangeNotes() {
        long now = System.currentTimeMillis();
        // The records are read once, before the loop. Each record is saved with its note id, so a
        // later call does not return it again.
        for (Record record : database.getSyncDao().getRecordsWithoutNote()) {
            BalanceChangeNote note = new BalanceChangeNote();
            note.setId(IdGenerator.generateId());
            note.setRecordId(record.getId());
            note.setCreateAt(now);
            // Falls back to the current time when the record's day and time do not parse.
            Date day = DateUtil.parseDate(record.getCreateDate() + " " + record.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
            note.setChangeAt(day != null ? day.getTime() : now);
            // Income adds and expense subtracts. An expense of 30 gives -30.
            note.setDifference(record.getOutOrIn() == 0 ? record.getMoney() : -record.getMoney());
            Long payAccountId = record.getPayAccountId();
            note.setPayAccountId(payAccountId != null ? payAccountId : PayAccount.EMPTY_ACCOUNT_ID);
            // The account's sum includes the notes saved earlier in this loop, so the balances run
            // on. With a sum of 100 and -30, the balance is 70. Notes without an account hold only
            // their own difference.
            note.setBalance(payAccountId != null ? calculateBalanceOf(payAccountId) + note.getDifference() : note.getDifference());
            note.setRemark(record.getRemark());
            // The note is saved before the record points at it.
            saveBalanceChangeNote(note);
            record.setBalanceChangeNoteId(note.getId());
            saveRecord(record);
        }
    }

    /**
     * Drops the notes of records that are gone and of records without a pay account, and unlinks
     * records from notes that are gone: every account's balance then follows its records again.
     */
    public void dropStaleBalanceChangeNotes() {
        // The notes go first, so records whose notes are deleted here are unlinked in the next
        // step too.
        database.getSyncDao().deleteNotesWithoutRecord();
        database.getSyncDao().unlinkRecordsWithoutNote();
    }

    // ---------------------------------------------------------------- sums and statements

    public double sumMoneyFiltered(String from, String to, int outOrIn, @BudgetType int budgetType) {
        return sumMoneyFiltered(from, to, outOrIn, budgetType, false, null);
    }

    /**
     * @param id a category id (byCategory) or pay-account id; null: every record
     */
    public double sumMoneyFiltered(String from, String to, int outOrIn, @BudgetType int budgetType, boolean byCategory, Long id) {
        Where where = new Where().range(from, to).type(outOrIn).budget(budgetType).owner(byCategory, id);
        // IFNULL makes "no matching record" 0 instead of null.
        return queryDouble("SELECT IFNULL(SUM(r.MONEY), 0) FROM RECORD r WHERE " + where, where.args());
    }

    /**
     * One item per category of the matching records, the largest total first. moneyOfAll is the
     * total of all items; unless ignorePrevious, each item also carries the same span of days
     * just before (previous...).
     *
     * @param ids category ids as an SQL list text, e.g. "(3, 7)"; null: every category
     */
    public List<StatementListItem> queryCategoryStatements(String from, String to, int outOrIn, @BudgetType int budgetType,
                                                           String ids, boolean ignorePrevious) {
        return queryStatements(true, from, to, outOrIn, budgetType, ids, ignorePrevious);
    }

    /**
     * The Java form of the Kotlin call with defaults: bit 16 of the mask leaves out ids (null),
     * bit 32 ignorePrevious (false).
     */
    public static List<StatementListItem> queryCategoryStatements$default(AccountBookRepository repository, String from, String to,
                                                                          int outOrIn, int budgetType, String ids,
                                                                          boolean ignorePrevious, int mask, Object unused) {
        // Only ids and ignorePrevious have defaults; other bits of the mask are ignored. With bit
        // 32 set, ignorePrevious is false whatever was passed.
        return repository.queryCategoryStatements(from, to, outOrIn, budgetType, (mask & 16) != 0 ? null : ids,
                (mask & 32) == 0 && ignorePrevious);
    }

    /**
     * As queryCategoryStatements, one item per pay account (categoryId holds the account id, -1
     * for records without an account).
     */
    public List<StatementListItem> queryPayAccountStatements(String from, String to, int outOrIn, @BudgetType int budgetType,
                                                             String ids, boolean ignorePrevious) {
        return queryStatements(false, from, to, outOrIn, budgetType, ids, ignorePrevious);
    }

    public static List<StatementListItem> queryPayAccountStatements$default(AccountBookRepository repository, String from, String to,
                                                                            int outOrIn, int budgetType, String ids,
                                                                            boolean ignorePrevious, int mask, Object unused) {
        return repository.queryPayAccountStatements(from, to, outOrIn, budgetType, (mask & 16) != 0 ? null : ids,
                (mask & 32) == 0 && ignorePrevious);
    }

    public LiveData<List<StatementListItem>> observeCategoryStatements(String from, String to, int outOrIn, @BudgetType int budgetType) {
        // CATEGORY is watched too, because item names, colours and icons come from it.
        return observe(() -> queryCategoryStatements(from, to, outOrIn, budgetType, null, false), "RECORD", "CATEGORY");
    }

    public LiveData<List<StatementListItem>> observePayAccountStatements(String from, String to, int outOrIn, @BudgetType int budgetType) {
        // PAY_ACCOUNT is watched too, because item names, colours and icons come from it.
        return observe(() -> queryPayAccountStatements(from, to, outOrIn, budgetType, null, false), "RECORD", "PAY_ACCOUNT");
    }

    private List<StatementListItem> queryStatements(boolean byCategory, String from, String to, int outOrIn, int budgetType,
                                                    String ids, boolean ignorePrevious) {
        List<StatementListItem> items = new ArrayList<>();
        double total = 0;
        for (Object[] group : queryGroups(byCategory, from, to, outOrIn, budgetType, ids)) {
            StatementListItem item = new StatementListItem();
            // The element types follow queryGroups: Long id, Integer count, Double total.
            long id = (Long) group[0];
            item.setCategoryId(id);
            item.setCount((Integer) group[1]);
            item.setMoneyOfCategory((Double) group[2]);
            item.setDateFrom(from);
            item.setDateTo(to);
            item.setType(outOrIn);
            item.setCategory(byCategory);
            item.setBudgetType(budgetType);
            if (byCategory) {
                Category category = getCategory(id);
                // Records whose category is gone still get an item, under the Category.unknow()
                // placeholder.
                if (category == null) {
                    category = Category.unknow();
                }
                item.setCategoryName(category.getCategoryName());
                item.setCategoryColor(category.getCategoryColor());
                item.setCategoryIcon(category.getCategoryIcon());
            } else {
                PayAccount account = getPayAccount(id);
                // Id -1, or an account that is gone, is shown as the empty account.
                if (account == null) {
                    account = PayAccount.getEmptyPayAccount();
                }
                item.setCategoryName(account.getName());
                item.setCategoryColor(account.getColor());
                item.setCategoryIcon(account.getIconPath());
            }
            total += item.getMoneyOfCategory();
            items.add(item);
        }
        Map<Long, Object[]> previous = new HashMap<>();
        String previousFrom = null;
        String previousTo = null;
        // A previous span exists only when both ends are given. An open range gets no comparison,
        // and hasPreviousData stays unset.
        if (!ignorePrevious && from != null && to != null) {
            // the same number of days, ending the day before
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtil.parseDate(from));
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            previousTo = DateUtil.formatDate(calendar.getTime());
            // previousTo is the day before from. previousFrom is daysBetween(from, to) days before
            // that, so the span ends where the current one starts.
            calendar.add(Calendar.DAY_OF_MONTH, -DateUtil.daysBetween(from, to));
            previousFrom = DateUtil.formatDate(calendar.getTime());
            // The previous span uses the same type, budget and id filters as the current one.
            for (Object[] group : queryGroups(byCategory, previousFrom, previousTo, outOrIn, budgetType, ids)) {
                previous.put((Long) group[0], group);
            }
        }
        for (StatementListItem item : items) {
            item.setMoneyOfAll(total);
            item.setPercentage((float) (item.getMoneyOfCategory() / total));
            // Items with nothing in the previous span get count 0 and money 0. Ids that appear
            // only in the previous span are not listed.
            if (previousFrom != null) {
                Object[] group = previous.get(item.getCategoryId());
                item.setHasPreviousData(true);
                item.setPreviousDateFrom(previousFrom);
                item.setPreviousDateTo(previousTo);
                item.setPreviousCount(group != null ? (Integer) group[1] : 0);
                item.setPreviousMoneyOfCategory(group != null ? (Double) group[2] : 0);
            }
        }
        return items;
    }

    /**
     * Rows of {id, count, total}, the largest total first.
     */
    private List<Object[]> queryGroups(boolean byCategory, String from, String to, int outOrIn, int budgetType, String ids) {
        // Records without an account group under -1, the same key owner() filters on.
        String key = byCategory ? "r.CATEGORY_ID" : "IFNULL(r.PAY_ACCOUNT_ID, -1)";
        Where where = new Where().range(from, to).type(outOrIn).budget(budgetType).in(key, ids);
        List<Object[]> groups = new ArrayList<>();
        // The key text goes into the SQL as is; only the dates, type and ids are bound.
        try (Cursor cursor = database.query(new SimpleSQLiteQuery("SELECT " + key + ", COUNT(*), SUM(r.MONEY) FROM RECORD r WHERE "
                + where + " GROUP BY " + key + " ORDER BY SUM(r.MONEY) DESC", where.args()))) {
            while (cursor.moveToNext()) {
                groups.add(new Object[]{cursor.getLong(0), cursor.getInt(1), cursor.getDouble(2)});
            }
        }
        return groups;
    }

    /**
     * Income and expense totals and counts over the range.
     *
     * @param ids        category (byCategory) or pay-account ids as an SQL list text; null: all
     */
    public LiveData<StatisticsOverview> observeStatisticsOverview(String from, String to, @BudgetType int budgetType,
                                                                  String ids, boolean byCategory) {
        return observe(() -> {
            // There is no type filter here; the CASE sums split income and expense from the same
            // rows.
            Where where = new Where().range(from, to).budget(budgetType)
                    .in(byCategory ? "r.CATEGORY_ID" : "IFNULL(r.PAY_ACCOUNT_ID, -1)", ids);
            StatisticsOverview overview = new StatisticsOverview();
            overview.setDateFrom(from);
            overview.setDateTo(to);
            try (Cursor cursor = database.query(new SimpleSQLiteQuery("SELECT "
                    + "IFNULL(SUM(CASE WHEN r.OUT_OR_IN = 0 THEN r.MONEY END), 0), IFNULL(SUM(CASE WHEN r.OUT_OR_IN = 1 THEN r.MONEY END), 0), "
                    + "COUNT(CASE WHEN r.OUT_OR_IN = 0 THEN 1 END), COUNT(CASE WHEN r.OUT_OR_IN = 1 THEN 1 END) "
                    + "FROM RECORD r WHERE " + where, where.args()))) {
                // An aggregate with no GROUP BY always returns exactly one row, so moveToFirst
                // always finds it.
                cursor.moveToFirst();
                overview.setSumMoneyIn(cursor.getDouble(0));
                overview.setSumMoneyOut(cursor.getDouble(1));
                overview.setCountRecordIn(cursor.getInt(2));
                overview.setCountRecordOut(cursor.getInt(3));
            }
            return overview;
        }, "RECORD");
    }

    // ---------------------------------------------------------------- lists by day

    /**
     * A page of all records, newest first, each day led by its header.
     */
    public List<Object> loadMonthRecordDetailPage(int page, int size) {
        // -2 makes the headers total both types over all records.
        return new ArrayList<>(recordPage(new Where(), page, size, -2, false, null));
    }

    public Flowable<List<Object>> getMonthRecordDetailFlowable(int page, int size) {
        return Flowable.fromCallable(() -> loadMonthRecordDetailPage(page, size));
    }

    /**
     * A page of the records of the range, as loadMonthRecordDetailPage.
     */
    public Flowable<List<Object>> getRecordDetailFlowable(int page, int size, String from, String to) {
        return Flowable.fromCallable(() -> new ArrayList<>(recordPage(new Where().range(from, to), page, size, -2, false, null)));
    }

    /**
     * A page of the records a statement item counts, with day headers totalling the same type for
     * the same category or account.
     */
    public Observable<List<MonthRecordDetail>> getStatementDetails(StatementListItem item, boolean isCategory,
                                                                   @BudgetType int budgetType, int page, int size) {
        return Observable.fromCallable(() -> recordPage(new Where().range(item.getDateFrom(), item.getDateTo()).type(item.getType())
                        .budget(budgetType).owner(isCategory, item.getCategoryId()),
                page, size, item.getType(), isCategory, item.getCategoryId()));
    }

    public Observable<LocalSearchBean> searchRecords(LocalSearchFilterBean filter, int page, int size) {
        return Observable.fromCallable(() -> {
            Where where = new Where().range(filter.getStartDate(), filter.getEndDate());
            // Filter type 0 means both types, 1 means income (outOrIn 0), and any other value
            // means expense.
            if (filter.getType() != 0) {
                where.type(filter.getType() == 1 ? 0 : 1);
            }
            if (!TextUtils.isEmpty(filter.getKeyWord())) {
                // A % or _ in the keyword itself still acts as a LIKE wildcard.
                String like = "%" + filter.getKeyWord() + "%";
                where.and("(r.REMARK LIKE ? OR r.CATEGORY_ID IN (SELECT _id FROM CATEGORY WHERE CATEGORY_NAME LIKE ?) "
                        + "OR r.PAY_ACCOUNT_ID IN (SELECT _id FROM PAY_ACCOUNT WHERE NAME LIKE ?))", like, like, like);
            }
            List<MonthRecordDetail> list = recordPage(where, page, size, -2, false, null);
            // The count and totals cover every matching record, not just this page.
            try (Cursor cursor = database.query(new SimpleSQLiteQuery("SELECT COUNT(*), COUNT(DISTINCT r.CATEGORY_ID), "
                    + "IFNULL(SUM(CASE WHEN r.OUT_OR_IN = 0 THEN r.MONEY END), 0), IFNULL(SUM(CASE WHEN r.OUT_OR_IN = 1 THEN r.MONEY END), 0) "
                    + "FROM RECORD r WHERE " + where, where.args()))) {
                cursor.moveToFirst();
                return new LocalSearchBean(list, page, cursor.getInt(0), cursor.getInt(1), cursor.getDouble(2), cursor.getDouble(3));
            }
        });
    }

    /**
     * Page `page` (from 1) of `size` matching records, newest first, with a header before the
     * first record of each day, unless the page goes on with the day the previous page ended in.
     * The header totals the day's records of its type (-2: both), for the category or account
     * when id is given.
     */
    private List<MonthRecordDetail> recordPage(Where where, int page, int size, int headerType, boolean byCategory, Long id) {
        // A page below 1 counts as 1. Page 3 of size 20 starts at offset 40.
        int offset = Math.max(page - 1, 0) * size;
        // r._id breaks ties between equal times, so the order, and the record each page starts on,
        // stays stable from one call to the next.
        String sql = "SELECT r.* FROM RECORD r WHERE " + where + " ORDER BY r.CREATE_DATE DESC, r.CREATE_TIME DESC, r._id DESC LIMIT ? OFFSET ?";
        String lastDay = null;
        if (offset > 0) {
            // LIMIT 1 OFFSET offset-1 fetches the record just before this page. Its day tells
            // whether the page continues that day without a new header. The where values come
            // first, then LIMIT, then OFFSET, as the placeholders appear.
            List<Record> before = database.getRecordDao().query(new SimpleSQLiteQuery(sql, where.args(1, offset - 1)));
            lastDay = before.isEmpty() ? null : before.get(0).getCreateDate();
        }
        List<MonthRecordDetail> details = new ArrayList<>();
        for (Record record : database.getRecordDao().query(new SimpleSQLiteQuery(sql, where.args(size, offset)))) {
            // A null lastDay never equals a day, so the first page always starts with a header.
            if (!record.getCreateDate().equals(lastDay)) {
                lastDay = record.getCreateDate();
                details.add(dayHeader(lastDay, headerType, byCategory, id));
            }
            details.add(new MonthRecordDetail(record));
        }
        return details;
    }

    private MonthRecordDetail dayHeader(String day, int type, boolean byCategory, Long id) {
        MonthRecordDetail header = new MonthRecordDetail(day);
        header.setType(type);
        header.setShowByCategory(byCategory);
        header.setSpecificCategoryId(id);
        // The header's totals ignore the list's budget filter and headerType; type is only
        // recorded on the header. Each header costs two queries.
        header.setMoneyIn(sumMoneyFiltered(day, day, 0, BudgetType.ALL, byCategory, id));
        header.setMoneyOut(sumMoneyFiltered(day, day, 1, BudgetType.ALL, byCategory, id));
        return header;
    }

    /**
     * A page of the balance change list: records (Record) and transfers (TransferBean) by their
     * balance change notes, newest first, each day led by its header (a MonthRecordDetail).
     */
    public List<Object> getBalanceChangeDetailPage(int page, int size) {
        return getBalanceChangeDetailPage(page, size, null);
    }

    /**
     * @param lastDay the day of the last item already shown; its header is not repeated
     */
    private List<Object> getBalanceChangeDetailPage(int page, int size, String lastDay) {
        int offset = Math.max(page - 1, 0) * size;
        // An empty text is treated as no lastDay and is worked out from the note just before the
        // page.
        if (TextUtils.isEmpty(lastDay)) {
            lastDay = null;
            if (offset > 0) {
                // This call takes the offset first, then the count.
                List<BalanceChangeNote> before = database.getBalanceChangeNoteDao().getShownPage(offset - 1, 1);
                lastDay = before.isEmpty() ? null : DateUtil.formatDate(new Date(before.get(0).getChangeAt()));
            }
        }
        List<Object> items = new ArrayList<>();
        for (BalanceChangeNote note : database.getBalanceChangeNoteDao().getShownPage(offset, size)) {
            Object item;
            if (note.getRecordId() != null) {
                item = findRecordById(note.getRecordId());
            } else {
                try {
                    item = TransferBean.fromBalanceChangeNote(note);
                } catch (IllegalArgumentException e) {
                    item = null; // the other account is gone
                }
            }
            // Skipped notes still use up the page size, so a page can hold fewer than size items.
            if (item == null) {
                continue;
            }
            String day = DateUtil.formatDate(new Date(note.getChangeAt()));
            if (!day.equals(lastDay)) {
                lastDay = day;
                // The totals come from the day's records, so transfers, which have no record, add
                // nothing to them.
                items.add(dayHeader(day, -2, false, null));
            }
            items.add(item);
        }
        return items;
    }

    public Flowable<List<Object>> getBalanceChangeDetailFlowable(int page, int size) {
        return getBalanceChangeDetailFlowable(page, size, null);
    }

    public Flowable<List<Object>> getBalanceChangeDetailFlowable(int page, int size, String lastDay) {
        return Flowable.fromCallable(() -> getBalanceChangeDetailPage(page, size, lastDay));
    }

    // ---------------------------------------------------------------- charts

    /**
     * Income and expense per day from one moment's day to another's.
     *
     * @param fillEmptyDays also give the days without records, as zeros
     */
    public Flowable<List<MonthHistoryChartBean>> getDailyHistoryChart(long from, long to, boolean fillEmptyDays) {
        return Flowable.fromCallable(() -> {
            String first = DateUtil.formatDate(new Date(from));
            String last = DateUtil.formatDate(new Date(to));
            Where where = new Where().range(first, last);
            Map<String, float[]> days = new HashMap<>();
            List<String> order = new ArrayList<>();
            try (Cursor cursor = database.query(new SimpleSQLiteQuery("SELECT r.CREATE_DATE, "
                    + "IFNULL(SUM(CASE WHEN r.OUT_OR_IN = 0 THEN r.MONEY END), 0), IFNULL(SUM(CASE WHEN r.OUT_OR_IN = 1 THEN r.MONEY END), 0) "
                    + "FROM RECORD r WHERE " + where + " GROUP BY r.CREATE_DATE ORDER BY r.CREATE_DATE", where.args()))) {
                while (cursor.moveToNext()) {
                    // The sums are narrowed to float for the chart.
                    days.put(cursor.getString(0), new float[]{cursor.getFloat(1), cursor.getFloat(2)});
                    order.add(cursor.getString(0));
                }
            }
            if (fillEmptyDays) {
                // The found days are replaced by every day from first to last, both included. Days
                // without records get zeros further down.
                order.clear();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtil.parseDate(first));
                // Comparing "yyyy-MM-dd" texts orders them as days.
                for (String day = first; day.compareTo(last) <= 0; day = DateUtil.formatDate(calendar.getTime())) {
                    order.add(day);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            List<MonthHistoryChartBean> beans = new ArrayList<>();
            for (String day : order) {
                float[] money = days.get(day);
                beans.add(new MonthHistoryChartBean(day, money != null ? money[0] : 0, money != null ? money[1] : 0));
            }
            return beans;
        });
    }

    /**
     * Income and expense of the twelve accounting months of the year (each starting on the first
     * day setting).
     */
    public Flowable<List<YearHistoryChartBean>> getYearHistoryChart(int year) {
        return Flowable.fromCallable(() -> {
            List<YearHistoryChartBean> beans = new ArrayList<>();
            for (int month = 1; month <= 12; month++) {
                // Month m's accounting month runs from its first-day setting into month m+1, so
                // December's reaches into the next year. Each month costs two sum queries.
                String[] days = monthDays(String.format(Locale.US, "%04d-%02d", year, month));
                beans.add(new YearHistoryChartBean(String.format(Locale.US, "%02d", month), days[0], days[1],
                        (float) sumMoneyFiltered(days[0], days[1], 0, BudgetType.ALL),
                        (float) sumMoneyFiltered(days[0], days[1], 1, BudgetType.ALL)));
            }
            return beans;
        });
    }

    // ---------------------------------------------------------------- budgets

    /**
     * The budget of the month ("yyyy-MM") as text: its own, or the one set for every month.
     */
    public String getFormattedBudget(String month) {
        return MoneyFormatter.format(budgetOf(month));
    }

    /**
     * Sets the month's budget; unless onlyThisMonth, it also becomes the budget of every month
     * without one of its own.
     */
    public void saveBudget(String month, double budget, boolean onlyThisMonth) {
        if (!onlyThisMonth) {
            // Only then does the amount become the default for months without their own entry.
            AppPrefs.setBudgetNum(budget);
        }
        // The day span is stored with the entry. Changing the first-day setting later does not
        // move the days of months already saved.
        String[] days = monthDays(month);
        BudgetHistory history = new BudgetHistory();
        history.setMonth(month);
        history.setBudget(budget);
        history.setDateFrom(days[0]);
        history.setDateTo(days[1]);
        database.getBudgetHistoryDao().save(history);
    }

    public void deleteAllBudgetHistories() {
        database.getBudgetHistoryDao().deleteAll();
    }

    /**
     * The current accounting month's budget; 0 when none is set. A month that runs on the budget
     * set for every month gets its own history entry with it.
     */
    public double getBudgetOfMonth() {
        String month = currentMonth();
        BudgetHistory history = database.getBudgetHistoryDao().find(month);
        if (history != null) {
            return history.getBudget();
        }
        double budget = AppPrefs.getBudgetValue();
        // A default of 0 or less is returned without writing an entry. onlyThisMonth keeps the
        // setting from being written back.
        if (budget > 0) {
            saveBudget(month, budget, true);
        }
        return budget;
    }

    /**
     * What is left of the current month's budget after its expense counted in the budget, as
     * text.
     */
    public CharSequence getCurrentBudgetBalance() {
        double budget = getBudgetOfMonth();
        String[] days = monthDays(currentMonth());
        // Negative when the included expense is more than the budget.
        return MoneyFormatter.format(budget - sumMoneyFiltered(days[0], days[1], 1, BudgetType.INCLUDED));
    }

    /**
     * The monthly budgets, the latest month first, each with its expense counted in the budget.
     */
    public Observable<List<BudgetHistory>> getBudgetHistories(int page, int size) {
        return Observable.fromCallable(() -> {
            // Called for its side effect, so the current month has an entry before the page is
            // read.
            getBudgetOfMonth();
            List<BudgetHistory> histories = database.getBudgetHistoryDao().getPage(Math.max(page - 1, 0) * size, size);
            for (BudgetHistory history : histories) {
                // Entries without stored days use the current first-day setting.
                String[] days = history.getDateFrom() != null ? new String[]{history.getDateFrom(), history.getDateTo()}
                        : monthDays(history.getMonth());
                history.setSumMoneyOfOut(sumMoneyFiltered(days[0], days[1], 1, BudgetType.INCLUDED));
            }
            return histories;
        });
    }

    public List<BudgetHistory> getAllBudgetHistories() {
        return database.getBudgetHistoryDao().getAll();
    }

    public void saveBudgetHistories(List<BudgetHistory> histories) {
        database.getBudgetHistoryDao().saveAll(histories);
    }

    private double budgetOf(String month) {
        BudgetHistory history = database.getBudgetHistoryDao().find(month);
        // Unlike getBudgetOfMonth, a month without an entry is not given one here.
        return history != null ? history.getBudget() : AppPrefs.getBudgetValue();
    }

    private static String currentMonth() {
        // The accounting month is named by the "yyyy-MM" it starts in.
        return DateUtil.getMonthStart(AppPrefs.getFirstDay()).substring(0, 7);
    }

    /**
     * First and last day of an accounting month ("yyyy-MM"): from its first day setting to the day
     * before the next month's.
     */
    private static String[] monthDays(String month) {
        int firstDay = AppPrefs.getFirstDay();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.parseDate(month + "-01"));
        // The setting is capped at the month's length. A setting of 31 in a 30-day month starts on
        // the 30th.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(firstDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        String from = DateUtil.formatDate(calendar.getTime());
        // Going to day 1 first lets the month step land in the next month, whatever day was set.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(firstDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // The day before the next start. With setting 1, that is the month's last day; with 15,
        // the next month's 14th.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new String[]{from, DateUtil.formatDate(calendar.getTime())};
    }

    // ---------------------------------------------------------------- query building

    private double queryDouble(String sql, Object[] args) {
        try (Cursor cursor = database.query(new SimpleSQLiteQuery(sql, args))) {
            // No row gives 0.
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }

    /**
     * The WHERE clause of a record query (records as "r"), its values bound as parameters.
     */
    private static final class Where {
        private static final Pattern NUMBER = Pattern.compile("-?\\d+");
        /**
         * Starting from "1" lets every condition be joined with " AND ", and with no condition
         * every row matches.
         */
        private final StringBuilder clause = new StringBuilder("1");
        private final List<Object> args = new ArrayList<>();

        Where and(String condition, Object... values) {
            clause.append(" AND ").append(condition);
            // Values are added in the order their conditions are, so placeholders and values stay
            // in step.
            Collections.addAll(args, values);
            return this;
        }

        Where range(String from, String to) {
            if (from != null) {
                and("r.CREATE_DATE >= ?", from);
            }
            return to != null ? and("r.CREATE_DATE <= ?", to) : this;
        }

        Where type(int outOrIn) {
            return and("r.OUT_OR_IN = ?", outOrIn);
        }

        Where budget(int budgetType) {
            if (budgetType == BudgetType.INCLUDED) {
                // A null EXCEPT_BUDGET counts as included. EXCEPTED needs exactly 1, and any other
                // budget type adds no filter.
                return and("(r.EXCEPT_BUDGET IS NULL OR r.EXCEPT_BUDGET = 0)");
            }
            return budgetType == BudgetType.EXCEPTED ? and("r.EXCEPT_BUDGET = 1") : this;
        }

        Where owner(boolean byCategory, Long id) {
            if (id == null) {
                return this;
            }
            // For accounts, -1 matches records without an account.
            return and(byCategory ? "r.CATEGORY_ID = ?" : "IFNULL(r.PAY_ACCOUNT_ID, -1) = ?", id);
        }

        /**
         * @param ids an SQL list text such as "(3, 7)"; its numbers are bound one by one
         */
        Where in(String column, String ids) {
            // A null ids does not filter. A text with no numbers, such as "()", matches nothing.
            if (ids == null) {
                return this;
            }
            List<Object> values = new ArrayList<>();
            Matcher matcher = NUMBER.matcher(ids);
            // Only the digit runs are used, each bound as a long: "(3, 7)" gives "IN (?, ?)" with
            // 3 and 7. A number too long for a long throws NumberFormatException.
            while (matcher.find()) {
                values.add(Long.parseLong(matcher.group()));
            }
            if (values.isEmpty()) {
                return and("0");
            }
            StringBuilder marks = new StringBuilder("?");
            for (int i = 1; i < values.size(); i++) {
                marks.append(", ?");
            }
            return and(column + " IN (" + marks + ")", values.toArray());
        }

        Object[] args(Object... more) {
            // A copy is made, so one Where can give values to several queries. recordPage does
            // this with different LIMIT and OFFSET values.
            List<Object> all = new ArrayList<>(args);
            Collections.addAll(all, more);
            return all.toArray();
        }

        @Override
        public String toString() {
            return clause.toString();
        }
    }
}
