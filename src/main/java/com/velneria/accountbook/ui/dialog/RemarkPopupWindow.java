/*
 * Offers the same remark entry as RemarkDialog, inflated from the same layout, in a popup that
 * spans the full width and is as tall as its content.
 */
package com.velneria.accountbook.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.velneria.meirisheng.R;

/**
 * 写备注的弹出窗口，贴在屏幕底部（兼容模式关闭时代替 RemarkDialog）；点外面或完成按钮关闭。
 */
public class RemarkPopupWindow extends PopupWindow {

    private final EditText remarkView;

    public RemarkPopupWindow(Context context) {
        // The last argument makes the popup focusable, which the field needs to receive keyboard
        // input.
        super(LayoutInflater.from(context).inflate(R.layout.dialog_remark, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow has no findViewById, so the views are looked up in the inflated content
        // view.
        remarkView = getContentView().findViewById(R.id.et_remark);
        getContentView().findViewById(R.id.btn_done).setOnClickListener(v -> dismiss());
        // 有背景时点外面才会关闭
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.White)));
        setAnimationStyle(R.style.ccb_keyboard_style);
        // ADJUST_RESIZE shrinks the window when the keyboard opens instead of covering the popup,
        // and STATE_VISIBLE opens the keyboard as soon as the popup shows.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void setRemark(String remark) {
        remarkView.setText(remark);
        // Puts the cursor after the existing text.
        remarkView.setSelection(remarkView.getText().length());
    }

    public String getRemark() {
        return remarkView.getText().toString();
    }
}
