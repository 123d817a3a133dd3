package com.velneria.accountbook.ui.activity;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import com.velneria.accountbook.data.AccountBookDatabase;

import org.junit.rules.ExternalResource;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * A new book per test, and Room's LiveData queries and the screens' Rx work run on the calling
 * thread, so that a screen shows its data as soon as it is set up.
 */
public class SyncTasksRule extends ExternalResource {

    @Override
    protected void before() {
        // Room's LiveData queries and anything else on ArchTaskExecutor run inline. isMainThread
        // answers true so main-thread checks pass on the test thread.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public boolean isMainThread() {
                return true;
            }
        });
        // Trampoline runs each Rx task on the calling thread, so a subscription has finished by
        // the time the screen is read.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Clearing the instance makes the next getInstance open a new, empty book for this test.
        AccountBookDatabase.setInstance(null);
    }

    @Override
    protected void after() {
        // A test may never touch the database, so the instance can still be null here.
        if (AccountBookDatabase.getInstance() != null) {
            AccountBookDatabase.getInstance().close();
            AccountBookDatabase.setInstance(null);
        }
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        // Clearing the delegate hands the executors back before the next test.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }
}
