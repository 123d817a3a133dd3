/*
 * Checks the web page screen opened from the about screen, the feedback entry and createIntent.
 * The open helper builds the screen and idles the main looper, webView finds the view inside the
 * screen's first fragment, and app builds a ResolveInfo so that the package manager shadow can
 * answer an intent. The test then calls the WebView's client, chrome client and download listener
 * directly and reads the intents the page starts, its title and its back handling.
 */
package com.velneria.accountbook.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velneria.accountbook.App;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

/**
 * J19: web pages opened from the about screen and the feedback entry.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * The idle lets the fragment load its page before the web view is read.
     */
    private static WebViewActivity open(Intent intent) {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    private static WebView webView(WebViewActivity page) {
        // The web view sits in the screen's first fragment, not in the activity layout.
        return page.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.webView);
    }

    private static ResolveInfo app(String packageName) {
        // A package name and an activity name are all the shadow needs for the intent to resolve.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".MainActivity";
        return app;
    }

    @Test
    public void officialSiteFeedbackAndLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // no browser on the device: the site opens in the app
        shadowOf(about).clickMenuItem(R.id.official_website);
        WebViewActivity page = open(shadowOf(about).getNextStartedActivity());
        WebView view = webView(page);
        ShadowWebView web = shadowOf(view);
        assertEquals("https://www.ledger-app.example", web.getLastLoadedUrl());
        // The page title becomes the screen title.
        web.getWebChromeClient().onReceivedTitle(view, "记账本");
        assertEquals("记账本", page.getTitle().toString());

        WebViewClient client = web.getWebViewClient();
        // A link on the same site returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.ledger-app.example/help"));
        // This scheme is taken by the client, and with nothing installed to handle it a toast is
        // shown.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/business"));
        assertEquals(App.getInstance().getString(R.string.please_install_wechat), ShadowToast.getTextOfLatestToast());
        // The app's own scheme turns into a start of the add-one action.
        assertTrue(client.shouldOverrideUrlLoading(view, "chunjizhang://add_one"));
        assertEquals("com.velneria.accountbook.action.ADD_ONE", shadowOf(page).getNextStartedActivity().getAction());
        // an intent: link opens the app that takes the link it describes, from either callback
        String link = "intent://scan/#Intent;scheme=zxing;end";
        // The resolver answers the view intent that the intent: link describes, with the browsable
        // category included.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zxing://scan/"))
                .addCategory(Intent.CATEGORY_BROWSABLE), app("org.example.scanner"));
        assertTrue(client.shouldOverrideUrlLoading(view, link));
        assertEquals("zxing://scan/", shadowOf(page).getNextStartedActivity().getDataString());
        // Every method of the proxy returns the link's Uri, so it serves only as a request whose
        // url is read.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        assertTrue(client.shouldOverrideUrlLoading(view, request));
        assertEquals("zxing://scan/", shadowOf(page).getNextStartedActivity().getDataString());

        // back walks the page history first
        web.setCanGoBack(true);
        // While the page can go back, Back goes back in the page and the screen stays.
        page.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        web.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // An empty url starts nothing.
        WebViewActivity.Companion.openUrl(about, "");
        assertNull(shadowOf(about).getNextStartedActivity());

        WebViewActivity.Companion.openFeedback(about);
        Intent feedback = shadowOf(about).getNextStartedActivity();
        String post = feedback.getStringExtra("postData");
        // The post data starts with the stored uuid and the nickname and carries the client and OS
        // versions as form fields.
        assertTrue(post, post.startsWith("openid=" + AppPrefs.getUuid() + "&nickname="));
        assertTrue(post, post.contains("&clientVersion=V3.2.0&osVersion="));
        assertEquals(App.getInstance().getString(R.string.feedback_and_help), open(feedback).getTitle().toString());
    }

    @Test
    public void downloadGoesToAnotherApp() {
        // createIntent opens the page directly, without going through the about screen.
        WebViewActivity page = open(WebViewActivity.createIntent(App.getInstance(), "https://www.ledger-app.example"));
        String url = "https://www.ledger-app.example/files/book.csv";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app("org.example.browser"));

        // A download is passed to the resolved app as a view intent for its url, and exactly one
        // start follows.
        shadowOf(webView(page)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "text/csv", 100);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(url, sent.getDataString());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
