/*
 * Keeps http and https navigation inside the same WebView and hands any other URL to
 * launchIntentUrl, which parses it with Intent.parseUri and starts it only if an activity
 * resolves. Both shouldOverrideUrlLoading overloads follow this order. onLoadResource also passes
 * .apk resources to the launcher without stopping the load.
 */
package cn.valvonex.common.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.valvonex.common.Utils;

public class BLWebViewClient extends WebViewClient {

    /**
     * Returns true only after the resolved intent is started; a parse error or any other exception
     * is printed and gives false, so the caller falls back to the default handling.
     */
    private boolean launchIntentUrl(WebView webView, String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // Pages may not target specific components.
            intent.setComponent(null);
            intent.setSelector(null);
            // Only browsable activities may be started, and no URI grants are passed on.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            // When no default activity matches, nothing is started and false goes back to the
            // caller.
            if (webView.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                return false;
            }
            Utils.startIntent(webView.getContext(), intent, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onLoadResource(WebView webView, String url) {
        // The .apk URL is handed to an intent, and loading continues either way.
        // onLoadResource also reports the page's own URL, so this is the one launch for it.
        if (url.endsWith(".apk")) {
            launchIntentUrl(webView, url);
        }
        super.onLoadResource(webView, url);
    }

    @Override // android.webkit.WebViewClient
    @SuppressWarnings({"deprecation"})
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Loading http and https here and returning true keeps them in this WebView instead of
        // passing them to another app.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            webView.loadUrl(url);
            return true;
        } else if (launchIntentUrl(webView, url)) {
            return true;
        } else {
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Same order as the String overload, using the request's URL; cases left unhandled go to
        // the superclass with the original request.
        Uri url = webResourceRequest.getUrl();
        String uri = url.toString();
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            webView.loadUrl(uri);
            return true;
        } else if (launchIntentUrl(webView, uri)) {
            return true;
        } else {
            return super.shouldOverrideUrlLoading(webView, webResourceRequest);
        }
    }

}
