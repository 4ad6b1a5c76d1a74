/*
 * Resolves a playable stream URL for a site and video id off the main thread and reports it to a
 * caller's Handler as a message. retrieve queues work on the executor. For captcha sites that work
 * first tries a cached result from StreamHistory; it then runs SUParser and post-processes the
 * answer on the main thread before caching and sending it. A second path serves captcha pages:
 * startCaptchaBrowse opens CaptchaBrowserActivity and registers the caller's handler under the
 * page URL. The activity later calls onCaptchaPassed or cancelPending, which notify every handler
 * in that list. setContext must run before a captcha site is retrieved, since history access
 * dereferences the context.
 */
package cn.valvonex.streaminforetriever;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import cn.valvonex.common.ComparableRunnable;
import cn.valvonex.common.HttpHelper;
import cn.valvonex.common.HttpResult;
import cn.valvonex.common.Utils;
import cn.valvonex.common.activity.BrowserActivity;
import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.streaminforetriever.SUParse.SUParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class StreamInfoRetriever {
    /**
     * Optional receiver for results whose activity ran in a different process than this one.
     */
    public static IServiceConsumesCaptcha captchaService;
    private static StreamInfoRetriever instance;
    private Context context;
    /**
     * PriorityBlockingQueue is unbounded, so the pool does not grow past its five core threads and
     * extra tasks wait in the queue. Its elements must be Comparable, which ComparableRunnable
     * provides.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 1, TimeUnit.SECONDS, new PriorityBlockingQueue());
    /**
     * Maps a captcha page URL to the list of Handlers waiting on it.
     */
    private HashMap handlers = new HashMap();
    private SUParser parser = null;

    public static StreamInfoRetriever getInstance() {
        if (instance == null) {
            instance = new StreamInfoRetriever();
        }
        return instance;
    }

    private void addHandler(String url, Handler handler) {
        List list = (List) this.handlers.get(url);
        if (list == null) {
            list = new ArrayList(2);
            this.handlers.put(url, list);
        }
        list.add(handler);
    }

    //send handler message
    private void sendMessage(Handler handler, String url, WebPageResult webPageResult, String streamTitle, String initPlaybackTime, String videoId, String sourceId, String movieGuid, boolean software) {
        // what is 1 when a non-empty URL was found and 0 otherwise, with the result as obj and the
        // caller's metadata in the bundle.
        android.os.Message obtain = android.os.Message.obtain(handler, url != null && url.length() > 0 ? 1 : 0, webPageResult);
        Bundle bundle = new Bundle();
        bundle.putString("streamtitle", streamTitle);
        bundle.putString("initplaybacktime", initPlaybackTime);
        bundle.putString("videoid", videoId);
        bundle.putString("sourceid", sourceId);
        bundle.putString("movieguid", movieGuid);
        bundle.putBoolean("software", software);
        obtain.setData(bundle);
        obtain.sendToTarget();
    }

    // Requests the first bytes to check that the stream is reachable and not an HTML page
    private boolean checkUrlPlayable(WebPageResult webPageResult) {
        String urlMatched = webPageResult.getUrlMatched();
        if (!URLUtil.isNetworkUrl(urlMatched)) {
            return false;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(new BasicHeader("Accept", "*/*"));
        String userAgent = webPageResult.getUserAgent();
        if (Utils.isEmpty2(userAgent)) {
            userAgent = "AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)";
        }
        arrayList.add(new BasicHeader("User-Agent", userAgent));
        if (webPageResult.getCookieMatched() != null) {
            arrayList.add(new BasicHeader("Cookie", webPageResult.getCookieMatched()));
        }
        arrayList.add(new BasicHeader("Accept-Encoding", "identity"));
        // Only the first two bytes are requested, uncompressed, so the probe stays small.
        arrayList.add(new BasicHeader("Range", "bytes=0-1"));
        if (webPageResult.getReferer() != null) {
            arrayList.add(new BasicHeader("Referer", webPageResult.getReferer()));
        }
        try {
            HttpResult httpResult = new HttpHelper().request(Uri.parse(urlMatched), (Header[]) arrayList.toArray(new Header[0]), true);
            if (httpResult.getStatusCode() == 200 || httpResult.getStatusCode() == 206) {
                if (httpResult.getContentType().contains("text") || httpResult.getContentType().contains("html")) {
                    return false;
                }
                // Accepted when the server reports at least 2097152 bytes (2 MiB) or the body
                // starts with "#", as an HLS playlist does. Text or HTML types, other statuses and
                // any exception all count as not playable.
                return httpResult.getContentLength() >= 2097152 || httpResult.getBody().startsWith("#");
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void startCaptchaBrowse(Context context, String url, HashMap hashMap, String extra, String[] patterns, String[] scripts, Handler handler) {
        BrowserActivity.launch(context, CaptchaBrowserActivity.class, url, hashMap, extra, patterns, scripts);
        // The handler is keyed by the same URL the activity later reports, so it receives that
        // page's outcome.
        addHandler(url, handler);
    }

    public SUParser getParser() {
        if (this.parser == null) {
            this.parser = new SUParser();
        }
        return this.parser;
    }

    public void cancelPending(String url) {
        List list = (List) this.handlers.get(url);
        if (list != null) {
            for (Object obj : list) {
                ((Handler) obj).obtainMessage(0, null).sendToTarget();
            }
            this.handlers.remove(url);
        }
    }

    public void deliverResult(WebPageResult webPageResult) {
        // Handlers stay registered after delivery, so a later result for the same URL reaches them
        // as well.
        List<Handler> list = (List) this.handlers.get(webPageResult.url);
        if (list != null) {
            for (Handler handler : list) {
                handler.obtainMessage(1, webPageResult).sendToTarget();
            }
        }
    }

    public void onCaptchaPassed(String url, String matchedUrl, String originalUrl, String info1, String info2, String info3, String info4, String pageCookie, String matchedUrlCookie, String originalUrlCookie, String extra1, String extra2, int processId, Context context) {
        WebPageResult webPageResult = new WebPageResult(url, true, matchedUrl, originalUrl, info1, info2, info3, info4, pageCookie, matchedUrlCookie, originalUrlCookie, extra1, extra2);
        deliverResult(webPageResult);
        // Results coming from another process are handed to the registered service too
        if (android.os.Process.myPid() != processId && captchaService != null) {
            captchaService.handle(context, webPageResult);
        }
    }

    public void retrieve(final String site, final String videoId, final String streamTitle, final String movieGuid, final String url, final String parseHint, final String initPlaybackTime, final boolean software,
                         final Handler handler) {
        this.executor.execute(new ComparableRunnable() {
            private final void sendResult(String url, WebPageResult webPageResult) {
                StreamInfoRetriever.this.sendMessage(handler, url, webPageResult, streamTitle, initPlaybackTime, videoId, site, movieGuid, software);
            }

            @Override // java.lang.Comparable
            public int compareTo(Object obj) {
                // All tasks compare equal, so the priority queue gives them no particular order.
                return 0;
            }

            @Override // java.lang.Runnable
            public void run() {
                // Cache key such as "123@siteA" for video 123 on siteA.
                String cacheKey = videoId + "@" + site;
                if (StreamInfoRetriever.this.getParser().hasCaptcha(site)) {
                    // For captcha sites, a stored result under one hour old is reused if it still
                    // probes as playable; otherwise it is removed and the site is parsed again.
                    WebPageResult record = StreamHistory.getRecord(StreamInfoRetriever.this.context, cacheKey, 1.0f);
                    if (record != null) {
                        if (StreamInfoRetriever.this.checkUrlPlayable(record)) {
                            String urlMatched = record.getUrlMatched();
                            sendResult(urlMatched, record);
                            return;
                        } else {
                            StreamHistory.removeRecord(StreamInfoRetriever.this.context, cacheKey);
                        }
                    }
                }
                // This handler uses the main looper, so parse results are handled on the main
                // thread.
                StreamInfoRetriever.this.getParser().startParse(site, videoId, parseHint, StreamInfoRetriever.this.context, new android.os.Handler(Looper.getMainLooper()) {
                    @Override // android.os.Handler
                    public void handleMessage(android.os.Message message) {
                        String resolvedUrl;
                        String urlMatched;
                        WebPageResult webPageResult = (WebPageResult) message.obj;
                        // Only a success message that carries a result supplies a matched URL.
                        if (message.what == 1 && webPageResult != null) {
                            urlMatched = webPageResult.getUrlMatched();
                        } else {
                            urlMatched = null;
                        }

                        // Fall back to the given url or an "mp://" video id when parsing found no network url
                        if ((urlMatched == null || !URLUtil.isNetworkUrl(urlMatched)) && ("url".equals(site) || url != null)) {
                            if (!Utils.isEmpty2(url)) {
                                resolvedUrl = url;
                            } else {
                                if (videoId.startsWith("mp://")) {
                                    resolvedUrl = videoId.substring("mp://".length());
                                }else{
                                    resolvedUrl = urlMatched;
                                }
                            }
                        }else{
                            resolvedUrl = urlMatched;
                        }

                        if (webPageResult == null && resolvedUrl != null) {
                            // An empty result is created only when a fallback URL exists, so that
                            // it can carry that URL.
                            webPageResult = new WebPageResult();
                        }

                        if (webPageResult != null) {
                            webPageResult.setUrlMatched(resolvedUrl);
                            if (webPageResult.getUserAgent() == null) {
                                // A missing user agent is filled from the parser's getSiteName for
                                // this site.
                                webPageResult.setUserAgent(StreamInfoRetriever.this.getParser().getSiteName(site, StreamInfoRetriever.this.context));
                            }
                        }

                        if (webPageResult != null && StreamInfoRetriever.this.getParser().hasCaptcha(site)) {
                            // For captcha sites the result is cached even when its URL is null;
                            // the next lookup then fails the probe and removes it.
                            StreamHistory.putRecord(StreamInfoRetriever.this.context, cacheKey, webPageResult);
                        }

                        // Sent as what 1 only when resolvedUrl is non-empty; otherwise the handler
                        // gets what 0.
                        sendResult(resolvedUrl, webPageResult);
                    }
                });
            }
        });
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
