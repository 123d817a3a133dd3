/*
 * Checks repository sums, category statements, account balances, budgets and paged lists against
 * data saved through small helpers. setUp clears the AccountBookDatabase instance before
 * AccountBookRepository.getInstance, so the repository works on a newly opened database. tearDown
 * closes that database and clears the instance again. Amounts are checked with a 0.001 tolerance,
 * since they are doubles.
 */
package com.velneria.accountbook.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velneria.accountbook.model.BudgetType;
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.model.DatabaseEntity.BudgetHistory;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.model.MonthRecordDetail;
import com.velneria.accountbook.model.StatementListItem;
import com.velneria.accountbook.model.TransferBean;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Records, transfers and budgets saved through the repository come back with the right sums and
 * balances.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBookRepositoryTest {
    private AccountBookRepository repository;

    @Before
    public void setUp() {
        // The instance is cleared first so the repository does not bind to a database left open by
        // another test class.
        AccountBookDatabase.setInstance(null);
        repository = AccountBookRepository.getInstance();
    }

    @After
    public void tearDown() {
        // Close comes before clearing the field; once it is null, the open connection could no
        // longer be reached.
        AccountBookDatabase.getInstance().close();
        AccountBookDatabase.setInstance(null);
    }

    /**
     * payAccountId null means the record has no account. exceptBudget true leaves the record out
     * of budget sums.
     */
    private Record record(long id, double money, String day, int outOrIn, long categoryId, Long payAccountId, boolean exceptBudget) {
        Record record = TestRecords.record(id, money, day, outOrIn, categoryId);
        record.setPayAccountId(payAccountId);
        record.setExceptBudget(exceptBudget);
        repository.saveRecord(record);
        return record;
    }

    /**
     * otherPayAccountId is -1 for a plain balance change, the other account's id for one half of a
     * transfer, or null.
     */
    private BalanceChangeNote note(long id, long payAccountId, double difference, long changeAt, Long otherPayAccountId) {
        BalanceChangeNote note = new BalanceChangeNote();
        note.setId(id);
        note.setPayAccountId(payAccountId);
        note.setDifference(difference);
        note.setChangeAt(changeAt);
        note.setOtherPayAccountId(otherPayAccountId);
        return note;
    }

    private void account(long id, String name, boolean inclusive) {
        PayAccount account = new PayAccount(id, name, 0, PayAccount.TYPE_CASH, null, null, (int) id);
        account.setInclusive(inclusive);
        repository.savePayAccount(account);
    }

    @Test
    public void sumsCountRecordsByTypeBudgetAndOwner() {
        record(1, 30, "2022-03-01", 1, 2, 5L, false);
        record(2, 20, "2022-03-02", 1, 3, null, true);
        record(3, 500, "2022-03-02", 0, 12, 5L, false);
        record(4, 99, "2022-04-01", 1, 2, 5L, false);

        // March expenses are 30 + 20 = 50, and the April 99 is outside the range. Budgeted
        // spending is 30, excepted spending 20, and the only income is 500.
        assertEquals(50, repository.sumMoneyFiltered("2022-03-01", "2022-03-31", 1, BudgetType.ALL), 0.001);
        assertEquals(30, repository.sumMoneyFiltered("2022-03-01", "2022-03-31", 1, BudgetType.INCLUDED), 0.001);
        assertEquals(20, repository.sumMoneyFiltered("2022-03-01", "2022-03-31", 1, BudgetType.EXCEPTED), 0.001);
        assertEquals(500, repository.sumMoneyFiltered("2022-03-01", "2022-03-31", 0, BudgetType.ALL), 0.001);
        // Null dates span every month. 129 = 30 + 99, records 1 and 4 only.
        assertEquals(129, repository.sumMoneyFiltered(null, null, 1, BudgetType.ALL, true, 2L), 0.001);
        // Of March's expenses, only record 2's 20 passes this filter.
        assertEquals(20, repository.sumMoneyFiltered("2022-03-01", "2022-03-31", 1,
                BudgetType.ALL, false, -1L), 0.001);
    }

    @Test
    public void statementsShareTheTotalAndCarryThePreviousSpan() {
        record(1, 30, "2022-03-01", 1, 2, null, false);
        record(2, 10, "2022-03-02", 1, 3, null, false);
        record(3, 60, "2022-03-03", 1, 2, null, false);
        record(4, 8, "2022-02-27", 1, 2, null, false);

        // Category 2 has 30 + 60 = 90 of 100, so 0.9 over two records. The previous span has the
        // same three days, from 2022-02-26 to 2022-02-28, and holds the 8 of the 27th.
        List<StatementListItem> items = AccountBookRepository.queryCategoryStatements$default(repository,
                "2022-03-01", "2022-03-03", 1, BudgetType.ALL, null, false, 48, null);

        assertEquals(2, items.size());
        StatementListItem first = items.get(0);
        assertEquals(Long.valueOf(2), first.getCategoryId());
        assertEquals(90, first.getMoneyOfCategory(), 0.001);
        assertEquals(100, first.getMoneyOfAll(), 0.001);
        assertEquals(0.9f, first.getPercentage(), 0.001f);
        assertEquals(2, first.getCount());
        assertEquals("2022-02-26", first.getPreviousDateFrom());
        assertEquals("2022-02-28", first.getPreviousDateTo());
        assertEquals(8, first.getPreviousMoneyOfCategory(), 0.001);
        // The "(3)" string with true narrows the result to one of the two categories.
        assertEquals(1, repository.queryCategoryStatements("2022-03-01", "2022-03-03", 1, BudgetType.ALL, "(3)", true).size());
    }

    @Test
    public void transfersMoveBalancesBetweenAccounts() {
        account(1, "现金", true);
        account(2, "银行卡", true);
        account(3, "公积金", false);
        // Opening amounts of 500, 1000 and 70, with other account -1 so they are not transfers.
        repository.saveBalanceChangeNotes(note(11, 1, 500, 1000, -1L), note(12, 2, 1000, 1000, -1L), note(13, 3, 70, 1000, -1L));
        BalanceChangeNote out = note(21, 1, -120, 2000, 2L);
        BalanceChangeNote in = note(22, 2, 120, 2000, 1L);
        // Each half of the transfer stores the other's id; this is what the second delete below
        // follows.
        out.setOtherBalanceChangeNoteId(22L);
        in.setOtherBalanceChangeNoteId(21L);
        repository.saveBalanceChangeNotes(out, in);

        // 500 − 120 = 380 and 1000 + 120 = 1120. The total 380 + 1120 = 1500 leaves out account
        // 3's 70, since that account is not inclusive.
        assertEquals(380, repository.calculateBalanceOf(1), 0.001);
        assertEquals(1120, repository.calculateBalanceOf(2), 0.001);
        assertEquals(1500, repository.sumAccountBalances(), 0.001);

        // Deleting both halves of the transfer restores the opening balances.
        repository.deleteBalanceChangeNote(21L);
        repository.deleteBalanceChangeNote(out.getOtherBalanceChangeNoteId());
        assertEquals(500, repository.calculateBalanceOf(1), 0.001);
        assertEquals(1000, repository.calculateBalanceOf(2), 0.001);
    }

    @Test
    public void budgetLeftIsTheMonthsBudgetLessItsBudgetedExpense() {
        String today = DateUtil.getToday();
        String month = DateUtil.getMonthStart(AppPrefs.getFirstDay()).substring(0, 7);
        // A 1000 budget for this month, against a 300 budgeted expense, a 50 excepted expense and
        // a 900 income.
        repository.saveBudget(month, 1000, true);
        record(1, 300, today, 1, 2, null, false);
        record(2, 50, today, 1, 2, null, true);
        record(3, 900, today, 0, 12, null, false);

        assertEquals(1000, repository.getBudgetOfMonth(), 0.001);
        // Only the budgeted 300 counts: 1000 − 300 = 700.00. The income and the excepted 50 do
        // not.
        assertEquals("700.00", repository.getCurrentBudgetBalance().toString());
        // blockingFirst takes the first list the stream emits. This month's entry comes first, and
        // its expense sum is 300.
        BudgetHistory history = repository.getBudgetHistories(1, 24).blockingFirst().get(0);
        assertEquals(month, history.getMonth());
        assertEquals(300, history.getSumMoneyOfOut(), 0.001);
    }

    @Test
    public void pagesOfRecordsDoNotRepeatADaysHeader() {
        record(1, 1, "2022-03-02", 1, 2, null, false);
        record(2, 2, "2022-03-02", 1, 2, null, false);
        record(3, 4, "2022-03-01", 0, 2, null, false);

        // The page size is 1. Page 1 opens with the 2022-03-02 header, whose expense is 1 + 2 =
        // 3.00; its income string is empty because there is no income that day.
        List<Object> first = repository.loadMonthRecordDetailPage(1, 1);
        List<Object> second = repository.loadMonthRecordDetailPage(2, 1);
        List<Object> third = repository.loadMonthRecordDetailPage(3, 1);

        MonthRecordDetail header = (MonthRecordDetail) first.get(0);
        assertTrue(header.isHeader);
        assertEquals("2022-03-02", header.header);
        assertEquals("3.00", header.getMoneyOutString());
        assertEquals("", header.getMoneyInString());
        // Page 2 holds only the second record of that day, with no repeated header. Page 3 starts
        // the next day's header.
        assertEquals(1, second.size());
        assertFalse(((MonthRecordDetail) second.get(0)).isHeader);
        assertEquals("2022-03-01", ((MonthRecordDetail) third.get(0)).header);
    }

    @Test
    public void balanceChangeListShowsRecordsAndTransfers() {
        account(1, "现金", true);
        account(2, "银行卡", true);
        Record record = record(1, 25, "2022-03-02", 1, 2, 1L, false);
        // The record's note at noon on 2022-03-02 carries its record id. Note 32 is a transfer of
        // −5 to account 2 on 2022-03-01, and note 33 has time 0 and no other account.
        BalanceChangeNote recordNote = note(31, 1, -25, DateUtil.parseDate("2022-03-02 12:00:00", "yyyy-MM-dd HH:mm:ss").getTime(), null);
        recordNote.setRecordId(record.getId());
        repository.saveBalanceChangeNote(recordNote);
        repository.saveBalanceChangeNotes(note(32, 1, -5, DateUtil.parseDate("2022-03-01", "yyyy-MM-dd").getTime(), 2L),
                note(33, 1, 100, 0, -1L));

        List<Object> items = repository.getBalanceChangeDetailPage(1, 10);

        // The four items are a header and the record for 2022-03-02, then a header and the −5
        // transfer for 2022-03-01. Note 33 is not among them.
        assertEquals(4, items.size());
        assertEquals("2022-03-02", ((MonthRecordDetail) items.get(0)).header);
        assertEquals(Long.valueOf(1), ((Record) items.get(1)).getId());
        assertEquals("2022-03-01", ((MonthRecordDetail) items.get(2)).header);
        assertEquals(-5, ((TransferBean) items.get(3)).getMoney(), 0.001);
    }
}
