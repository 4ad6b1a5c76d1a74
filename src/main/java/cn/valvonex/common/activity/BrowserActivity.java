/*
 * Hosts a WebView whose start address, extra request headers, a one-shot toast prompt, URL regexes
 * and paired JavaScript snippets travel as Intent extras, written by launch and read back by
 * applyIntent in onCreate. A WebViewClient shows a progress bar while pages load and shows the
 * prompt. On each finished page it tests the URL against the regexes: the first match records
 * matchedUrl, injects the script at the same index, and from then on every page-initiated
 * navigation is cancelled. The MENU key opens the options menu once it exists and otherwise
 * toggles an overlay view whose buttons call the onClick handlers. Back closes the overlay first
 * and then steps back through web history. Subclasses can change the layout, the overlay and extra
 * setup through getLayoutId, getOverlayView and initExtra.
 */
package cn.valvonex.common.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.valvonex.common.R;
import cn.valvonex.common.Utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity中会显示一个WebView。
 */
public class BrowserActivity extends FragmentActivity {

    /**
     * Start address from the Intent data; onCreate loads it only when there is no saved state.
     */
    protected String url;
    /** 消息提示 */
    private String prompt;
    /**
     * Set from R.id.web_view in onCreate and set to null in onDestroy.
     */
    protected WebView webView;
    /**
     * Compiled from the url_regex extra and null when none were given; index i pairs with
     * jsScripts[i], and a null array also makes onCreate append the app tag to the user agent.
     */
    protected Pattern[] urlPatterns;
    /**
     * Scripts for matchUrlAndInject; a pattern with no script at its index only records the match.
     */
    protected String[] jsScripts;
    /**
     * First URL that matched a pattern; once it is non-null, both shouldOverrideUrlLoading
     * overrides return true and cancel page-initiated navigation.
     */
    protected String matchedUrl = null;
    /**
     * Taken from the User-Agent header entry; when set, it replaces the WebView's user agent
     * completely.
     */
    private String userAgent;
    /**
     * Headers for the first load only; its cookie entry is also written through Utils.setCookie
     * before that load.
     */
    private HashMap headers;

    /**
     * Pid of the launching process, or -1 when the extra is missing; nothing in this class reads
     * it.
     */
    protected int processId;

    protected boolean started = false;
    /**
     * Becomes true in onCreateOptionsMenu; dispatchKeyEvent then opens the menu instead of
     * toggling the overlay.
     */
    protected boolean menuCreated = false;

    /**
     * 打开一个内嵌的浏览器。
     *
     * @param activity   父窗口
     * @param screen     the browser screen to open, this one or a subclass
     * @param url        指定的网址
     * @param headers    补充的头部选项
     * @param prompt     提示文本
     * @param urlPatterns 正规表达式
     * @param jsScripts  要注入的JS
     */
    public static void launch(Context activity, Class screen, String url, HashMap headers,
                              String prompt, String[] urlPatterns, String[] jsScripts) {

        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity Context such as the
        // application context.
        Intent intent = new Intent(activity, screen);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Empty headers, patterns or scripts are left out, so applyIntent reads null rather than
        // empty containers; with no headers, the first load takes the plain loadUrl path.
        if (headers != null && headers.size() > 0)
            intent.putExtra("headers", headers);
        if (prompt != null)
            intent.putExtra("prompt", prompt);
        if (urlPatterns != null && urlPatterns.length > 0)
            intent.putExtra("url_regex", urlPatterns);
        if (jsScripts != null && jsScripts.length > 0)
            intent.putExtra("js", jsScripts);

        // The caller's pid, read back into processId.
        intent.putExtra("process", Process.myPid());

        Utils.startIntent(activity, intent, null);
    }

    /**
     * Static accessors let the anonymous client and Runnables in onCreate read and clear the
     * private prompt; setting it to null stops later pages from showing it again.
     */
    static String getPrompt(BrowserActivity instance) {
        return instance.prompt;
    }

    static void setPrompt(BrowserActivity instance, String s) {
        instance.prompt = s;
    }

    /**
     * 对输入的Intent分析结果。
     */
    private void applyIntent(Intent intent) {
        url = intent.getDataString();
        prompt = intent.getStringExtra("prompt");
        processId = intent.getIntExtra("process", -1);

        // Each regex is compiled up front; an invalid one throws PatternSyntaxException here,
        // inside onCreate.
        String[] regexes = intent.getStringArrayExtra("url_regex");
        if (regexes != null && regexes.length > 0) {
            urlPatterns = new Pattern[regexes.length];
            for (int i = 0; i < regexes.length; i++) {
                String regex = regexes[i];
                urlPatterns[i] = Pattern.compile(regex);
            }
        }

        jsScripts = intent.getStringArrayExtra("js");

        // The User-Agent lookup is case-sensitive, so only that exact key spelling is picked up.
        headers = (HashMap) intent.getSerializableExtra("headers");
        if (headers != null) {
            userAgent = (String) headers.get("User-Agent");
        }
    }

    //---------------------------------------------------
    // 其它

    /**
     * 弹窗显示当前正使用的首页地址。
     */
    protected void showHomepageDialog() {
        // The original URL is the address that began the current history entry, and the current
        // URL is the one shown now; nulls become empty strings so the comparison below works
        // without a WebView.
        String url, currentUrl;
        if (webView != null) {
            url = webView.getOriginalUrl();
            currentUrl = webView.getUrl();
        } else {
            url = null;
            currentUrl = null;
        }

        if (url == null) {
            url = "";
        }
        if (currentUrl == null) {
            currentUrl = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置首页网址");

        String positiveText;
        if (url.equalsIgnoreCase(currentUrl)) {
            builder.setMessage("网址：" + url);
            positiveText = "当前网址当首页";
        } else {
            builder.setMessage("最初网址：" + url + "\n\n当前网址：" + currentUrl);
            positiveText = "最初网址当首页";
            final String c = currentUrl;
            builder.setNeutralButton("当前网址当首页", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.setBrowserHomepage(BrowserActivity.this, c);
                }
            });
        }
        final String c = url;
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.setBrowserHomepage(BrowserActivity.this, c);
            }
        });
        builder.setNegativeButton("查看缺省首页", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This button loads a fixed help page in this WebView instead of saving anything.
                webView.loadUrl("https://app.example/help/index.html");
            }
        });
        builder.show();
    }

    /**
     * 弹窗显示当前网址，可复制网址或前往剪贴板中的网址。
     */
    protected void showAddressDialog() {
        String url, currentUrl;
        if (webView != null) {
            url = webView.getOriginalUrl();
            currentUrl = webView.getUrl();
        } else {
            url = null;
            currentUrl = null;
        }

        if (url == null) {
            url = "";
        }
        if (currentUrl == null) {
            currentUrl = "";
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("网址");

        String positiveText;
        // Same two-address layout as showHomepageDialog, but the buttons copy to the clipboard
        // instead of saving a homepage.
        if (url.equalsIgnoreCase(currentUrl)) {
            builder.setMessage("网址：" + url);
            positiveText = "复制网址";
        } else {
            builder.setMessage("最初网址：" + url + "\n\n当前网址：" + currentUrl);
            positiveText = "复制最初网址";
            final String c = currentUrl;
            builder.setNeutralButton("复制当前网址", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.copyTextToClipboard(getApplicationContext(), c, null);
                }
            });
        }
        final String c = url;
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.copyTextToClipboard(getApplicationContext(), c, null);
            }
        });
        builder.setNegativeButton("前往剪贴板网址", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = null;
                // The legacy android.text.ClipboardManager exposes the primary clip as text
                // through hasText and getText.
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);

                // Clipboard text is handed to loadUrl as it is; anything loadUrl throws is turned
                // into a toast.
                if (clipboard.hasText()) {
                    url = clipboard.getText().toString();
                    try {
                        webView.loadUrl(url);
                    } catch (Exception e) {
                        Toast.makeText(BrowserActivity.this, "剪贴板中无链接", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(BrowserActivity.this, "加载剪贴板链接出现错误", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.show();
    }

    /**
     * 判断url符合已有的正则表达式，则触发及注入指定的JS代码。
     *
     * @param url
     * @return 是否形成了匹配
     */
    protected boolean matchUrlAndInject(String url) {
        if (urlPatterns != null) {
            for (int i = 0; i < urlPatterns.length; i++) {
                Matcher m = urlPatterns[i].matcher(url);
                if (m.find()) {
                    matchedUrl = url;
                    // A pattern index past the end of jsScripts only records matchedUrl. The
                    // script is run as a javascript: URL through runOnUiThread, and webView is
                    // checked again inside in case onDestroy cleared it first.
                    if (jsScripts != null && i < jsScripts.length) {
                        final String script = jsScripts[i];
                        if (webView != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null)
                                        webView.loadUrl("javascript:" + script);
                                }
                            });
                        }
                    }

                    // Stops at the first match, so later patterns are never tested.
                    return true;
                }
            }
        }
        return false;
    }

    //---------------------------------------------------
    // 模拟下拉式菜单

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 按下MENU键时，打开菜单或切换浮层
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // Only key-down is consumed here; the MENU key-up still reaches
            // super.dispatchKeyEvent.
            if (menuCreated) {
                openOptionsMenu();
            } else {
                toggleOverlay();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back closes a visible overlay first, then goes back in web history, and only with no
        // history left does the default back handling run.
        if (isOverlayVisible()) {
            hideOverlay();
        } else {
            WebView webView = (WebView) findViewById(R.id.web_view);
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    //---------------------------------------------------
    // 概图触发

    public void onClickClearCookies(View v) {
        // The onClick handlers ignore their View, so onOptionsItemSelected calls them with null;
        // all except onClickFinish hide the overlay afterwards. Cleared cookies take effect only
        // on a later reload.
        Utils.clearCookies(getApplicationContext());
        Toast.makeText(this, "Cookie清除完毕，需要的话请重新加载页面", Toast.LENGTH_LONG).show();
        hideOverlay();
    }

    public void onClickFinish(View v) {
        finish();
    }

    public void onClickOpenPageByOthers(View v) {
        String url;
        if (webView != null) {
            url = webView.getOriginalUrl();
        } else {
            url = null;
        }
        // Only http or https addresses go to an outside browser; null or other schemes are
        // skipped, but the overlay still closes.
        if (URLUtil.isNetworkUrl(url)) {
            Utils.openUrlInBrowser(this, url);
        }
        hideOverlay();
    }

    public void onClickReloadPage(View v) {
        if (webView != null) {
            webView.reload();
        }
        hideOverlay();
    }

    public void onClickSetHomepage(View v) {
        showHomepageDialog();
        hideOverlay();
    }

    public void onClickShowPageAddress(View v) {
        showAddressDialog();
        hideOverlay();
    }

    //---------------------------------------------------
    // 页面重载

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are parsed first because the user-agent choice and the first load below read
        // url, headers, userAgent and urlPatterns.
        applyIntent(getIntent());
        // A subclass layout must still contain R.id.web_view, which is cast and used below.
        setContentView(getLayoutId());

        int sdkInt;
        sdkInt = Build.VERSION.SDK_INT;

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);


        //--------------------------------------------------------------------------
        // WEB设置
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new BLWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is optional in the layout, hence the null check.
                ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
                if (bar != null)
                    bar.setVisibility(View.GONE);

                // The prompt is cleared once shown, so later page loads show no toast.
                if (getPrompt(BrowserActivity.this) != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String text = getPrompt(BrowserActivity.this);
                            setPrompt(BrowserActivity.this, null);
                            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // In landscape the action bar is hidden, unless Utils.isTvMode reports TV mode.
                if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                    if (getActionBar() != null && !Utils.isTvMode(BrowserActivity.this))
                        getActionBar().hide();
                }

                // Each finished page URL is tested, so an injected script runs only after its page
                // has loaded.
                matchUrlAndInject(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
                if (bar != null)
                    bar.setVisibility(View.VISIBLE);

                if (getPrompt(BrowserActivity.this) != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String text;
                            // With scripts configured, the prompt is shown with a "please wait"
                            // prefix and kept for onPageFinished to show and clear; without
                            // scripts, it is shown and cleared here, so onPageFinished skips it.
                            if (jsScripts != null && jsScripts.length > 0) {
                                text = "请稍候...\n" + getPrompt(BrowserActivity.this);
                            } else {
                                text = getPrompt(BrowserActivity.this);
                                setPrompt(BrowserActivity.this, null);
                            }
                            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // After a match, link clicks and page-initiated navigation are cancelled, which
                // keeps the WebView on the matched page.
                if (matchedUrl != null) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (matchedUrl != null) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Only below KitKat are the database path and default zoom set; newer WebViews manage the
        // database location themselves.
        if (sdkInt < Build.VERSION_CODES.KITKAT) {
            String dbDir = Utils.getExternalDatabasesDir(this);
            if (dbDir != null) {
                settings.setDatabasePath(dbDir);
            }
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }

        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // An explicit User-Agent header wins. Otherwise, only when no patterns were given, the
        // default agent gets the app tag and version code, e.g. "...
        // ValvoNexMessengerForAndroid/42".
        if (userAgent != null) {
            settings.setUserAgentString(userAgent);
        } else if (urlPatterns == null) {
            String ua = settings.getUserAgentString();
            ua += " ValvoNexMessengerForAndroid/" + Utils.getVersionCode(this);
            settings.setUserAgentString(ua);
        }

        // Subclass hook that runs after the settings are applied and before the first load.
        initExtra();

        //--------------------------------------------------------------------------

        if (savedInstanceState == null) {
            // With saved state, the page returns through onRestoreInstanceState instead. With
            // headers, the cookie entry is stored first, and the map goes out as request headers
            // on this load only.
            if (headers == null) {
                webView.loadUrl(url);
            } else {
                Utils.setCookie(this, url, (String) headers.get("cookie"), webView);
                webView.loadUrl(url, headers);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 6 must stay in step with the switch in onOptionsItemSelected.
        menu.add(0, 1, 0, "查看复制网址");
        menu.add(0, 2, 0, "刷新页面");
        menu.add(0, 3, 0, "清除Cookies");
        menu.add(0, 4, 0, "使用其它浏览器");
        menu.add(0, 5, 0, "设置主页");
        menu.add(0, 6, 0, "退出");
        menuCreated = true;
        return true;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loads an empty page before dropping the reference; the null then tells the checking
            // handlers that the view is gone.
            webView.loadData("", "text/html", "utf-8");
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                showAddressDialog();
                break;
            case 2:
                onClickReloadPage(null);
                break;
            case 3:
                onClickClearCookies(null);
                break;
            case 4:
                onClickOpenPageByOthers(null);
                break;
		    case 5:
		        showHomepageDialog();
    		    break;
    	    case 6:
    		    finish();
                break;
            // The action-bar Up arrow calls super.onBackPressed directly, so it skips web history
            // and the overlay check.
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        // Every item is reported as handled, including unknown ids.
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Restores the history saved by onSaveInstanceState; webView is already set because
        // onCreate runs before this.
        if (webView != null) {
            webView.restoreState(state);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    //---------------------------------------------------

    protected void initExtra() {
    }

    /**
     * Overlay hooks; subclasses may return another view, or null to disable the overlay.
     */
    protected View getOverlayView() {
        return findViewById(R.id.overlay);
    }

    protected int getLayoutId() {
        return R.layout.activity_browser;
    }

    /**
     * Returns whether something was hidden; false when there is no overlay or it is already gone.
     */
    public boolean hideOverlay() {
        View v = getOverlayView();
        if (v != null && v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    protected boolean isOverlayVisible() {
        View v = getOverlayView();
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /**
     * 显示/隐藏视图
     */
    protected void toggleOverlay() {
        View v = getOverlayView();
        if (v != null) {

            if (isOverlayVisible()) {
                hideOverlay();
            } else {
                v.setVisibility(View.VISIBLE);

                if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
                    // Focus moves to the first child 100 ms after the overlay is shown, so key
                    // navigation starts inside it.
                    v.postDelayed(() -> ((ViewGroup) v).getChildAt(0).requestFocus(), 100);
                }
            }
        }
    }
}
