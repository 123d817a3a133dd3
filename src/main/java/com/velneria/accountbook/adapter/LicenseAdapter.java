package com.velneria.accountbook.adapter;

import android.content.Context;
import android.view.View;

import com.velneria.accountbook.model.License;
import com.velneria.accountbook.model.LicenseBean;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.meirisheng.R;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public final class LicenseAdapter extends BaseQuickAdapter<License, BaseViewHolder> {

    public LicenseAdapter() {
        super(R.layout.item_license);

    }

    @Override
    protected void convert(final BaseViewHolder helper, final License item) {
        // Strips square brackets from the text form of the developer list, turning "[A, B]" into
        // "A, B". The two calls run one after the other.
        String developer = kotlin.text.StringsKt.replace(kotlin.text.StringsKt
                .replace(String.valueOf(item.getDevelopers()), "[", "", false)
                , "]"
                , ""
                , false);
        helper.setText(R.id.tv_project, item.getProject());
        helper.setText(R.id.tv_developer, developer);
        // Hides the developer line when nothing is left after stripping.
        helper.setGone(R.id.tv_developer, developer.length() != 0);


        List<LicenseBean> licenses = item.getLicenses();
        // Shows only the first licence. A null list gives the text "null", while an empty list
        // throws from get(0).
        helper.setText(R.id.tv_des, String.valueOf(licenses != null ? licenses.get(0) : null));
        helper.getView(R.id.ll_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                CharSequence url = item.getUrl();
                boolean isUrlEmpty;
                // Opens the project page only when a non-empty URL is present, otherwise the tap
                // is ignored.
                if (url != null && url.length() != 0) {
                    isUrlEmpty = false;
                } else {
                    isUrlEmpty = true;
                }

                if (!isUrlEmpty) {
                    WebViewActivity.Companion companion = WebViewActivity.Companion;
                    Context context = access$getMContext$p(LicenseAdapter.this);
                    companion.openInBrowser(context, item.getUrl());
                }

            }
        });
        helper.getView(R.id.tv_des).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                List<LicenseBean> licenses = item.getLicenses();
                String url = null;
                LicenseBean license;
                CharSequence licenseUrl;
                if (licenses != null && (license = licenses.get(0)) != null) {
                    licenseUrl = license.getLicenseUrl();
                } else {
                    licenseUrl = null;
                }

                // The licence URL is read a second time from the item, so the check and the opened
                // URL are both taken from the first licence at click time.
                if (licenseUrl != null && licenseUrl.length() != 0) {
                    WebViewActivity.Companion companion = WebViewActivity.Companion;
                    Context context = access$getMContext$p(LicenseAdapter.this);
                    List<LicenseBean> currentLicenses = item.getLicenses();
                    if (currentLicenses != null) {
                        LicenseBean currentLicense = currentLicenses.get(0);
                        if (currentLicense != null) {
                            url = currentLicense.getLicenseUrl();
                        }
                    }
                    companion.openInBrowser(context, url);
                }

            }
        });
    }

    /**
     * Lets the anonymous listeners reach the adapter's context field mContext.
     */
    public static final Context access$getMContext$p(LicenseAdapter $this) {
        return $this.mContext;
    }
}
