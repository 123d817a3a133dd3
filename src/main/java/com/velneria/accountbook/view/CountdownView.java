package com.velneria.accountbook.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Counts down a number of seconds, showing the time left as mm:ss (h:mm:ss from an hour up), and
 * tells its listener every second and when the time is up.
 */
public class CountdownView extends AppCompatTextView {
    /**
     * Ticks are posted on the main looper, so setText and the listener calls always run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private int remainingSeconds;
    private OnTimeOutListener listener;

    public interface OnTimeOutListener {
        void onTick(int hour, int minute, int second);

        void onTimeOut();
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the time to count down from and shows it; a running countdown stops.
     */
    public void setTime(int seconds) {
        // Drops a pending tick, so a countdown that was running cannot keep counting down from the
        // new time.
        handler.removeCallbacks(tick);
        // Negative times are shown and counted as 0.
        remainingSeconds = Math.max(seconds, 0);
        showRemaining();
    }

    public void setOnTimeOutListen(OnTimeOutListener listener) {
        this.listener = listener;
    }

    /**
     * Starts counting down from the time set, one step a second.
     */
    public void start() {
        // Removing first means a second start() does not make two ticks a second.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000L);
    }

    private void tick() {
        // Counts down before showing, so the first change comes one second after start():
        // setTime(90) shows 01:30, and the first tick shows 01:29.
        remainingSeconds--;
        showRemaining();
        if (listener != null) {
            listener.onTick(remainingSeconds / 3600, remainingSeconds / 60 % 60, remainingSeconds % 60);
        }
        // At 0 the listener gets onTick(0, 0, 0) and then onTimeOut() once, and no further tick is
        // posted.
        if (remainingSeconds > 0) {
            handler.postDelayed(tick, 1000L);
        } else if (listener != null) {
            listener.onTimeOut();
        }
    }

    private void showRemaining() {
        // For example, 3725 s shows 1:02:05 and 125 s shows 02:05.
        int hour = remainingSeconds / 3600;
        int minute = remainingSeconds / 60 % 60;
        int second = remainingSeconds % 60;
        setText(hour > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hour, minute, second)
                : String.format(Locale.ROOT, "%02d:%02d", minute, second));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks would otherwise keep calling the listener after the view has left the
        // window.
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
