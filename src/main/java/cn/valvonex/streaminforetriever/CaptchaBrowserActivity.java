/*
 * Browser screen that reports a captured stream URL and its cookies to StreamInfoRetriever, either
 * through the apphost script bridge or, when no scripts are set, on close. The bridge reports on
 * the UI thread, sets started and finishes the screen. On close, onDestroy reports a match only in
 * scriptless mode; otherwise, with URL patterns set and started still false, it cancels the
 * waiting handlers.
 */
package cn.valvonex.streaminforetriever;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.valvonex.common.activity.BrowserActivity;

import java.util.regex.Pattern;

public class CaptchaBrowserActivity extends BrowserActivity {

	@Override // android.app.Activity
	protected void onDestroy() {
		if (this.matchedUrl != null && this.jsScripts == null) {
			CookieManager instance = CookieManager.getInstance();
			// Cookies are read for three hosts: the matched URL, the page now shown and that
			// page's original URL, the last being null when there is no original URL.
			String cookie = instance.getCookie(Uri.parse(this.matchedUrl).getHost());
			String pageCookie = instance.getCookie(Uri.parse(this.webView.getUrl()).getHost());
			String originalUrl = this.webView.getOriginalUrl();
			String originalUrlCookie = originalUrl != null?instance.getCookie(Uri.parse(originalUrl).getHost()):null;

			StreamInfoRetriever.getInstance().onCaptchaPassed(this.url, this.matchedUrl, originalUrl, null, null, null, null, pageCookie, cookie, originalUrlCookie, null, null, this.processId, this);
		}else if (this.urlPatterns != null && this.urlPatterns.length > 0) {
			// Nothing was delivered, so the waiting handlers are told it failed
			if (!this.started) {
				StreamInfoRetriever.getInstance().cancelPending(this.url);
			}
		}
		if (this.webView != null) {
			this.webView.loadData("", "text/html", "utf-8");
			this.webView = null;
		}
		super.onDestroy();
	}

	@Override // cn.valvonex.common.activity.BrowserActivity
	protected void initExtra() {
		if (this.jsScripts != null && this.jsScripts.length > 0) {
			// Pages can reach postInfo as apphost only when scripts are given.
			this.webView.addJavascriptInterface(new JavaScriptInterface(), "apphost");
		}
	}

	class JavaScriptInterface {
		JavaScriptInterface() {
		}

		@JavascriptInterface
		public void postInfo(final String extra2, final String extra1, final String pageCookie, final String info1, final String info2, final String info3, final String info4) {
			if (CaptchaBrowserActivity.this.matchedUrl != null) {
				CaptchaBrowserActivity.this.runOnUiThread(new Runnable() {
					@Override // java.lang.Runnable
					public void run() {
						CookieManager instance = CookieManager.getInstance();
						String cookie = instance.getCookie(Uri.parse(CaptchaBrowserActivity.this.matchedUrl).getHost());
						String originalUrl = CaptchaBrowserActivity.this.webView != null ? CaptchaBrowserActivity.this.webView.getOriginalUrl() : null;
						StreamInfoRetriever.getInstance().onCaptchaPassed(CaptchaBrowserActivity.this.url, CaptchaBrowserActivity.this.matchedUrl, originalUrl, info1, info2, info3, info4, pageCookie, cookie, originalUrl != null ? instance.getCookie(Uri.parse(originalUrl).getHost()) : null, extra1, extra2, CaptchaBrowserActivity.this.processId, CaptchaBrowserActivity.this);
						// Set before finish so that onDestroy does not cancel the handlers that
						// just received this result.
						CaptchaBrowserActivity.this.started = true;
						CaptchaBrowserActivity.this.finish();
					}
				});
			}
		}
	}
}
