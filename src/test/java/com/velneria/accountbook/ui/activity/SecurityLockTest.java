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
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.App;
import com.velneria.accountbook.data.AccountBookDatabase;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * J16: the lock screen as the App's return check and MainActivity open it (no extras): wrong
 * tries and the lock-out, the reset that wipes the book, fingerprint unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityLockTest {

    @Before
    public void setUp() {
        AccountBookDatabase.setInstance(null);
        AppPrefs.setLauncherPassword("0125");
        AppPrefs.setLastErrorLauncherPasswordTimes(0);
        AppPrefs.setLastErrorLauncherPasswordTime(0L);
    }

    @After
    public void tearDown() {
        AppPrefs.setLauncherPassword(null);
        if (AccountBookDatabase.getInstance() != null) {
            AccountBookDatabase.getInstance().close();
        }
        AccountBookDatabase.setInstance(null);
    }

    /** Draws through the points of the 3x3 grid (0..8, row by row). */
    static void draw(Activity lockScreen, int... points) {
        View lock = lockScreen.findViewById(R.id.lock);
        float cell = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
        float left = (lock.getWidth() - cell * 3) / 2f;
        float top = (lock.getHeight() - cell * 3) / 2f;
        long t = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < points.length; i++) {
            x = left + cell * (points[i] % 3) + cell / 2;
            y = top + cell * (points[i] / 3) + cell / 2;
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Activity unlockScreen() {
        return Robolectric.buildActivity(SecurityLockActivity.class,
                new Intent().setClassName(App.getInstance(), SecurityLockActivity.class.getName())).setup().get();
    }

    private static void confirm() {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tenWrongTriesLockOutUntilTheWaitIsOver() {
        Activity lock = unlockScreen();
        for (int i = 0; i < 10; i++) {
            draw(lock, 0, 3, 6, 7);
        }
        assertEquals(1, AppPrefs.getLastErrorLauncherPasswordTimes());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.countdownView).getVisibility());
        draw(lock, 0, 1, 2, 5);
        assertFalse("the right pattern is not checked while locked out", lock.isFinishing());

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
        repository.saveRecord(record);
        assertFalse(repository.getAllCategories().isEmpty());

        Activity lock = unlockScreen();
        lock.findViewById(R.id.btn_reset_password).performClick();
        confirm();
        confirm();
        assertFalse(repository.getAllRecords().isEmpty());
        confirm();

        assertTrue(repository.getAllRecords().isEmpty());
        assertTrue(repository.getAllCategories().isEmpty());
        assertFalse(AppPrefs.hasLauncherPassword());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fingerprintUnlocksWhereTheDeviceHasOne() {
        Context app = App.getInstance();
        assertEquals(View.GONE, unlockScreen().findViewById(R.id.iv_finger_print).getVisibility());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        Activity lock = unlockScreen();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.iv_finger_print).getVisibility());
        fingerprints.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertTrue(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());
    }
}
