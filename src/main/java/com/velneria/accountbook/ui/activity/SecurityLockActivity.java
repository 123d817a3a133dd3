/*
 * Shows a gesture-pattern lock screen that sets a launcher password, unlocks with a saved one, or
 * (outside changer mode) confirms the saved pattern and then removes it. Fingerprint unlock is
 * offered as an alternative, and a timed lockout follows repeated failures. Callers go through the
 * Companion, which puts the changerState flag and an optional nextIntent into the extras. initData
 * calls initLockState to read them and pick the toolbar, then wires up the gesture view's
 * listeners. Lockout state is kept in AppPrefs as a last-failure time and a failure count.
 * onResume and isLockedOut read it, and the gesture and fingerprint callbacks write it.
 */
package com.velneria.accountbook.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.Fragment;

import com.velneria.accountbook.App;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.BalanceChangedEvent;
import com.velneria.accountbook.event.CategoriesChangedEvent;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.event.UserInfoChangedEvent;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ExitHelper;
import com.velneria.accountbook.util.FingerprintHelper;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.view.CountdownView;
import com.velneria.meirisheng.R;
import com.syd.oden.gesturelock.view.GestureLockViewGroup;

import java.util.HashMap;
import java.util.concurrent.Callable;

public final class SecurityLockActivity extends BaseActivity {
    public static final Companion companion = new Companion();
    /**
     * Created lazily and filled by findCachedViewById; it maps a view id to the view found for it
     * for as long as the activity lives.
     */
    private HashMap viewCache;

    /**
     * Calls findViewById only when the cache has no view for the id. A null result is stored too,
     * so an id with no view is looked up again on every later call.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    /**
     * The activity to open once the lock is passed. It comes from the "nextIntent" extra and is
     * cleared on the back key.
     */
    private Intent nextIntent;
    /**
     * Stays true unless an extra overrides it. Together with whether a launcher password exists,
     * it chooses between the set-password, unlock and confirm behaviours across the whole class.
     */
    private boolean isChangerMode = true;
    private FingerprintManagerCompat.AuthenticationCallback authCallback;
    /**
     * Non-null only while a fingerprint session may be running. startFingerprintAuth creates it
     * and stopFingerprintAuth cancels it and drops it.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Always requests changer mode, which gives the set-password or unlock screen rather than the
     * confirm screen.
     */
    public static final void launchForResult(Object actOrFragment, int requestCode) {
        companion.launchForResult(actOrFragment, requestCode, true);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Passing a nextIntent forces changerState to true. With no nextIntent no extras are
         * added, and initLockState falls back to its default of true, so both paths end in the
         * same mode.
         */
        public final void start(Context context, Intent nextIntent) {
            Intent intent = new Intent(context, SecurityLockActivity.class);
            if (nextIntent != null) {
                intent.putExtra("nextIntent", nextIntent);
                intent.putExtra("changerState", true);
            }
            context.startActivity(intent);
        }

        /**
         * Activity is tested before Context because every Activity is also a Context. Only
         * Activity and Fragment callers receive a result; a plain Context just starts the screen.
         * Any other object, or a Fragment that has no context, starts nothing.
         */
        public final void launchForResult(Object actOrFragment, int requestCode, boolean isChanger) {
            Context context;
            if (actOrFragment instanceof Activity) {
                context = (Context) actOrFragment;
            } else if (actOrFragment instanceof Fragment) {
                context = ((Fragment) actOrFragment).getContext();
            } else if (actOrFragment instanceof Context) {
                context = (Context) actOrFragment;
            } else {
                return;
            }
            if (context != null) {
                Intent intent = new Intent(context, SecurityLockActivity.class);
                intent.putExtra("changerState", isChanger);
                if (actOrFragment instanceof Activity) {
                    ((Activity) actOrFragment).startActivityForResult(intent, requestCode);
                } else if (actOrFragment instanceof Fragment) {
                    ((Fragment) actOrFragment).startActivityForResult(intent, requestCode);
                } else if (actOrFragment instanceof Context) {
                    ((Context) actOrFragment).startActivity(intent);
                }
            }
        }
    }

    /**
     * There are three outcomes. Changer mode without a saved password shows the set-password
     * toolbar. Changer mode with a password, or no changer mode and no password, hides the app bar
     * so the screen acts as a full lock. No changer mode with a password shows the confirm
     * toolbar. The reset button is hidden only in the two toolbar cases.
     */
    private final void initLockState() {
        Bundle bundle = this.extras;
        this.nextIntent = bundle != null ? (Intent) bundle.getParcelable("nextIntent") : null;
        this.isChangerMode = bundle != null ? bundle.getBoolean("changerState", this.isChangerMode) : this.isChangerMode;
        if (this.isChangerMode && !AppPrefs.hasLauncherPassword()) {
            setupToolbar(getString(R.string.set_launcher_password));
            Button button = (Button) findCachedViewById(R.id.btn_reset_password);
            if (button != null) {
                button.setVisibility(8);
                return;
            }
            return;
        } else if (this.isChangerMode || !AppPrefs.hasLauncherPassword()) {
            LinearLayout appBar = this.appBarLayout;
            if (appBar != null) {
                appBar.setVisibility(8);
                return;
            }
            return;
        } else {
            setupToolbar(getString(R.string.confirm_launcher_password));
            Button button = (Button) findCachedViewById(R.id.btn_reset_password);
            if (button != null) {
                button.setVisibility(8);
                return;
            }
            return;
        }
    }

    /**
     * Sensing starts only when unlocking a saved password and FingerprintHelper reports it is
     * available; otherwise the icon is just hidden. onResume calls this, so sensing restarts every
     * time the screen comes back to the front.
     */
    private final void startFingerprintAuth() {
        if (this.isChangerMode && AppPrefs.hasLauncherPassword() && FingerprintHelper.isAvailable(this.mContext)) {
            ImageView imageView = (ImageView) findCachedViewById(R.id.iv_finger_print);
            if (imageView != null) {
                imageView.setVisibility(0);
            }
            // The callback is built once and reused for later sessions. Only the cancellation
            // signal is renewed.
            if (this.authCallback == null) {
                this.authCallback = new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        ToastUtil.showToastRes(R.string.error_finger_print);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errorMessage) {
                        String message;
                        super.onAuthenticationError(errorCode, errorMessage);
                        // code 5: the authentication was cancelled, no toast for that
                        if (errorCode != 5) {
                            if (errorMessage != null) {
                                message = errorMessage.toString();
                            } else {
                                message = null;
                            }
                            ToastUtil.showToast(message);
                        }
                        ImageView icon = (ImageView) SecurityLockActivity.this.findCachedViewById(R.id.iv_finger_print);
                        if (icon != null) {
                            icon.setVisibility(8);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        AppPrefs.setLastErrorLauncherPasswordTime(0L);
                        AppPrefs.setLastErrorLauncherPasswordTimes(0);
                        SecurityLockActivity.this.finish();
                    }
                };
            }
            if (this.cancellationSignal == null) {
                this.cancellationSignal = new CancellationSignal();
            }
            FingerprintHelper.authenticate(this.mContext, this.authCallback, this.cancellationSignal);
            return;
        }
        ImageView imageView = (ImageView) findCachedViewById(R.id.iv_finger_print);
        if (imageView != null) {
            imageView.setVisibility(8);
        }
    }

    /**
     * Can be called repeatedly; with no signal it only hides the icon. finish, onStop and the back
     * key all call it, so sensing is cancelled whenever the screen closes, stops or is backed out
     * of.
     */
    private final void stopFingerprintAuth() {
        CancellationSignal cancellationSignal = this.cancellationSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            this.cancellationSignal = null; // a cancelled signal can't start the next session
        }
        ImageView imageView = (ImageView) findCachedViewById(R.id.iv_finger_print);
        if (imageView != null) {
            imageView.setVisibility(8);
        }
    }

    /**
     * The user must accept this dialog and then a second one before clearAllData runs. Cancelling
     * either dialog leaves everything as it was.
     */
    private final void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.delete_all_record_tip));
        builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder againBuilder = new AlertDialog.Builder(SecurityLockActivity.this.mContext);
                againBuilder.setTitle(SecurityLockActivity.this.getString(R.string.notice));
                againBuilder.setMessage(SecurityLockActivity.this.getString(R.string.delete_all_record_again_tip));
                againBuilder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface againDialog, int againWhich) {
                        SecurityLockActivity.this.clearAllData();
                    }
                });
                againBuilder.setNegativeButton(17039360, null);
                againBuilder.show();
            }
        });
        builder.setNegativeButton(17039360, null);
        builder.show();
    }

    /**
     * Deletes four data sets inside one repository transaction. It then posts change events so
     * other screens can refresh, removes the saved gesture and closes the screen.
     */
    private final void clearAllData() {
        final AccountBookRepository repository = AccountBookRepository.getInstance();
        repository.executeInTransaction(new Callable<Void>() {
            @Override
            public final Void call() {
                repository.deleteBalanceChangeNotesAndBudgets();
                repository.delAccount();
                repository.delAccountRecord();
                repository.delCategories();
                return null;
            }
        });
        EventBus.post(new CategoryChangedEvent());
        EventBus.post(new CategoriesChangedEvent());
        EventBus.post(new BalanceChangedEvent());
        EventBus.post(new UserInfoChangedEvent());
        GestureLockViewGroup gestureLockViewGroup = (GestureLockViewGroup) findCachedViewById(R.id.lock);
        if (gestureLockViewGroup != null) {
            gestureLockViewGroup.removePassword();
        }
        finish();
    }

    /**
     * The fingerprint success callback, a matched or newly set gesture, clearAllData and onStop
     * without a password all close the screen through here. The result code is set on each of
     * these paths, so callers of launchForResult get the same code whatever mode ran.
     */
    @Override
    public void finish() {
        stopFingerprintAuth();
        setResult(-1);
        // Only when unlocking a saved password does this run: the App lock check is cancelled and
        // the pending nextIntent is started before this activity closes.
        if (this.isChangerMode && AppPrefs.hasLauncherPassword()) {
            overridePendingTransition(17432576, 17432577);
            App.getInstance().cancelLockCheck();
            Intent intent = this.nextIntent;
            if (intent != null) {
                startActivity(intent);
            }
        }
        super.finish();
    }

    /**
     * Resetting needs this dialog plus the two in showDeleteDialog. Only after all three are
     * accepted are the records and the gesture erased.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_reset_password) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
            builder.setTitle(R.string.reset_launcher_password);
            builder.setMessage(R.string.set_launcher_password_tip);
            builder.setNegativeButton(17039360, null);
            builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    SecurityLockActivity.this.showDeleteDialog();
                }
            });
            builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4 && this.isChangerMode && AppPrefs.hasLauncherPassword()) {
            stopFingerprintAuth();
            this.nextIntent = null; // leaving locked opens nothing
            ExitHelper.finishAll();
            ExitHelper.exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startFingerprintAuth();
        // Compares the seconds since the last exhausted round with a lockout that grows with the
        // failure count. Example: a count of 2 gives 20 seconds, and a failure 7 seconds ago
        // leaves 13, which are shown in the toast and the countdown.
        int elapsedSeconds = (int) ((System.currentTimeMillis() - AppPrefs.getLastErrorLauncherPasswordTime()) / 1000);
        // every exhausted round of attempts adds ten seconds of lockout
        int lockSeconds = AppPrefs.getLastErrorLauncherPasswordTimes() * 10;
        // After the counters are reset, lockSeconds is 0, so this branch is skipped unless the
        // clock has moved backwards.
        if (elapsedSeconds < lockSeconds) {
            int remainingSeconds = lockSeconds - elapsedSeconds;
            ToastUtil.showToast(remainingSeconds + "秒后重试");
            CountdownView countdownView = (CountdownView) findCachedViewById(R.id.countdownView);
            if (countdownView != null) {
                countdownView.setTime(remainingSeconds);
                countdownView.setVisibility(0);
                countdownView.start();
            }
            GestureLockViewGroup gestureLockViewGroup = (GestureLockViewGroup) findCachedViewById(R.id.lock);
            if (gestureLockViewGroup != null) {
                gestureLockViewGroup.setRetryTimes(0);
                return;
            }
            return;
        }
        GestureLockViewGroup gestureLockViewGroup = (GestureLockViewGroup) findCachedViewById(R.id.lock);
        if (gestureLockViewGroup != null) {
            gestureLockViewGroup.setRetryTimes(10);
        }
        // The counters are reset only here and on a successful unlock. While the screen stays
        // resumed, successive rounds lock for 10, 20, 30 seconds, and the count starts over at the
        // next resume after the lockout ends.
        AppPrefs.setLastErrorLauncherPasswordTimes(0);
        AppPrefs.setLastErrorLauncherPasswordTime(0L);
    }

    @Override
    protected void onStop() {
        // A screen left while no launcher password is saved is closed instead of staying in the
        // back stack.
        stopFingerprintAuth();
        if (!AppPrefs.hasLauncherPassword()) {
            finish();
        }
        super.onStop();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_security_lock;
    }

    @Override
    protected void initData() {
        super.initData();
        initLockState();
        Button button = (Button) findCachedViewById(R.id.btn_reset_password);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ((GestureLockViewGroup) findCachedViewById(R.id.lock)).setGesturePasswordSettingListener(new com.syd.oden.gesturelock.view.listener.GesturePasswordSettingListener() {
            // A first drawing needs at least four points; returning false rejects it and asks for
            // another attempt.
            @Override
            public boolean onFirstInputComplete(int pointCount) {
                if (pointCount > 3) {
                    ToastUtil.showToastRes(R.string.set_launcher_password_again);
                    return true;
                }
                ToastUtil.showToastRes(R.string.least_points_connection_tip);
                return false;
            }

            @Override
            public void onFail() {
                ToastUtil.showToastRes(R.string.not_agree_with_the_last_drawing);
            }

            @Override
            public void onSuccess() {
                ToastUtil.showToastRes(R.string.set_launcher_password_success);
                SecurityLockActivity.this.finish();
            }
        });
        ((GestureLockViewGroup) findCachedViewById(R.id.lock)).setGestureEventListener(new com.syd.oden.gesturelock.view.listener.GestureEventListener() {
            @Override
            public final void onGestureEvent(boolean matched, int remainingTimes) {
                if (matched) {
                    AppPrefs.setLastErrorLauncherPasswordTime(0L);
                    AppPrefs.setLastErrorLauncherPasswordTimes(0);
                    // When entered outside changer mode, a correct gesture removes the saved
                    // pattern (removePassword) before closing.
                    if (!SecurityLockActivity.this.isChangerMode) {
                        GestureLockViewGroup gestureLockViewGroup = (GestureLockViewGroup) SecurityLockActivity.this.findCachedViewById(R.id.lock);
                        if (gestureLockViewGroup != null) {
                            gestureLockViewGroup.removePassword();
                        }
                    }
                    SecurityLockActivity.this.finish();
                } else if (1 > remainingTimes || 2 < remainingTimes) {
                    ToastUtil.showToastRes(R.string.wrong_password);
                } else {
                    ToastUtil.showToast(SecurityLockActivity.this.getString(R.string.entry_launcher_password_error) + remainingTimes);
                }
            }
        });
        ((GestureLockViewGroup) findCachedViewById(R.id.lock)).setGestureUnmatchedExceedListener(10, new com.syd.oden.gesturelock.view.listener.GestureUnmatchedExceedListener() {
            @Override
            public boolean isLockedOut() {
                if ((System.currentTimeMillis() - AppPrefs.getLastErrorLauncherPasswordTime()) / 1000 < AppPrefs.getLastErrorLauncherPasswordTimes() * 10) {
                    return true;
                }
                GestureLockViewGroup gestureLockViewGroup = (GestureLockViewGroup) SecurityLockActivity.this.findCachedViewById(R.id.lock);
                if (gestureLockViewGroup != null) {
                    gestureLockViewGroup.setRetryTimes(10);
                }
                return false;
            }

            @Override
            public void onUnmatchedExceedBoundary() {
                ((GestureLockViewGroup) SecurityLockActivity.this.findCachedViewById(R.id.lock)).resetView();
                AppPrefs.setLastErrorLauncherPasswordTime(System.currentTimeMillis());
                AppPrefs.setLastErrorLauncherPasswordTimes(AppPrefs.getLastErrorLauncherPasswordTimes() + 1);
                int lockSeconds = AppPrefs.getLastErrorLauncherPasswordTimes() * 10;
                ToastUtil.showToast(SecurityLockActivity.this.getString(R.string.upper_limit_of_error, String.valueOf(lockSeconds)));
                CountdownView countdownView = (CountdownView) SecurityLockActivity.this.findCachedViewById(R.id.countdownView);
                if (countdownView != null) {
                    countdownView.setTime(lockSeconds);
                    countdownView.setVisibility(0);
                    countdownView.start();
                }
            }
        });
        GestureLockViewGroup gestureLockViewGroup = (GestureLockViewGroup) findCachedViewById(R.id.lock);
        if (gestureLockViewGroup != null) {
            gestureLockViewGroup.setGestureSpListener(new GestureSpListener());
        }
        CountdownView countdownView = (CountdownView) findCachedViewById(R.id.countdownView);
        if (countdownView != null) {
            countdownView.setOnTimeOutListen(new CountdownView.OnTimeOutListener() {
                @Override
                public void onTick(int hour, int minute, int second) {
                }

                @Override
                public void onTimeOut() {
                    countdownView.setVisibility(8);
                }
            });
        }
    }
}
