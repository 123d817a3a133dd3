package com.velneria.accountbook.adapter;

import android.content.Context;
import android.view.View;

import com.velneria.accountbook.model.License;
import com.velneria.accountbook.model.LicenseBean;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.meirisheng.R;

import java.util.List;

import c.b.a.c.a.b_2;
import c.b.a.c.a.d_2;

public final class LicenseAdapter extends b_2<License, d_2> {

    public LicenseAdapter() {
        super(R.layout.item_license);

    }

    @Override
    protected void a(final d_2 helper, final License item) {
        // Strips square brackets from the text form of the developer list, turning "[A, B]" into
        // "A, B". The two calls run one after the other.
        String developer = f.a0.i_2.a(f.a0.i_2
                .a(String.valueOf(item.getDevelopers()), "[", "", false, 4, null)
                , "]"
                , ""
                , false
                , 4
                , null);
        helper.a(R.id.tv_project, item.getProject());
        helper.a(R.id.tv_developer, developer);
        // Hides the developer line when nothing is left after stripping.
        helper.b(R.id.tv_developer, developer.length() != 0);


        List<LicenseBean> licenses = item.getLicenses();
        // Shows only the first licence. A null list gives the text "null", while an empty list
        // throws from get(0).
        helper.a(R.id.tv_des, String.valueOf(licenses != null ? licenses.get(0) : null));
        helper.c(R.id.ll_header).setOnClickListener(new View.OnClickListener() {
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
                    WebViewActivity.Companion companion = WebViewActivity.companion;
                    Context context = access$getMContext$p(LicenseAdapter.this);
                    companion.openInBrowser(context, item.getUrl());
                }

            }
        });
        helper.c(R.id.tv_des).setOnClickListener(new View.OnClickListener() {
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
                    WebViewActivity.Companion companion = WebViewActivity.companion;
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
     * Lets the anonymous listeners reach the adapter's context field y_2.
     */
    public static final Context access$getMContext$p(LicenseAdapter $this) {
        return $this.y_2;
    }
}
