package com.velneria.accountbook.adapter;

import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.DatabaseEntity.Record;

/**
 * Deletes one record and its balance change notes; run inside the repository's transaction.
 */
final class RecordDeleteTask implements Runnable {

    private final AccountBookRepository repository;
    private final Record record;

    RecordDeleteTask(AccountBookRepository repository, Record record) {
        this.repository = repository;
        this.record = record;
    }

    @Override
    public void run() {
        // The notes are deleted first, so none is left for a record that is already gone. Both
        // deletes run in the one transaction.
        repository.deleteBalanceChangeNotesOfRecord(record.getId());
        repository.deleteRecordById(record.getId());
    }
}
