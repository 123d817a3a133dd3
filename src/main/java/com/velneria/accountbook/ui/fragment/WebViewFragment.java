/*
 * Shows a web page inside a dialog fragment. The factory stores a URL and an optional POST body in
 * the arguments. Once the activity is created, the WebView is configured and the page is loaded,
 * as a POST when a body is present. A WebChromeClient passes close, progress and title events to
 * one optional listener, hides the progress bar and dismisses the shared loading dialog as loading
 * finishes, and turns page file requests into an image chooser whose result returns through
 * onActivityResult. Found views are kept in a map cache that is emptied in onDestroyView, and
 * pause and resume are passed on to the WebView.
 */
package com.velneria.accountbook.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.velneria.accountbook.base.BaseDialogFragment;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.accountbook.ui.dialog.DonateDialog;
import com.velneria.accountbook.util.LoadingDialogHelper;
import com.velneria.accountbook.util.Logger;
import com.velneria.meirisheng.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class WebViewFragment extends BaseDialogFragment {
    /**
     * Single holder of the factory; the static newInstance below only delegates to it.
     */
    public static final Companion Companion = new Companion();

    private static final String KEY_URL = "url";
    private static final String KEY_POST_DATA = "postData";

    /**
     * Single-Uri callback answered for request code 2 and set to null after that one answer.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback from the latest onShowFileChooser call. It is answered and set to null in
     * onActivityResult for request code 1, or answered with null when a newer chooser request
     * replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Used as the selected Uri when the chooser returns OK with no data intent.
     */
    private String cameraPhotoPath;
    private WebViewCallbacks listener;
    /**
     * Maps view ids to views found under the root so repeated lookups skip findViewById; it is
     * created on first use and emptied in onDestroyView.
     */
    private HashMap<Integer, View> viewCache;

    public static WebViewFragment newInstance(String url, String postData) {
        return Companion.newInstance(url, postData);
    }

    /**
     * Page events relayed by the WebChromeClient; each one is delivered only when a listener has
     * been set.
     */
    public interface WebViewCallbacks {
        void onCloseWindow(WebView webView);

        void onProgressChanged(WebView webView, int progress);

        void onReceivedTitle(WebView webView, String title);
    }

    @Override
    protected void onActivityCreated() {
        super.onActivityCreated();
        initWebView();
        // A missing URL becomes an empty string so loadUrl never gets null; the stored post data
        // then decides between a plain load and a POST.
        if (getBundle() != null) {
            String url = getBundle().getString(KEY_URL);
            if (url == null) {
                url = "";
            }
            loadUrl(url, getBundle().getString(KEY_POST_DATA));
        }
    }

    /**
     * Returns false instead of failing when no WebView can be found.
     */
    public final boolean canGoBack() {
        WebView webView = (WebView) findCachedView(com.velneria.accountbook.R.id.webView);
        if (webView != null) {
            return webView.canGoBack();
        } else {
            return false;
        }
    }

    public final void goBack() {
        WebView webView = (WebView) findCachedView(com.velneria.accountbook.R.id.webView);
        if (webView != null) {
            webView.goBack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebView webView = (WebView) findCachedView(com.velneria.accountbook.R.id.webView);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        WebView webView = (WebView) findCachedView(com.velneria.accountbook.R.id.webView);
        if (webView != null) {
            // Pauses the page's extra processing while the fragment is paused; onResume below
            // restarts it.
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WebView webView = (WebView) findCachedView(com.velneria.accountbook.R.id.webView);
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops all relayed
     * events.
     */
    public final void setListener(WebViewCallbacks listener) {
        this.listener = listener;
    }

    /**
     * A non-null postData is sent as the UTF-8 encoded request body, otherwise a plain load is
     * done; with no WebView found nothing happens. Example: postData "a=1" is posted as the three
     * bytes of that text.
     */
    public final void loadUrl(String url, String postData) {
        WebView webView = (WebView) findCachedView(com.velneria.accountbook.R.id.webView);
        if (postData != null) {
            if (webView != null) {
                webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
            }
        } else if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Enables JavaScript, DOM storage, database, app cache and file access, fits the page to
        // the view width and hides zoom controls, all before any page is loaded.
        WebView webView = (WebView) findCachedView(com.velneria.accountbook.R.id.webView);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                if (listener != null) {
                    listener.onCloseWindow(window);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (listener != null) {
                    listener.onProgressChanged(view, newProgress);
                }
                // The bar hides once progress passes 80, so at 81 it is gone while the loading
                // dialog stays until progress is exactly 100.
                if (newProgress > 80) {
                    ContentLoadingProgressBar progress =
                            (ContentLoadingProgressBar) findCachedView(com.velneria.accountbook.R.id.progress);
                    if (progress != null) {
                        progress.hide();
                    }
                }
                if (newProgress == 100) {
                    LoadingDialogHelper.dismiss();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Pages whose URL starts with this support prefix get the fixed localized feedback
                // title instead of their own title.
                if (view.getUrl().startsWith("https://support.qq.com/product/YOUR_PRODUCT_ID?d-wx-push=1")) {
                    if (listener != null) {
                        listener.onReceivedTitle(view, view.getContext().getString(R.string.feedback_and_help));
                    }
                } else {
                    if (listener != null) {
                        listener.onReceivedTitle(view, title);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Only one chooser may be pending: the previous callback is answered with null so
                // its page does not wait forever.
                if (WebViewFragment.this.filePathCallback != null) {
                    WebViewFragment.this.filePathCallback.onReceiveValue(null);
                }
                WebViewFragment.this.filePathCallback = filePathCallback;
                // A camera capture entry is added to the chooser only if some activity can handle
                // it; the main choice is any openable image content.
                Intent contentSelectionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (contentSelectionIntent.resolveActivity(webView.getContext().getPackageManager()) == null) {
                    contentSelectionIntent = null;
                }
                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.setType("image/*");
                Intent[] intentArray = contentSelectionIntent != null
                        ? new Intent[]{contentSelectionIntent}
                        : new Intent[0];
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // Request code 1 ties the result to onActivityResult; returning true tells the
                // WebView the callback will be answered later.
                WebViewFragment.this.startActivityForResult(chooserIntent, 1);
                return true;
            }
        });
        // Downloads are not handled inside the WebView; the URL is handed to
        // WebViewActivity.openInBrowser.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                WebViewActivity.Companion.openInBrowser(requireContext(), url));
        webView.setWebViewClient(new WebViewUrlClient());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 answers the single-Uri callback and code 1 the Uri array callback; each is set to
        // null after its one answer so it is never answered twice.
        if (requestCode == 2) {
            if (uploadMessage == null) {
                return;
            }
            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        } else if (requestCode == 1 && filePathCallback != null) {
            Uri[] results = null;
            // A result other than OK, or OK with nothing usable, answers with null, which the
            // WebView treats as a cancelled choice.
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    // If there is no data, then we may have taken a photo
                    if (cameraPhotoPath != null) {
                        Logger.log("camera_photo_path", cameraPhotoPath);
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                } else {
                    // The picked item's data string, such as a content Uri, is passed on as a
                    // one-element array.
                    String dataString = data.getDataString();
                    Logger.log("camera_dataString", dataString);
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    /**
     * Returns null without caching anything when the root view does not exist yet. A lookup under
     * an existing root is cached even when it finds nothing, but a stored null reads as a miss, so
     * that id is searched again on the next call.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a non-cancelable dialog in the fragment's theme. The positive button opens the
        // official website through WebViewActivity, the negative button only closes the dialog,
        // and the neutral button shows DonateDialog.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), getTheme());
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.official_website, (dialog, which) ->
                WebViewActivity.Companion.openUrl(requireContext(), "https://www.ledger-app.example"));
        builder.setNegativeButton(R.string.close, (dialog, which) -> {
        });
        if (!"Mi".equals("Google")) {
            builder.setNeutralButton(R.string.donate_author, (dialog, which) -> DonateDialog.show(getContext()));
        }
        return builder.create();
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web_view;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * A null url or postData is left out of the arguments; onActivityCreated later turns a
         * missing url into an empty string and a missing postData into a plain load.
         */
        public final WebViewFragment newInstance(String url, String postData) {
            WebViewFragment fragment = new WebViewFragment();
            Bundle args = new Bundle();
            if (url != null) {
                args.putString(KEY_URL, url);
            }
            if (postData != null) {
                args.putString(KEY_POST_DATA, postData);
            }
            fragment.setArguments(args);
            return fragment;
        }
    }
}
