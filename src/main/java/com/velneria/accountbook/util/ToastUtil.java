/*
 * Shows toasts from anywhere using the application context. A plain text toast is used unless an
 * icon resource is given, in which case a custom layout shows the icon left of the text. The
 * static lastMessage and lastShowTime fields suppress a quick repeat of the same text.
 */
package com.velneria.accountbook.util;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velneria.accountbook.App;
import com.velneria.meirisheng.R;

public class ToastUtil {
    private static String lastMessage = "";
    private static long lastShowTime = 0;

    public ToastUtil() {
    }

    /**
     * Resolves the text from resources, then takes the plain short-toast path with no icon,
     * gravity or listener.
     */
    public static void showToastRes(int resId) {
        String message = App.getInstance().getString(resId);
        showCustomToast(message, Toast.LENGTH_SHORT, 0, 0, null);
    }

    public static void showToast(String message) {
        showCustomToast(message, Toast.LENGTH_SHORT, 0, 0, null);
    }

    public static void showCustomToast(String message, int duration, int drawableResId, int gravity, View.OnAttachStateChangeListener attach) {
        // A null or empty message shows nothing and leaves the repeat state unchanged.
        if(!TextUtils.isEmpty(message)){
            // Because of Math.abs, a clock set back by more than 2500 ms also lets a repeat
            // through.
            long currentTimeMillis =  System.currentTimeMillis();
            //防止在2500毫秒内连续显示相同消息
            if(!message.equalsIgnoreCase(lastMessage) || Math.abs(currentTimeMillis - lastShowTime) > 2500L){
                // Only a positive drawable id takes the custom path; gravity and the attach
                // listener are ignored on the plain makeText path.
                if(drawableResId > 0){
                    View view = LayoutInflater.from(App.getInstance()).inflate(R.layout.view_base_toast,null);
                    TextView toastMsg = view.findViewById(R.id.toast_msg);
                    toastMsg.setText(message);
                    toastMsg.setCompoundDrawablesWithIntrinsicBounds(drawableResId,0,0,0);
                    if(null != attach){
                        view.addOnAttachStateChangeListener(attach);
                    }

                    Toast toast = new Toast(App.getInstance());
                    toast.setView(view);

                    // Centred toasts get no offset, while any other gravity, including the 0
                    // passed by the short helpers, is shifted 35 pixels on the y axis.
                    if(gravity == Gravity.CENTER)
                        toast.setGravity(gravity,0,0);
                    else
                        toast.setGravity(gravity,0,35);

                    toast.setDuration(duration);
                    toast.show();
                } else {
                    Toast.makeText(App.getInstance(), message, duration).show();
                }

                // Recorded only after a toast is actually shown, so a suppressed repeat does not
                // extend the 2500 ms window.
                lastMessage = message;
                lastShowTime = System.currentTimeMillis();
            }

        }

    }
}
