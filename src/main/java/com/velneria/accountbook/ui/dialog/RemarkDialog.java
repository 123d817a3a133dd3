/*
 * Shows a title-less dialog with a remark field that the caller fills through setRemark and reads
 * back through getRemark once the dialog is dismissed.
 */
package com.velneria.accountbook.ui.dialog;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;

import com.velneria.meirisheng.R;

/**
 * 写备注的对话框：一行输入框和完成按钮；关闭时调用方用 getRemark() 读回备注。
 */
public class RemarkDialog extends AppCompatDialog {

    private final EditText remarkView;

    public RemarkDialog(Context context) {
        super(context);
        // Android needs window features requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_remark);
        remarkView = findViewById(R.id.et_remark);
        // Done only dismisses the dialog, and the typed text stays in the field for getRemark.
        findViewById(R.id.btn_done).setOnClickListener(v -> dismiss());
        Window window = getWindow();
        if (window != null) {
            // 打开时就弹出软键盘
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public void setRemark(String remark) {
        remarkView.setText(remark);
        // Puts the cursor after the existing text, so typing continues the remark.
        remarkView.setSelection(remarkView.getText().length());
    }

    public String getRemark() {
        return remarkView.getText().toString();
    }
}
