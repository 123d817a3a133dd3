package com.velneria.accountbook.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookDatabase;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.DatabaseEntity.BalanceChangeNote;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.util.IdGenerator;
import com.velneria.meirisheng.R;
import com.lihb.library.KeyBoardView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A fresh book for each test; Room's LiveData queries run at once on the calling thread and their
 * results reach the screens at the next idle() of the main looper. Screens are started from the intent their caller sent.
 */
public abstract class BookScreenTest {
    protected App app;
    protected AccountBookRepository repository;
    /** stands for the caller's screen (callers start screens from their activity) */
    protected Activity caller;

    @Before
    public void setUpBook() {
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                new Handler(Looper.getMainLooper()).post(runnable);
            }

            @Override
            public boolean isMainThread() {
                return Looper.getMainLooper().getThread() == Thread.currentThread();
            }
        });
        AccountBookDatabase.setInstance(null);
        app = App.getInstance();
        repository = AccountBookRepository.getInstance();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void closeBook() {
        AccountBookDatabase.getInstance().close();
        AccountBookDatabase.setInstance(null);
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    /** The screen that the last start from the given screen asked for. */
    protected <T extends Activity> T startedScreen(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** An account with its opening balance, as the add-account screen stores it. */
    protected long account(String name, double balance) {
        PayAccount account = new PayAccount(IdGenerator.generateId(), name, 0, PayAccount.TYPE_CASH, null, null,
                repository.getPayAccountsFiltered(false, false).size() + 1);
        repository.savePayAccount(account);
        BalanceChangeNote note = new BalanceChangeNote();
        note.setPayAccountId(account.getId());
        note.setDifference(balance);
        note.setBalance(balance);
        note.setOtherPayAccountId(-1L);
        repository.saveBalanceChangeNote(note);
        return account.getId();
    }

    /** Presses the number keyboard's keys (digits, or add, subtract, decimal, opposite, done, ...). */
    protected void press(View page, String... keys) {
        KeyBoardView keyboard = page.findViewById(R.id.keyBoardView);
        for (String key : keys) {
            keyboard.findViewWithTag(key).performClick();
        }
    }

    protected String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
