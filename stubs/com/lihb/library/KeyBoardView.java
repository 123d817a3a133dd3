/*
 * Stand-in for the app author's number keyboard library (com.lihb.library), written for this app
 * from its callers: an on-screen number keyboard that types into its EditText: digits, the decimal
 * point, + - × ÷, delete, an "opposite" key and a done key. It shows when its EditText is touched
 * or focused. The keys that the app names carry the app's ids "opposite", "done", "decimal",
 * "divide", "multiply", "subtract", "add" and "delete", looked up by name in the app's resources
 * (in the real library they come from its own layout).
 */
package com.lihb.library;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import com.lihb.library.util.InputFormatter;

public class KeyBoardView extends LinearLayout {

    /** The keys row by row; each is a digit or the name of a key. */
    private static final String[][] ROWS = {
            {"7", "8", "9", "divide"},
            {"4", "5", "6", "multiply"},
            {"1", "2", "3", "subtract"},
            {"decimal", "0", "delete", "add"},
            {"opposite", "done"},
    };
    private static final String OPERATORS = "+-×÷";

    private EditText mEditText;
    private OnKeyClickListener mOnKeyClickListener;

    public KeyBoardView(Context context) {
        super(context);
        init();
    }

    public KeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        for (String[] row : ROWS) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(HORIZONTAL);
            for (String name : row) {
                Button key = new Button(getContext());
                key.setTag(name);
                key.setId(keyId(name));
                key.setText(label(name));
                key.setOnClickListener(this::onKey);
                rowLayout.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private int keyId(String name) {
        int id = Character.isDigit(name.charAt(0)) ? 0
                : getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? id : View.generateViewId();
    }

    private static String label(String name) {
        switch (name) {
            case "divide": return "÷";
            case "multiply": return "×";
            case "subtract": return "-";
            case "add": return "+";
            case "decimal": return ".";
            case "delete": return "⌫";
            case "done": return "完成";
            case "opposite": return "±";
            default: return name;
        }
    }

    /** The EditText the keys type into; touching or focusing it shows the keyboard. */
    public void setEditText(EditText editText) {
        mEditText = editText;
        editText.setShowSoftInputOnFocus(false);
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) show();
        });
        editText.setOnClickListener(v -> show());
    }

    public void setKeyText(@IdRes int keyId, String text) {
        Button key = findViewById(keyId);
        if (key != null) key.setText(text);
    }

    public void setKeyText(@IdRes int keyId, @StringRes int textRes) {
        setKeyText(keyId, getResources().getString(textRes));
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        mOnKeyClickListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    private void onKey(View key) {
        if (mOnKeyClickListener != null && mOnKeyClickListener.onKeyClick(key)) {
            return;
        }
        String name = (String) key.getTag();
        if ("done".equals(name)) {
            hide();
            return;
        }
        if (mEditText == null) return;
        Editable text = mEditText.getText();
        int end = mEditText.getSelectionEnd() < 0 ? text.length() : mEditText.getSelectionEnd();
        int start = mEditText.getSelectionStart() < 0 ? end : Math.min(mEditText.getSelectionStart(), end);
        String before = text.subSequence(0, start).toString();
        String number = currentNumber(before);
        switch (name) {
            case "delete":
                if (start != end) text.delete(start, end);
                else if (start > 0) text.delete(start - 1, start);
                return;
            case "decimal":
                if (!number.contains(".")) text.replace(start, end, number.isEmpty() ? "0." : ".");
                return;
            case "opposite":
                String value = InputFormatter.format(text.toString());
                if (!value.isEmpty()) {
                    mEditText.setText(value.startsWith("-") ? value.substring(1) : "0".equals(value) ? value : "-" + value);
                    mEditText.setSelection(mEditText.getText().length());
                }
                return;
            case "divide":
            case "multiply":
            case "subtract":
            case "add":
                if (before.isEmpty()) return;
                String operator = label(name);
                if (OPERATORS.indexOf(before.charAt(before.length() - 1)) >= 0) {
                    text.replace(start - 1, end, operator);
                } else {
                    text.replace(start, end, operator);
                }
                return;
            default:
                // a digit; a number keeps at most two decimals
                int point = number.indexOf('.');
                if (point < 0 || number.length() - point - 1 < 2) text.replace(start, end, name);
        }
    }

    /** The number being typed: the text after the last operator. */
    private static String currentNumber(String before) {
        int i = before.length();
        while (i > 0 && OPERATORS.indexOf(before.charAt(i - 1)) < 0) i--;
        return before.substring(i);
    }
}
