/*
 * Tests the gesture lock screen by driving it with touch events on its lock view, key events,
 * alert dialogs and a shadow fingerprint sensor, then checking the stored preferences and whether
 * the screen finishes or starts another. setUp stores the pattern "0125" and zeroes the wrong-try
 * count and time, and each test relies on that unless it changes the pattern itself. tearDown
 * removes the pattern and closes any database a test opened. The draw helper turns grid indices
 * into touch coordinates, unlockScreen builds the lock screen without extras, and confirm presses
 * the positive button of the newest dialog.
 */
package com.velneria.accountbook.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookDatabase;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.activity.setting.SettingActivity;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J16: the lock set and removed from the settings switch and shown when the app comes back; as
 * the App's return check and MainActivity open it (no extras): wrong tries and the lock-out, the
 * reset that wipes the book, fingerprint unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityLockTest {

    @Before
    public void setUp() {
        // Drops any database instance left from an earlier test before the lock preferences are
        // written.
        AccountBookDatabase.setInstance(null);
        // The stored "0125" is what draw with points 0, 1, 2 and 5 enters, as the unlock checks
        // below show.
        AppPrefs.setLauncherPassword("0125");
        // A zero count and a zero time mean no lock-out carries over from an earlier test.
        AppPrefs.setLastErrorLauncherPasswordTimes(0);
        AppPrefs.setLastErrorLauncherPasswordTime(0L);
    }

    @After
    public void tearDown() {
        AppPrefs.setLauncherPassword(null);
        // Closing happens only when a test opened the database, since the reset test is the only
        // one that saves records here.
        if (AccountBookDatabase.getInstance() != null) {
            AccountBookDatabase.getInstance().close();
        }
        AccountBookDatabase.setInstance(null);
    }

    /** Draws through the points of the 3x3 grid (0..8, row by row). */
    static void draw(Activity lockScreen, int... points) {
        View lock = lockScreen.findViewById(R.id.lock);
        // Cells are a third of the shorter side and the grid is centred, so a 900 by 1200 view
        // gives cell 300, left 0 and top 150.
        float cell = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
        float left = (lock.getWidth() - cell * 3) / 2f;
        float top = (lock.getHeight() - cell * 3) / 2f;
        long t = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < points.length; i++) {
            // Point 5 is column 5 % 3 = 2 and row 5 / 3 = 1, so with the sizes above it lands at x
            // = 750 and y = 600.
            x = left + cell * (points[i] % 3) + cell / 2;
            y = top + cell * (points[i] / 3) + cell / 2;
            // The first point goes down and each later one moves, all stamped with the same time
            // t.
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event at the last point ends the drawing; with no points it would be a bare up at
        // 0, 0.
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Activity unlockScreen() {
        // The intent carries only the component, so the screen opens in its plain unlock mode;
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity(SecurityLockActivity.class,
                new Intent().setClassName(App.getInstance(), SecurityLockActivity.class.getName())).setup().get();
    }

    private static void confirm() {
        // Idling first lets a dialog shown by a posted step exist before it is looked up, and
        // idling after runs what the click posts.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Closes a screen the way the system does once it has finished. */
    private static void close(ActivityController<?> screen) {
        // The destroy step matters to the settings test, which goes on using the same application
        // after each lock screen.
        screen.pause().stop().destroy();
    }

    @Test
    public void settingsSwitchSetsTheGestureUnlocksOnReturnAndRemovesIt() {
        // With no stored pattern the switch starts unchecked.
        AppPrefs.setLauncherPassword(null);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(App.getInstance(), SettingActivity.class)).setup();
        Switch lockSwitch = settings.get().findViewById(R.id.launcher_password_switch);
        assertFalse(lockSwitch.isChecked());

        // switch on: the pattern is drawn twice; too few points and a different second drawing are refused
        lockSwitch.performClick();
        // The switch starts the lock screen for a result, and the same intent later hands the
        // result back to the settings screen.
        Intent setIntent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        ActivityController<SecurityLockActivity> set = Robolectric.buildActivity(SecurityLockActivity.class, setIntent).setup();
        // Three points are fewer than the screen accepts, so only the tip toast follows.
        draw(set.get(), 0, 1, 2);
        assertEquals(App.getInstance().getString(R.string.least_points_connection_tip), ShadowToast.getTextOfLatestToast());
        draw(set.get(), 0, 1, 2, 5);
        // A second drawing that differs from the first stores nothing, as the next check shows.
        draw(set.get(), 0, 1, 2, 4);
        assertFalse(AppPrefs.hasLauncherPassword());
        draw(set.get(), 0, 1, 2, 5);
        // Two equal drawings store the pattern and finish the screen.
        draw(set.get(), 0, 1, 2, 5);
        assertTrue(set.get().isFinishing());
        close(set);
        // The result is delivered by hand, and the switch shows checked only after it.
        shadowOf(settings.get()).receiveResult(setIntent, Activity.RESULT_OK, null);
        assertTrue(lockSwitch.isChecked());

        // the app goes to the background and comes back: the lock screen opens over it
        settings.pause().stop();
        // Pausing, stopping and then restarting the settings screen stands in for leaving the app
        // and coming back.
        settings.restart().resume();
        Intent lockIntent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SecurityLockActivity.class.getName(), lockIntent.getComponent().getClassName());
        ActivityController<SecurityLockActivity> unlock = Robolectric.buildActivity(SecurityLockActivity.class, lockIntent).setup();
        // A wrong pattern keeps the lock screen open.
        draw(unlock.get(), 0, 3, 6, 7);
        assertFalse(unlock.get().isFinishing());
        draw(unlock.get(), 0, 1, 2, 5);
        assertTrue(unlock.get().isFinishing());
        close(unlock);

        // switch off: the pattern is asked for once more, then removed
        lockSwitch.performClick();
        Intent removeIntent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        ActivityController<SecurityLockActivity> remove = Robolectric.buildActivity(SecurityLockActivity.class, removeIntent).setup();
        // One correct drawing removes the stored pattern even before the result reaches the
        // settings screen.
        draw(remove.get(), 0, 1, 2, 5);
        assertFalse(AppPrefs.hasLauncherPassword());
        shadowOf(settings.get()).receiveResult(removeIntent, Activity.RESULT_OK, null);
        assertFalse(lockSwitch.isChecked());
    }

    @Test
    public void theScreenBehindTheLockOpensOnlyAfterTheGesture() {
        AppPrefs.setLauncherPassword("0125");
        Intent history = new Intent(App.getInstance(), HistoryActivity.class);
        // The extras name the screen to open once unlocked and put the screen in the mode the next
        // test checks.
        Intent locked = new Intent().setClassName(App.getInstance(), SecurityLockActivity.class.getName())
                .putExtra("nextIntent", history).putExtra("changerState", true);
        Activity lock = Robolectric.buildActivity(SecurityLockActivity.class, locked).setup().get();
        // Back starts nothing, so the screen behind stays closed.
        lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(App.getInstance()).getNextStartedActivity());

        // A fresh lock screen is built because the first one has already handled the back key.
        lock = Robolectric.buildActivity(SecurityLockActivity.class, locked).setup().get();
        draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        // The start is read from the application because the lock screen starts the next screen
        // through it.
        assertEquals(HistoryActivity.class.getName(), shadowOf(App.getInstance()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tenWrongTriesLockOutUntilTheWaitIsOver() {
        Activity lock = unlockScreen();
        // Each of the ten drawings is wrong.
        for (int i = 0; i < 10; i++) {
            draw(lock, 0, 3, 6, 7);
        }
        // After ten wrong drawings the stored count reads 1, not 10, and the countdown is shown.
        assertEquals(1, AppPrefs.getLastErrorLauncherPasswordTimes());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.countdownView).getVisibility());
        draw(lock, 0, 1, 2, 5);
        assertFalse("the right pattern is not checked while locked out", lock.isFinishing());

        // Moving the last error time 11 seconds into the past ends the wait, so the right pattern
        // is checked again and the count goes back to 0.
        AppPrefs.setLastErrorLauncherPasswordTime(System.currentTimeMillis() - 11_000L);
        draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals(0, AppPrefs.getLastErrorLauncherPasswordTimes());
    }

    @Test
    public void resetWipesTheBookAfterThreeConfirmations() {
        AccountBookRepository repository = AccountBookRepository.getInstance();
        Record record = new Record();
        record.setId(1L);
        record.setMoney(12.5);
        record.setCreateDate("2024-03-01");
        record.setCreateTime("08:00:00");
        record.setOutOrIn(1);
        record.setCategoryId(1L);
        // One saved record; the categories check shows the book also holds categories before the
        // reset.
        repository.saveRecord(record);
        assertFalse(repository.getAllCategories().isEmpty());

        Activity lock = unlockScreen();
        // The reset asks three times, and the book still holds its record after the second answer.
        lock.findViewById(R.id.btn_reset_password).performClick();
        confirm();
        confirm();
        assertFalse(repository.getAllRecords().isEmpty());
        confirm();

        // After the third answer the records, the categories and the pattern are all gone, and the
        // lock screen finishes.
        assertTrue(repository.getAllRecords().isEmpty());
        assertTrue(repository.getAllCategories().isEmpty());
        assertFalse(AppPrefs.hasLauncherPassword());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fingerprintUnlocksWhereTheDeviceHasOne() {
        Context app = App.getInstance();
        // Without the fingerprint feature the icon stays hidden.
        assertEquals(View.GONE, unlockScreen().findViewById(R.id.iv_finger_print).getVisibility());

        // The device gets the feature, detected hardware and one enrolled fingerprint.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ActivityController<SecurityLockActivity> screen = Robolectric.buildActivity(SecurityLockActivity.class,
                new Intent().setClassName(app, SecurityLockActivity.class.getName())).setup();
        // the sensor listens again after the lock screen has been in the background
        screen.pause().stop().start().resume();
        Activity lock = screen.get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.iv_finger_print).getVisibility());
        fingerprints.authenticationSucceeds();
        // The success callback is posted, so the main looper runs it before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(lock.isFinishing());
        // A screen opened without extras only finishes on success and starts nothing.
        assertNull(shadowOf(lock).getNextStartedActivity());
    }
}
