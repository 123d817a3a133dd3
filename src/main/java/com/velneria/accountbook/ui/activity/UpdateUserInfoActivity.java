/*
 * Edits either the user's nickname or motto on one shared screen, chosen by an integer type passed
 * in the launch extras: 1 for nickname, 2 for motto. initData reads the type and a return flag,
 * sets the hint, wires the finish button and adds a watcher that strips spaces as they are typed.
 * saveUserInfo trims the input, writes it to AppPrefs and posts a UserInfoChangedEvent so
 * listeners can refresh. finish is overridden so that, when the flag was set, UserInfoActivity
 * opens as this screen closes. Companion.start builds the launch intent and is the entry point
 * callers use.
 */
package com.velneria.accountbook.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.event.UserInfoChangedEvent;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.HashMap;

public final class UpdateUserInfoActivity extends BaseActivity {
    public static final Companion Companion = new Companion(null);
    /**
     * Lazily created map from view id to found view. A null result is stored too, but because get
     * then returns null, that id is searched again on the next call.
     */
    private HashMap viewCache;
    private int infoType = -1;
    private boolean jumpOnFinish;

    public static final void start(Context context, boolean jumpUserInfoOnFinish, int type) {
        Companion.start(context, jumpUserInfoOnFinish, type);
    }

    /**
     * Returns the view for id, calling findViewById only when no non-null view is cached, so the
     * repeated lookups inside listeners stay cheap.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View found = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), found);
        return found;
    }

    @Override
    public void finish() {
        // The flag is set in initData, so the jump also happens when initData closes the screen
        // for an unknown type.
        if (this.jumpOnFinish) {
            Intrinsics.checkExpressionValueIsNotNull(this.mContext, "mContext");
            UserInfoActivity.Companion.launch(this.mContext);
        }
        super.finish();
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onClick(view);
        // BaseActivity.onClick runs first for every click; only the finish button triggers a save
        // here.
        if (view.getId() == R.id.btn_finish) {
            saveUserInfo();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_displayname;
    }

    @Override
    protected void initData() {
        String hint;
        super.initData();
        setupToolbarTitle(R.string.title_activity_change_nick);
        Bundle bundle = this.extras;
        // getBoolean returns false when the key is absent, so a bundle without the flag clears it.
        this.jumpOnFinish = bundle != null ? bundle.getBoolean("jumpUserInfoOnFinish") : this.jumpOnFinish;
        // Keeps -1 when no type was passed, which falls into the error branch below.
        this.infoType = bundle != null ? bundle.getInt("type", this.infoType) : this.infoType;
        int type = this.infoType;
        // Type 1 shows the old nickname after a prefix string, type 2 shows the current motto, and
        // any other value shows an error and closes the screen.
        if (type != 1) {
            if (type != 2) {
                ToastUtil.showToastRes(R.string.error);
                hint = "";
                // finish does not return from this method, so the views below are still set up,
                // with an empty hint.
                finish();
            } else {
                String localMotto = AppPrefs.getMotto();
                Intrinsics.checkExpressionValueIsNotNull(localMotto, "AppPrefs.getMotto()");
                hint = localMotto;
            }
        } else {
            hint = getString(R.string.old_nick) + AppPrefs.getNickname();
        }
        // Each view lookup below throws NullPointerException if the layout lacks the id, instead
        // of skipping the setup.
        EditText editText = (EditText) findCachedView(R.id.edt_display_name);
        if (editText != null) {
            editText.setHint(hint);
            Button button = (Button) findCachedView(R.id.btn_finish);
            if (button != null) {
                button.setOnClickListener(this);
                EditText inputView = (EditText) findCachedView(R.id.edt_display_name);
                if (inputView != null) {
                    inputView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            Intrinsics.checkParameterIsNotNull(s, "s");
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            Intrinsics.checkParameterIsNotNull(s, "s");
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Intrinsics.checkParameterIsNotNull(s, "s");
                            // Spaces are not allowed: strip them and move the cursor to the end
                            if (StringsKt.contains(s.toString(), " ", false)) {
                                EditText target = (EditText) UpdateUserInfoActivity.this.findCachedView(R.id.edt_display_name);
                                if (target == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                                EditText source = (EditText) UpdateUserInfoActivity.this.findCachedView(R.id.edt_display_name);
                                if (source == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                                String text = source.getText().toString();
                                // setText fires this watcher again; the new text has no spaces, so
                                // the second call does nothing and the recursion ends. Example:
                                // typing "a b" turns the field into "ab".
                                target.setText(new Regex(" ").replace(text, ""));
                                EditText selectionTarget = (EditText) UpdateUserInfoActivity.this.findCachedView(R.id.edt_display_name);
                                if (selectionTarget == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                                EditText current = (EditText) UpdateUserInfoActivity.this.findCachedView(R.id.edt_display_name);
                                if (current == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }
                                // setText places the cursor at the start, so it is moved after the
                                // last character, position 2 for "ab".
                                selectionTarget.setSelection(current.getText().length());
                                ToastUtil.showToastRes(R.string.can_not_with_space);
                            }
                        }
                    });
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Saves the edited field for the current type. An empty nickname is refused and leaves the
     * screen open, while the motto and error paths end in finish.
     */
    public final void saveUserInfo() {
        EditText editText = (EditText) findCachedView(R.id.edt_display_name);
        if (editText != null) {
            String input = editText.getText().toString();
            // Trim leading and trailing whitespace
            int end = input.length() - 1;
            boolean startFound = false;
            int start = 0;
            while (start <= end) {
                // Any character with a code up to ' ' counts as whitespace, which covers tab and
                // newline as well as space. Example: "  Tom\n" stops with start 2 and end 4, so
                // value is "Tom".
                boolean isWhitespace = input.charAt(!startFound ? start : end) <= ' ';
                if (!startFound) {
                    if (!isWhitespace) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else if (!isWhitespace) {
                    break;
                } else {
                    end--;
                }
            }
            // For empty or all-whitespace input start passes end, so this is subSequence(start,
            // start) and value is "".
            String value = input.subSequence(start, end + 1).toString();
            int type = this.infoType;
            if (type != 1) {
                if (type != 2) {
                    ToastUtil.showToastRes(R.string.error);
                } else {
                    // The motto is saved even when empty, unlike the nickname.
                    AppPrefs.setMotto(value);
                    ToastUtil.showToastRes(R.string.update_success);
                    EventBus.post(new UserInfoChangedEvent());
                }
            } else if (TextUtils.isEmpty(value)) {
                ToastUtil.showToastRes(R.string.please_entry_new_nick);
                return;
            } else {
                AppPrefs.setNickname(value);
                ToastUtil.showToastRes(R.string.update_success);
                EventBus.post(new UserInfoChangedEvent());
            }
            finish();
            return;
        }
        // Reached only when the input view is missing from the layout.
        Intrinsics.throwNpe();
        throw null;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegating constructor with an unused marker argument; it creates the single Companion
         * instance held in the static field.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * The flag and type are delivered through the bundle that initData reads as extras.
         */
        public final void start(Context context, boolean jumpUserInfoOnFinish, int type) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Bundle bundle = new Bundle();
            bundle.putBoolean("jumpUserInfoOnFinish", jumpUserInfoOnFinish);
            bundle.putInt("type", type);
            Intent intent = new Intent(context, UpdateUserInfoActivity.class);
            intent.putExtras(bundle);
            // The activity reads these extras as its bundle in initData, so the keys here must
            // match the ones read there.
            context.startActivity(intent);
        }
    }
}
