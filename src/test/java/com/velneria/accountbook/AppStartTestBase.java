package com.velneria.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.velneria.accountbook.data.AccountBookDatabase;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.data.TestRecords;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.activity.FlashActivity;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.IdGenerator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import updateserver.UpdateServer;

/**
 * Starts the app as the launcher does, on a fresh book, with the update check pointed at the
 * local stand-in (started by each test with the version data it needs).
 */
abstract class AppStartTestBase {
    protected Application app;
    protected AccountBookRepository repository;
    protected UpdateServer server;
    /** Started screens, closed after the test: they leave the (static) event bus with it. */
    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();
    /** The last MainActivity started from the launcher. */
    protected ActivityController<MainActivity> mainScreen;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        // Dropped so this test does not reuse the previous test's database.
        AccountBookDatabase.setInstance(null);
        repository = AccountBookRepository.getInstance();
        // Tests that need other values change these after this: sameVersionShowsItsReleaseNoteOnce
        // lowers the version code to 70, and the forced-update test sets the ignored version to
        // 73.
        AppPrefs.setAllTours(false);
        AppPrefs.setVersionCode(71);
        AppPrefs.setIgnoreVersion(-2);
        // AppPrefs holds the first test's preferences for the whole run: undo what other tests set.
        AppPrefs.setShowTransferOnHome(false);
        // Background work runs in place, so each screen is complete when the main looper is idle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void closeApp() {
        // Destroyed in the order they were started.
        for (ActivityController<?> screen : started) {
            screen.pause().stop().destroy();
        }
        // Without the reset, the in-place IO scheduler would carry over into tests that do not
        // extend this class.
        RxJavaPlugins.reset();
        if (server != null) {
            server.stop();
        }
        // Closed before being forgotten, so the files of this test's database are released.
        AccountBookDatabase.getInstance().close();
        AccountBookDatabase.setInstance(null);
        // FileProvider keeps its roots for the JVM, but each test has its own data folders
        try {
            // sCache is a private FileProvider field. If it is renamed, every test fails here
            // through the AssertionError.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The release notes hold a backslash followed by n, not a line break.
     * newerVersionOffersTheUpdateUntilIgnored expects the dialog to show a real line break.
     */
    protected void updateServer(int versionCode, boolean force) throws Exception {
        server = UpdateServer.start(0, new UpdateServer.Version("Mi", versionCode, "V" + versionCode,
                "first\\nsecond", "http://127.0.0.1:1/app-" + versionCode + ".apk", force));
        // Stored only after start, once the server's URL is known.
        AppPrefs.putString(AppConstants.KEY_UPDATE_SERVER_URL, server.getUrl());
    }

    /** FlashActivity started with this intent; returns the intent it started in turn. */
    protected Intent throughFlash(Intent intent) {
        // setup() runs create, start and resume. FlashActivity must have finished itself by then.
        ActivityController<FlashActivity> controller = Robolectric.buildActivity(FlashActivity.class, intent).setup();
        started.add(controller);
        Activity flash = controller.get();
        assertEquals(true, flash.isFinishing());
        // Each call takes the next started intent off the queue, so a later call does not see this
        // one again.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** The launcher's intent through FlashActivity to MainActivity, which is started and shown. */
    protected MainActivity startFromLauncher() {
        Intent next = throughFlash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        started.add(controller);
        // Kept so tests can pause and resume home, as if another screen came on top.
        mainScreen = controller;
        MainActivity main = controller.get();
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room's LiveData answers on its own thread: waits until the screen shows the answer. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about 4 s, before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met");
    }

    protected Record record(double money, String day, int outOrIn) {
        // A fresh id for each record, so saving one never replaces another.
        Record record = TestRecords.record(IdGenerator.generateId(), money, day, outOrIn, 1L);
        // Records count against the budget: the 910 left in homeAndUserCentreShowWhatWasSaved is
        // 1000 minus 90.
        record.setExceptBudget(false);
        repository.saveRecord(record);
        return record;
    }
}
