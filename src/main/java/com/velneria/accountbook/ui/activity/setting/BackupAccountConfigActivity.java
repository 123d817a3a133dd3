/*
 * Lets the user enter a WebDAV account and password, checks them against the server, and stores
 * them for automatic backup only if the check succeeds. initData fills both fields from the stored
 * account and registers this activity as the click listener for the confirm button, the clear link
 * and the two help links, so every tap lands in onClick. The check runs on an IO thread and its
 * reply is handled on the main thread. The clear link wipes both the stored values and the fields,
 * and the help links open a web page.
 */
package com.velneria.accountbook.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.lifecycle.Lifecycle;

import com.velneria.accountbook.AppConstants;
import com.velneria.accountbook.api.ApiFactory;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.network.webdav.DavResponseTask;
import com.velneria.accountbook.network.webdav.DavService;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.accountbook.util.Base64Encoder;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.util.backup.AutoBackupState;
import com.velneria.meirisheng.R;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import okhttp3.ResponseBody;

public final class BackupAccountConfigActivity extends BaseActivity {
    /**
     * Callers use this to open the screen; its start method only needs a Context.
     */
    public static final AccountConfigLauncher companion = new AccountConfigLauncher();
    /**
     * Maps view ids to views for findCachedView; it is created on the first lookup.
     */
    private HashMap viewCache;

    // Looks up a view once and keeps it for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // If findViewById found nothing, null was stored for that id and reads back as null here,
        // so the id is looked up again on the next call.
        if (view != null) {
            return view;
        }
        view = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), view);
        return view;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // A null view gives a null id, which skips every branch below.
        Integer viewId = view != null ? Integer.valueOf(view.getId()) : null;
        if (viewId != null && viewId.intValue() == R.id.btn_confirm) {
            DavService davService = ApiFactory.create(DavService.class);
            String davPath = AppConstants.getDavPath();
            AppCompatEditText accountField = (AppCompatEditText) findCachedView(R.id.et_account);
            CharSequence account = String.valueOf(accountField.getText());
            AppCompatEditText passwordField = (AppCompatEditText) findCachedView(R.id.et_password);
            // The request header joins account and password with a colon and Base64-encodes the
            // pair, as HTTP Basic authentication expects. AutoDispose ends the subscription at
            // ON_DESTROY, so onSuccess never runs on a destroyed screen.
            final String password = String.valueOf(passwordField.getText());
            // The account is saved only after the server accepts the credentials.
            davService.verifyAccount(davPath, "Basic " + Base64Encoder.encode(account + ":" + passwordField.getText())).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe(new DavResponseTask<ResponseBody>(this.mContext) {
                @Override
                public void onSuccess(ResponseBody body) {
                    // The values the request sent are saved, not the fields' text when the reply
                    // arrives.
                    AutoBackupState.saveAccount(account.toString(), password);
                    ToastUtil.showToast("\u8bbe\u7f6e\u6210\u529f");
                    // Only the success path closes the screen here.
                    BackupAccountConfigActivity.this.finish();
                }
            });
        }
        // The confirm button also reaches this block. Its id is neither the clear link nor a help
        // link, so it hits the inner return and nothing more happens.
        if (viewId != null) {
            if (viewId.intValue() != R.id.tv_forget_account_and_password) {
                // The help text and the link that shows the URL both open the same page.
                if (viewId.intValue() == R.id.tv_jgy_help || viewId.intValue() == R.id.tv_jgy_help_url) {
                    Intent helpIntent = new Intent().setAction("android.intent.action.VIEW").setData(Uri.parse("https://www.app-site.example/help/how_backup_to_jgy")).addFlags(268435456);
                    // resolveActivity is null when no installed app can handle the VIEW intent.
                    // Calling startActivity in that case would throw ActivityNotFoundException, so
                    // the check comes first.
                    if (helpIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(helpIntent);
                        return;
                    }
                    // The in-app help page opens only when no browser was found.
                    WebViewActivity.Companion.startBackupHelp(this.mContext);
                    return;
                }
                return;
            }
            // Saving null for both values clears the stored account, and the fields are then
            // emptied so the screen matches what is stored.
            AutoBackupState.saveAccount(null, null);
            AppCompatEditText field = (AppCompatEditText) findCachedView(R.id.et_account);
            field.setText(null);
            field = (AppCompatEditText) findCachedView(R.id.et_password);
            field.setText(null);
            ToastUtil.showToastRes(R.string.clean_done);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_backup_account_config;
    }

    @Override
    protected void initData() {
        super.initData();
        setupToolbarTitle(R.string.jgy_config);
        // The returned array holds the account at index 0 and the password at index 1. Both fields
        // are filled before any listener is attached.
        String[] account = AutoBackupState.getAccountConfig();
        ((AppCompatEditText) findCachedView(R.id.et_account)).setText(account[0]);
        ((AppCompatEditText) findCachedView(R.id.et_password)).setText(account[1]);
        TextView textView = (TextView) findCachedView(R.id.tv_jgy_help_url);
        textView.setText("https://www.app-site.example/help/how_backup_to_jgy");
        ((Button) findCachedView(R.id.btn_confirm)).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_forget_account_and_password)).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_jgy_help)).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_jgy_help_url)).setOnClickListener(this);
    }

    public static final class AccountConfigLauncher {

        private AccountConfigLauncher() {
        }

        public final void start(Context context) {
            context.startActivity(new Intent(context, BackupAccountConfigActivity.class));
        }
    }
}
