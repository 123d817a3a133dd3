/*
 * Opens web pages in an in-app WebView screen, or in an external browser when one is available.
 * The companion helpers build Intents for this activity that carry a "url" extra and, for the
 * feedback page, a "postData" form body. initData reads those extras, picks the toolbar title and
 * hands both values to a WebViewFragment placed in the R.id.webView container. Back and toolbar-up
 * presses step through the fragment's page history first, and close the screen only when there is
 * no earlier page.
 */
package com.velneria.accountbook.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.MenuItem
import android.webkit.WebView
import com.velneria.accountbook.base.BaseActivity
import com.velneria.accountbook.ui.fragment.WebViewFragment
import com.velneria.accountbook.util.AppPrefs
import com.velneria.accountbook.util.UserInfoHelper
import com.velneria.meirisheng.R
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class WebViewActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, url: String): Intent {
            // Unlike the other helpers this only builds the Intent, so the caller must start it;
            // @JvmStatic lets Java callers use it as a plain static method.
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            return intent
        }

        fun startBackupHelp(context: Context) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", "https://www.ledger-app.example/help/how_backup_to_jgy")
            context.startActivity(intent)
        }

        fun openFeedback(context: Context) {
            val openId = UserInfoHelper.openId()
            var nickname = AppPrefs.getNickname()
            // default nickname gets the last 4 chars of the openid appended
            if (nickname == context.getString(R.string.default_display_name) && openId.length > 4) {
                nickname += openId.substring(openId.length - 4)
            }
            // The cut runs after the suffix is added: an 8-character default name plus 4 suffix
            // characters gives 12, which is cut to 10, so the last two suffix characters are
            // dropped.
            if (nickname.length > 10) {
                nickname = nickname.substring(0, 10)
            }
            val avatarUrl = UserInfoHelper.avatarUrl()
            // Produces a body of the form
            // openid=…&nickname=…&clientVersion=…&osVersion=…&avatar=…; the clientVersion value is
            // appended as a literal without encoding.
            val sb = StringBuilder()
            try {
                // Each value is URL-encoded, so a nickname holding "&" or "=" stays one field.
                sb.append("openid=")
                    .append(URLEncoder.encode(openId, "UTF-8"))
                    .append("&")
                    .append("nickname=")
                    .append(URLEncoder.encode(nickname, "UTF-8"))
                    .append("&")
                    .append("clientVersion=")
                    .append("V3.2.0")
                    .append("&")
                    .append("osVersion=")
                    .append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"))
                    .append("&")
                    .append("avatar=")
                    .append(URLEncoder.encode(avatarUrl, "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                // The stack trace is printed and execution continues, so postData keeps whatever
                // fields were appended before the throw; UTF-8 is a charset every JVM must
                // support.
                e.printStackTrace()
            }

            val postData = sb.toString()
            val intent = Intent(context, WebViewActivity::class.java)
            // initData matches this exact string to pick the feedback title, so both literals must
            // stay identical.
            intent.putExtra("url", "https://support.qq.com/product/YOUR_PRODUCT_ID?d-wx-push=1")
            // Passed unchanged to WebViewFragment.newInstance together with the url.
            intent.putExtra("postData", postData)
            context.startActivity(intent)
        }

        fun openUrl(context: Context, url: String?) {
            // A null or empty url starts nothing.
            if (url == null || url.isEmpty()) {
                return
            }
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }

        fun openInBrowser(context: Context, url: String?) {
            if (TextUtils.isEmpty(url)) {
                return
            }
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            // NEW_TASK is needed because the given Context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // resolveActivity returns null when no installed app handles the Uri; the page then
            // opens in this activity through openUrl.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                openUrl(context, url)
            }
        }
    }

    /**
     * Stays null until initData runs, which is why back and up handling check it first.
     */
    private var webViewFragment: WebViewFragment? = null

    override fun onBackPressed() {
        if (webViewFragment == null || !webViewFragment!!.canGoBack()) {
            super.onBackPressed()
        } else {
            webViewFragment!!.goBack()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Closes the screen at once, whatever page history the WebView holds; super still gets the
        // item.
        if (itemId == R.id.close) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun shouldCustomNavigateUp(): Boolean {
        // When there is page history, the up arrow goes back one page and reports the event as
        // handled; otherwise the base class decides.
        if (webViewFragment != null && webViewFragment!!.canGoBack()) {
            onBackPressed()
            return true
        }
        return super.shouldCustomNavigateUp()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun getMenuId(): Int {
        return R.menu.activity_feedback
    }

    override fun initData() {
        super.initData()
        // With no extras, both values are null and are passed to the fragment as null.
        val url = extras?.getString("url")
        val postData = extras?.getString("postData")
        // Only the feedback page gets a fixed title; other pages start blank until the page
        // reports its own title.
        if (url != null && url.contains("https://support.qq.com/product/YOUR_PRODUCT_ID?d-wx-push=1")) {
            setupToolbarTitle(R.string.feedback_and_help)
        } else {
            setupToolbar("")
        }

        webViewFragment = WebViewFragment.newInstance(url, postData)
        webViewFragment?.setListener(object : WebViewFragment.WebViewCallbacks {
            override fun onReceivedTitle(view: WebView, title: String) {
                // Runs on every title report, so a page title also replaces the fixed feedback
                // title.
                setupToolbar(title)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {

            }

            override fun onCloseWindow(webView: WebView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and later this lets any exit transition play before the activity
                    // closes.
                    finishAfterTransition()
                } else {
                    finish()
                }
            }
        })

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.webView, webViewFragment!!)
        fragmentTransaction.commit()
    }
}
