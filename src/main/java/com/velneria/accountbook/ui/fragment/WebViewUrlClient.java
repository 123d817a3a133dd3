/*
 * Decides which link navigations leave the WebView. Three custom schemes are intercepted. One is
 * opened in an external app through ACTION_VIEW, with a toast when no app can handle it. Intent
 * links are parsed into a restricted browsable intent and started only if something resolves it.
 * The app's own scheme goes to DeepLinkRouter. Any other URL returns false so the WebView loads it
 * itself; the request-based and string-based overrides follow the same rules, one by parsed scheme
 * and the other by prefix.
 */
package com.velneria.accountbook.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.util.backup.DeepLinkRouter;
import com.velneria.meirisheng.R;

import java.net.URISyntaxException;

public final class WebViewUrlClient extends WebViewClient {
    WebViewUrlClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri;
        // From Lollipop the request carries its Uri; below that its string form is parsed, and a
        // null request becomes an empty Uri with no scheme, which falls through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uri = request != null ? request.getUrl() : null;
        } else {
            String requestString = request != null ? request.toString() : null;
            uri = Uri.parse(requestString != null ? requestString : "");
        }
        if (uri != null) {
            if ("weixin".equals(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                    view.getContext().startActivity(intent);
                } else {
                    ToastUtil.showToastRes(R.string.please_install_wechat);
                }
                // Returns true even when nothing could open the link, so the WebView never tries
                // to load this scheme as a page.
                return true;
            } else if ("intent".equals(uri.getScheme())) {
                Intent intent = parseIntentUri(uri.toString());
                // A link that cannot be parsed is consumed rather than handed back to the WebView.
                if (intent == null) {
                    return true;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                    view.getContext().startActivity(intent);
                }
                return true;
            } else if ("chunjizhang".equals(uri.getScheme())) {
                DeepLinkRouter.INSTANCE.dispatch(view.getContext(), uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no URL there is nothing to match, so the WebView keeps the navigation.
        if (url == null) {
            return false;
        }
        if (url.startsWith("weixin://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(intent);
            } else {
                ToastUtil.showToastRes(R.string.please_install_wechat);
            }
            return true;
        } else if (url.startsWith("intent://")) {
            Intent intent = parseIntentUri(url);
            if (intent == null) {
                return true;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(intent);
            }
            return true;
        } else if (url.startsWith("chunjizhang://")) {
            DeepLinkRouter.INSTANCE.dispatch(view.getContext(), Uri.parse(url));
            return true;
        }
        return false;
    }

    /**
     * The intent an intent: link describes, opened as a browser would open it (browsable, no
     * explicit component); null when the link can't be parsed.
     */
    private static Intent parseIntentUri(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // Clearing the selector as well as the component matters, because a selector could
            // otherwise pick the target activity even after the component is removed.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
