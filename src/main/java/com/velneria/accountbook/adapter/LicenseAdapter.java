/*
 * Lists third-party project licenses, with each row showing the project, its developers and its
 * first license. The header opens the project URL and the license text opens the license URL in a
 * browser through WebViewActivity.
 */
package com.velneria.accountbook.adapter;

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
        // String.valueOf of the developer list gives a form such as [A, B], and the brackets are
        // stripped to leave A, B. An empty list becomes an empty string, which hides the developer
        // view.
        String developer = String.valueOf(item.getDevelopers()).replace("[", "")
                .replace("]", "");
        helper.setText(R.id.tv_project, item.getProject());
        helper.setText(R.id.tv_developer, developer);
        helper.setGone(R.id.tv_developer, developer.length() != 0);


        List<LicenseBean> licenses = item.getLicenses();
        // Shows the first license's string form, and a non-null list is expected to hold at least
        // one entry because get(0) is called on it.
        helper.setText(R.id.tv_des, String.valueOf(licenses != null ? licenses.get(0) : null));
        helper.getView(R.id.ll_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                CharSequence url = item.getUrl();
                // Only a non-empty project URL opens anything.
                if (url != null && url.length() != 0) {
                    WebViewActivity.Companion.openInBrowser(mContext, item.getUrl());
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
                // The URL is read once to check that it is non-empty and again to pass it on. A
                // null list, a null first entry or an empty URL leaves the tap without effect.
                if (licenses != null && (license = licenses.get(0)) != null) {
                    licenseUrl = license.getLicenseUrl();
                } else {
                    licenseUrl = null;
                }

                if (licenseUrl != null && licenseUrl.length() != 0) {
                    List<LicenseBean> currentLicenses = item.getLicenses();
                    if (currentLicenses != null) {
                        LicenseBean currentLicense = currentLicenses.get(0);
                        if (currentLicense != null) {
                            url = currentLicense.getLicenseUrl();
                        }
                    }
                    WebViewActivity.Companion.openInBrowser(mContext, url);
                }

            }
        });
    }
}
