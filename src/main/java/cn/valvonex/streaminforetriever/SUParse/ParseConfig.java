/*
 * Holds the rule table and per-key user agents that drive stream extraction, and decides which
 * copy of that table is in use: a JSON copy stored in shared preferences, a newer copy downloaded
 * from the parse service, or the built-in table that defaultConfig assembles. loadConfig reads the
 * stored copy and falls back to the built-in table unless the stored copy's configVersion is above
 * the version constant. Then, off the main thread, it asks the service for its current version
 * number and downloads a replacement when that number is higher. Gson builds instances from the
 * stored and downloaded JSON, so the three instance fields are the wire format. getRules maps a
 * site name to its rule array and prunes that array in place on first use.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import cn.valvonex.common.HttpHelper;
import cn.valvonex.common.Utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * No setter exists; after construction, only getRules changes state, by replacing entries of
 * ruleMap.
 */
public class ParseConfig {
    /**
     * Floor for accepted tables: a stored copy is used, and a downloaded one saved, only when its
     * configVersion is strictly greater than this. It is also the configVersion of the built-in
     * table and is sent as the "ver" entry of several built-in requests. Because it is static,
     * Gson skips it, so it is never read from or written to JSON.
     */
    private final static int version = 79;//json rule version
    /**
     * Rule arrays keyed by ParseRuleID constant names as returned by enum name(), for example
     * "bb". Gson fills it from the JSON field "ruleMap", so renaming the field breaks stored and
     * downloaded tables alike.
     */
    private HashMap<String, ParseRule[]> ruleMap;
    /**
     * Per-key user-agent strings read by getUserAgent; Gson fills it from the JSON field
     * "userAgents".
     */
    private HashMap<String, String> userAgents;
    /**
     * Version of this particular table. loadCachedConfig compares it with the constant, and
     * needsUpdate compares it with the number the service reports. For the built-in table it
     * equals the constant.
     */
    private int configVersion;

    /**
     * Keeps the given maps as they are. Gson builds its instances without this constructor,
     * because the class has no no-argument constructor, so field values there come straight from
     * JSON.
     */
    public ParseConfig(HashMap<String, ParseRule[]> ruleMap, HashMap<String, String> userAgents, int configVersion) {
        this.ruleMap = ruleMap;
        this.userAgents = userAgents;
        this.configVersion = configVersion;
    }

    /**
     * The parse service's address. The system property "parsehost.url" (for example
     * http://127.0.0.1:8080) points it elsewhere; other urls pass unchanged.
     */
    public static String rewriteHost(String url) {
        // Read on every call, so setting or clearing the property at run time affects the next
        // request.
        String base = System.getProperty("parsehost.url");
        // A null base, a null url, or a url outside the service prefix is returned unchanged.
        if (base == null || url == null || !url.startsWith(PARSE_HOST)) {
            return url;
        }
        // Replaces only the prefix and keeps the rest. Example: with base B, the url PARSE_HOST +
        // "/etc/su.php" becomes B + "/etc/su.php".
        return base + url.substring(PARSE_HOST.length());
    }

    /**
     * Prefix that rewriteHost matches. In this class only needsUpdate and fetchRemoteConfig pass
     * their addresses through rewriteHost; the built-in rules write this host directly into their
     * request strings.
     */
    private static final String PARSE_HOST = "https://api.parsehost.example";

    /**
     * @return The rule json version.
     */
    static int getVersion() {
        // Package-private; the built-in rules call it to fill their "ver" entries, so those
        // requests send "79".
        return version;
    }

    /**
     * A blocking call. On a worker thread it can make two network requests: the version check and
     * the table download. On the main thread it does only local work, because needsUpdate returns
     * false there without a request.
     */
    public static ParseConfig loadConfig(Context context) {
        // Never null: a missing, unparsable or outdated stored copy becomes a fresh built-in
        // table.
        ParseConfig config = loadCachedConfig(context);
        ParseConfig remote = null;
        // Given loadCachedConfig, the non-null test always passes. needsUpdate compares the loaded
        // table's configVersion with the service's number; for the built-in table that
        // configVersion is the constant.
        if (config != null && config.needsUpdate(context)) {
            // A downloaded table is returned even when its configVersion is not above the
            // constant; in that case fetchRemoteConfig only skips saving it.
            remote = fetchRemoteConfig(context);
        }
        // loadCachedConfig never returns null, so the remote fetch runs only when needsUpdate is
        // true, and therefore never on the main thread. If that fetch fails, the cached or
        // default config already loaded is returned.
        return remote == null ? config : remote;
    }

    /**
     * Builds the built-in table anew on each call. Each {{ }} block is an instance initializer of
     * an anonymous HashMap subclass, so its put calls run while that map is constructed. Every
     * rule variable built here is registered in ruleMap below. Entries are linked only by matching
     * token strings: a name stored by one request's map reappears as the input of a parser item or
     * inside a later request's address.
     */
    private static ParseConfig defaultConfig() {
        // This rule and the next differ only in the "@su@" entry of their map. Neither has
        // requests or parser items, only fixed map entries. Both go under one ParseRuleID key,
        // this one first.
        ParseRule doubanRule = new ParseRule(null, new String[0], null, new HashMap<String, String>() {{
            put("@suua", "Mozilla/5.0 (iPhone; CPU iPhone OS 12_1_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0 Mobile/15E148 Safari/604.1");
            put("@suref@", "https://m.douban.com/movie/subject/@mid@/");
            put("@suheaders", "Accept: application/json\nX-Requested-With: XMLHttpRequest");
            put("@su@", "https://m.douban.com/rexxar/api/v2/movie/@mid@?ck=&for_mobile=1");
        }}, new SourceHttp[0], null, null, null, null, null);
        // Same shape as the rule above. getRules keeps both because neither has a ruleName.
        ParseRule doubanTvRule = new ParseRule(null, new String[0], null, new HashMap<String, String>() {{
            put("@suua", "Mozilla/5.0 (iPhone; CPU iPhone OS 12_1_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0 Mobile/15E148 Safari/604.1");
            put("@suref@", "https://m.douban.com/movie/subject/@mid@/");
            put("@suheaders", "Accept: application/json\nX-Requested-With: XMLHttpRequest");
            put("@su@", "https://m.douban.com/rexxar/api/v2/tv/@mid@?ck=&for_mobile=1");
        }}, new SourceHttp[0], null, null, null, null, null);
        // Chains three requests by token name. The first stores the page body under "@html@". The
        // regex item reads "@html@" and names "@tvid@", which the second request sends as its
        // "path" entry. JSON items read that reply, stored as "@jsonurl@", for "@suurl@", "@s@"
        // and "@t@". These become the third request's address and its "sign" and "t" headers. The
        // last item reads the third reply, stored as "@jsonsu@", for "@su@".
        ParseRule iqiyiRule = new ParseRule(null, new String[]{"@su@"}, new String[0], new HashMap<String, String>() {{
            put("@uamobile@", "Mozilla/5.0 (iPhone; CPU iPhone OS 8_4 like Mac OS X) AppleWebKit/600.1.4 (KHTML, like Gecko) Version/8.0 Mobile/12H143 Safari/600.1.4");
            put("@suua", "QIYIVideo/6.7 (iOS;com.qiyi.iphone;iOS8.4;iPad4,5) Corejar");
        }}, new SourceHttp[]{new SourceHttp("@tvid@", new HashMap<String, String>() {{
            // The whole response body is stored under "@html@", the name the regex item below
            // reads.
            put("@html@", "@");
        }}, "http://m.iqiyi.com/v_@vid@.html", new HashMap<String, String>() {{
            put("User-Agent", "@uamobile@");
        }}, null), new SourceHttp("@suurl@", new HashMap<String, String>() {{
            put("@jsonurl@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "iqy");
            put("return", "json");
            // "@tvid@" here is the token the regex item names from the page body, so this request
            // must come after the first.
            put("path", "@tvid@");
        }}), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@jsonsu@", "@");
        }}, "@suurl@", new HashMap<String, String>() {{
            put("User-Agent", "@suua");
            put("t", "@t@");
            // Both header values are tokens named by the JSON items that read the second reply,
            // which is why this request is listed last.
            put("sign", "@s@");
        }}, null)}, new ParserItem[]{
                new ParserItem("@tvid@", new String[]{"@tvid@"}, ParseType.regex, "@html@", "tvid\\s*=\\s*\"(\\d+)\"|tvId:\\s*(\\d+)", new String[]{"1", "1", "1", "2"}),
                new ParserItem("@suurl@", new String[]{"@suurl@"}, ParseType.json, "@jsonurl@", null, new String[]{"url"}),
                new ParserItem("@suurl@", new String[]{"@s@"}, ParseType.json, "@jsonurl@", null, new String[]{"s"}),
                new ParserItem("@suurl@", new String[]{"@t@"}, ParseType.json, "@jsonurl@", null, new String[]{"t"}),
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.json, "@jsonsu@", null, new String[]{"tv.0.res[?(@.t == 'TS3')].vid", "tv.0.res[?(@.t == 'TS2')].vid"})
        }, null, "http://m.iqiyi.com/v_@vid@.html", "https://api.parsehost.example/etc/fxz.php?sid=iqy&vid=@vid@&id=");
        // Two requests with no parser items between them. The first fetches a page into "@xml@"
        // with no-cache headers. The second sends "@xml@" as its "path" entry and stores its reply
        // under "@su@".
        ParseRule sohuRule = new ParseRule(null, new String[]{"@su@"}, new String[]{}, new HashMap<String, String>() {{
            put("@ua@", "Mozilla/5.0 (Linux; U; Android 4.2.2; en-us; sdk Build/JB_MR1.1) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        }}, new SourceHttp[]{new SourceHttp("@xml@", new HashMap<String, String>() {{
            put("@xml@", "@");
        }}, "http://m.flvcd.com/parse_m3u8.php?url=http%3A%2F%2Fm.tv.sohu.com%2Fx@vid@.shtml&format=high", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
            put("Pragma", "no-cache");
            put("Cache-Control", "no-cache");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "sohu");
            put("return", "url");
            put("path", "@xml@");
        }})}, null, null, null, "http://m.tv.sohu.com/x@vid@.shtml", "https://api.parsehost.example/etc/fxz.php?sid=sohu&vid=@vid@&id=");
        // Same shape as the rule above. The two differ in the "id" entry, the "sid" value, and the
        // letter written before "@vid@" in the request and page strings.
        ParseRule somyRule = new ParseRule(null, new String[]{"@su@"}, new String[]{}, new HashMap<String, String>() {{
            put("@ua@", "Mozilla/5.0 (Linux; U; Android 4.2.2; en-us; sdk Build/JB_MR1.1) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        }}, new SourceHttp[]{new SourceHttp("@xml@", new HashMap<String, String>() {{
            put("@xml@", "@");
        }}, "http://m.flvcd.com/parse_m3u8.php?url=http%3A%2F%2Fm.tv.sohu.com%2Fv@vid@.shtml&format=high", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
            put("Pragma", "no-cache");
            put("Cache-Control", "no-cache");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "somy");
            put("return", "url");
            put("path", "@xml@");
        }})}, null, null, null, "http://m.tv.sohu.com/v@vid@.shtml", "https://api.parsehost.example/etc/fxz.php?sid=somy&vid=@vid@&id=");
        // No requests: the map sets "@su@" directly from a template that contains "@vid@".
        ParseRule tudouRule = new ParseRule(null, new String[]{"@su@"}, new String[]{}, new HashMap<String, String>() {{
            put("@su@", "http://vr.tudou.com/v2proxy/v2.m3u8?sid=95000&it=@vid@&st=2");
        }}, new SourceHttp[0], new ParserItem[]{}, null, "http://www.tudou.com/programs/view/@vid@/", "https://api.parsehost.example/etc/fxz.php?sid=td&vid=@vid@&id=");
        // "@__guid@" appears in both string arrays of this rule but in none of its maps. The regex
        // item reads the first reply, stored as "@iidhtml@", and takes the digits after "iid:" as
        // "@iid@", which the second request sends as "path".
        ParseRule tuduUrlRule = new ParseRule(null, new String[]{"@su@", "@__guid@"}, new String[]{"@__guid@"}, new HashMap<String, String>() {{
            put("@uahtml@", "Mozilla/5.0 (Linux; Android 5.1; Build) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/40.0.2214.114 Mobile Safari/537.36");
        }}, new SourceHttp[]{new SourceHttp("@iid@", new HashMap<String, String>() {{
            put("@iidhtml@", "@");
        }}, "http://www.tudou.com/programs/view/@vid@/", new HashMap<String, String>() {{
            put("User-Agent", "@uahtml@");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "tdu");
            put("return", "url");
            put("path", "@iid@");
        }})}, new ParserItem[]{
                new ParserItem("@iid@", new String[]{"@iid@"}, ParseType.regex, "@iidhtml@", "\\siid:\\s*(\\d+)", new String[]{"1", "1"}),
        }, null, "http://www.tudou.com/programs/view/@vid@/", "https://api.parsehost.example/etc/fxz.php?sid=td&vid=@vid@&id=");
        // The first request keeps only a response header, and the regex item takes the cookie
        // value from it as "@cna@". The next item derives "@cna_url_encoded@" from "@cna@", and
        // that value and "@timestamp@" fill the second request's address. The JSON item lists four
        // paths into the reply; the last one takes the first stream entry whatever its type.
        ParseRule youkuRule = new ParseRule(null, new String[]{"@su@", "@suua", "@suref@", "@cna@"}, new String[]{"@cna@"}, new HashMap<String, String>() {{
            put("@ua@", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.101 Safari/537.36");
            put("@suua", "AppleCoreMedia/1.0.0.18G103 (Macintosh; U; Intel Mac OS X 10_14_6; en_us)");
            put("@suref@", "http://pl-ali.youku.com/playlist/m3u8");
            put("@timestamp@", "@unixmsec");
        }}, new SourceHttp[]{new SourceHttp("@cna@", new HashMap<String, String>() {{
            // Only the Set-Cookie header is kept. For a header "cna=AbC+1; Path=/", the pattern
            // "cna=(.+?);.*" gives group 1 "AbC+1", since the lazy group stops at the first ";".
            // The zip item's two strings are a regex for a literal "+" and its percent-encoding
            // "%2B".
            put("@cnaCookie@", "@header(Set-Cookie)");
        }}, "https://log.mmstat.com/eg.js", new HashMap<String, String>() {{
            // Asks for an uncompressed body, following HTTP content negotiation.
            put("Accept-Encoding", "identity");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@sujson@", "@");
        }}, "https://ups.youku.com/ups/get.json?vid=@vid@&ccode=0519&client_ip=192.168.1.1&utid=@cna_url_encoded@&client_ts=@timestamp@&ckey=YOUR_CKEY", new HashMap<String, String>() {{
            put("Referer", "https://v.youku.com/v_show/id_@vid@.html");
            put("User-Agent", "@ua@");
        }}, null)}, new ParserItem[]{
                new ParserItem("@cna@", new String[]{"@cna@"}, ParseType.regex, "@cnaCookie@", "cna=(.+?);.*", new String[]{"1", "1"}),
                new ParserItem("@cna_url_encoded@", new String[]{"@cna_url_encoded@"}, ParseType.zip, "@cna@", null, new String[]{"\\+", "%2B"}),
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.json, "@sujson@", null, new String[]{"data.stream[?(@.stream_type=='mp4hd')].m3u8_url", "data.stream[?(@.stream_type=='flvhd')].m3u8_url", "data.stream[?(@.stream_type=='mp4sd')].m3u8_url", "data.stream[0].m3u8_url"}),
        }, null, "http://v.youku.com/v_show/id_@vid@.html", null);
        // The first request stores "@cookie(mobile_user)" under "@ssid@", and the second request
        // sends that value as its Cookie header, so their order matters. The JSON item lists three
        // paths, and each path keeps only entries that have a filesize.
        ParseRule wolRule = new ParseRule(null, new String[]{"@su@", "@ssid@"}, new String[]{"@ssid@"}, new HashMap<String, String>() {{
            put("@uas@", "ClientHd/1.1 CFNetwork/548.1.4 Darwin/11.0.0");
            put("@ua@", "56视频HD 1.1 (iPad; iPhone OS 6.1.1; zh_CN)");
        }}, new SourceHttp[]{new SourceHttp("@ssid@", new HashMap<String, String>() {{
            put("@ssid@", "@cookie(mobile_user)");
        }}, "http://m.56.com/api/api.ipad.php?type=1&key=YOUR_56_API_KEY&sortid=1", new HashMap<String, String>() {{
            put("User-Agent", "@uas@");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@html@", "@");
        }}, "http://vxml.56.com/mobile/@vid@/?src=3gapi", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
            put("Cookie", "@ssid@");
        }}, null)}, new ParserItem[]{
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.json, "@html@", null, new String[]{"info.rfiles[?(@.type == 'vga')][?(@.filesize)].url", "info.rfiles[?(@.type == 'm_ipad')][?(@.filesize)].url", "info.rfiles[?(@.filesize)].url"}),}, null, "http://m.56.com/view/id-@vid@.html", null);
        // A SourceCaptcha step runs before the one request. It sets "@fileUrl@", "@sucookie@" and
        // "@suua" from "@urlmatched@", "@cookiematched@" and "@useragent@". The request then
        // fetches "@fileUrl@" with that cookie and agent and keeps its Location header as "@su@".
        ParseRule bdRule = new ParseRule(null, new String[]{"@su@", "@suua", "@sucookie@", "@suref@"}, null, new HashMap<String, String>() {{
            // "@suref@", the Referer header and the captcha start page all take "@vid@" unchanged.
            put("@suref@", "@vid@");
        }}, new SourceHttp[]{new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@header(Location)");
        }}, "@fileUrl@", new HashMap<String, String>() {{
            put("User-Agent", "@suua");
            put("Cookie", "@sucookie@");
            put("Referer", "@vid@");
        }}, null, false)}, new SourceCaptcha[]{new SourceCaptcha("@fileUrl@", new HashMap<String, String>() {{
            put("@fileUrl@", "@urlmatched@");
            put("@sucookie@", "@cookiematched@");
            // The captcha's single pattern accepts only addresses that contain "/file/". The
            // script passed with it calls apphost.postInfo with the page's user agent, address and
            // cookie.
            put("@suua", "@useragent@");
        }}, "@vid@", new HashMap<String, String>() {{
        }}, null, "提取文件后请点【普通下载】", new String[]{"^http.*/file/.*$"}, new String[]{"(function(){apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,null,null);})();"})}, new ParserItem[]{}, null, "@vid@", null);
        // Makes a single service request with "auth", "id", "uid" and "return" entries. "@uid@"
        // and "@auth@" take the map values "@__uuid32h" and "@auth_code".
        ParseRule ctfRule = new ParseRule(null, new String[]{"@su@"}, null, new HashMap<String, String>() {{
            put("@uid@", "@__uuid32h");
            put("@auth@", "@auth_code");
            put("@suua", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/108.0.0.0 Safari/537.36");
        }}, new SourceHttp[]{new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/ctfiled.php", null, new HashMap<String, String>() {{
            put("auth", "@auth@");
            put("id", "@vid@");
            put("uid", "@uid@");
            put("return", "url");
        }})}, null, null, null, null, null);
        // The captcha step opens a start page built from "@vid@" and stores "@captcha@" under
        // "@sjykey_url@". The one request then fetches that address with an empty header map and
        // keeps Location as "@su@".
        ParseRule sjySidRule = new ParseRule(null, new String[]{"@su@", "@suua", "@suref@"}, null, new HashMap<String, String>() {{
            put("@suua", "netdisk;5.5.2.0;PC;PC-Windows;6.1.7601;WindowsBaiduNetdisk");
            put("@suref@", "https://pan.baidu.com/disk/home");
        }}, new SourceHttp[]{new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@header(Location)");
        }}, "@sjykey_url@", new HashMap<String, String>() {{
        }}, null, false)}, new SourceCaptcha[]{new SourceCaptcha("@sjykey_url@", new HashMap<String, String>() {{
            // The injected script retries up to nine times, 500 ms apart, waiting for a "downurl"
            // element, and then clicks the first one. It then polls that element's text up to nine
            // more times until the text starts with "http". It posts either that text or a timeout
            // tag through apphost.postInfo, so each stage waits at most 9 × 500 ms = 4.5 s.
            put("@sjykey_url@", "@captcha@");
        }}, "http://share.accelerider.com/share/index.html?shareid=@vid@", null, null, "5秒内没有结果就算失败。", new String[]{"^http.+share.+shareid=.+$"}, new String[]{"(function(){var f1Count=0,f2Count=0,f1Max=9,f2Max=9,linkElem=null;var f1=function(){var linkElems=document.getElementsByClassName('downurl');if(linkElems.length==0){if(f1Count<f1Max){setTimeout(f1,500);f1Count++;}else{apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,'f1Timeout',null);return;};}else{linkElem=linkElems[0];linkElem.click();f2();}};var f2=function(){var content=linkElem.innerHTML;if(content.indexOf('http')==0){apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,content,null);}else{if(f2Count<f2Max){setTimeout(f2,500);f2Count++;}else{apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,'f2Timeout',null);return;}}};f1();})();"})}, null, null, "http://share.accelerider.com/share/index.html?shareid=", null);
        // A single service request whose "vid" and "path" entries both carry "@vid@".
        ParseRule sjyFnidRule = new ParseRule(null, new String[]{"@su@", "@suua", "@suref@"}, null, new HashMap<String, String>() {{
            put("@suua", "netdisk;5.5.2.0;PC;PC-Windows;6.1.7601;WindowsBaiduNetdisk");
            put("@suref@", "https://pan.baidu.com/disk/home");
        }}, new SourceHttp[]{new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "sjyfnid");
            put("vid", "@vid@");
            put("path", "@vid@");
            put("return", "url");
        }})}, null, null, null, null, null);
        // Three requests ordered by token. The first stores the service reply under "@su@", and
        // the first item reads it for "@shareUrl@", the second request's address. That request
        // keeps Location as "@location@", which the third request fetches, keeping Set-Cookie. The
        // regex item takes "(FedAuth=.+?;)" from that header, so "FedAuth=abc; path=/" gives
        // "FedAuth=abc;" with the semicolon included.
        ParseRule onesRule = new ParseRule(null, new String[]{"@sucookie@", "@su@", "@suua"}, new String[]{"@sucookie@"}, new HashMap<String, String>() {{
            put("@suua", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.131 Safari/537.36");
        }}, new SourceHttp[]{new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "ones");
            put("vid", "@vid@");
            put("path", "@vid@");
            put("return", "json");
        }}), new SourceHttp("@sucookie@", new HashMap<String, String>() {{
            put("@location@", "@header(Location)");
        }}, "@shareUrl@", new HashMap<String, String>() {{
            put("User-Agent", "@suua");
            put("Accept", "text/html");
            put("Accept-Language", "en-US");
        }}, null, false), new SourceHttp("@sucookie@", new HashMap<String, String>() {{
            put("@setCookie@", "@header(Set-Cookie)");
        }}, "@location@", new HashMap<String, String>() {{
            put("User-Agent", "@suua");
            put("Accept", "text/html");
            put("Accept-Language", "en-US");
        }}, null, false)}, null, new ParserItem[]{
                new ParserItem("@sucookie@", new String[]{"@shareUrl@"}, ParseType.json, "@su@", null, new String[]{"shareUrl"}),
                new ParserItem("@sucookie@", new String[]{"@sucookie@"}, ParseType.regex, "@setCookie@", "(FedAuth=.+?;).*", new String[]{"1", "1"})
        }, null, null, null);
        // A single service request returning JSON; the next rule differs from it only in its "id"
        // value.
        ParseRule urlJsonRule = new ParseRule(null, new String[]{"@su@", "@suua"}, null, new HashMap<String, String>() {{
            put("@suua", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.131 Safari/537.36");
        }}, new SourceHttp[]{new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "urlj");
            put("vid", "@vid@");
            put("path", "@vid@");
            put("return", "json");
        }})}, null, null, null, null, null);
        // Same as the rule above except for the "id" entry.
        ParseRule urlSRule = new ParseRule(null, new String[]{"@su@", "@suua"}, null, new HashMap<String, String>() {{
            put("@suua", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.131 Safari/537.36");
        }}, new SourceHttp[]{new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "urlS");
            put("vid", "@vid@");
            put("path", "@vid@");
            put("return", "json");
        }})}, null, null, null, null, null);
        // Has no request array (null). The captcha step alone sets "@su@" from "@urlmatched@", and
        // only for addresses that match its one pattern.
        ParseRule yunpanRule = new ParseRule(null, new String[]{"@su@"}, null, new HashMap<String, String>() {{
        }}, null, new SourceCaptcha[]{new SourceCaptcha("@su@", new HashMap<String, String>() {{
            put("@su@", "@urlmatched@");
        }}, "https://yunpan.cn/@vid@", null, null, "提取文件后请点【普通下载】", new String[]{"^http.+method=Share.download.+$"}, new String[]{"(function(){apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,null,null);})();"})}, new ParserItem[]{}, null, "https://yunpan.cn/@vid@", null);
        // One request plus one JSON item whose three paths differ only in the format key under
        // "mpurls".
        ParseRule funshionRule = new ParseRule(null, new String[]{"@su@"}, null, new HashMap<String, String>() {{
            put("@ua@", "Mozilla/5.0 (iPad; CPU iPhone OS 6_1 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Mobile/10B144");
        }}, new SourceHttp[]{
                new SourceHttp("@su@", new HashMap<String, String>() {{
                    put("@sujson@", "@");
                }}, "http://jsonfe.funshion.com/media/?cli=iphone&ver=0.0.0.1&ta=0&mid=@vid@", new HashMap<String, String>() {{
                    put("User-Agent", "@ua@");
                }}, null)}, new ParserItem[]{
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.json, "@sujson@", null, new String[]{"data.pinfos.mpurls.highdvd.url", "data.pinfos.mpurls.dvd.url", "data.pinfos.mpurls.tv.url"}),}, null, "http://www.fun.tv/subject/@vid@/", null);
        // The first JSON item reads the first reply, stored as "@suurljson@", for "@suurl@", which
        // is the second request's address. The second item reads "location" from that reply. Both
        // requests send the same Content-Type and User-Agent tokens.
        ParseRule leshiRule = new ParseRule(null, new String[]{"@su@"}, null, new HashMap<String, String>() {{
            put("@contenttype@", "application/x-www-form-urlencoded");
            put("@ua@", "");
        }}, new SourceHttp[]{
                new SourceHttp("@su@", new HashMap<String, String>() {{
                    put("@suurljson@", "@");
                }}, "http://dynamic.app.m.letv.com/android/dynamic.php?mod=minfo&ctl=videofile&act=index&mmsid=@vid@&playid=0&tss=ios&pcode=010410016&version=1.9.1", new HashMap<String, String>() {{
                    put("Content-Type", "@contenttype@");
                    put("User-Agent", "@ua@");
                }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@sujson@", "@");
        }}, "@suurl@", new HashMap<String, String>() {{
            put("Content-Type", "@contenttype@");
            put("User-Agent", "@ua@");
        }}, null)}, new ParserItem[]{
                new ParserItem("@su@", new String[]{"@suurl@"}, ParseType.json, "@suurljson@", null, new String[]{"body.videofile.infos.mp4_1300.mainUrl", "body.videofile.infos.mp4_1000.mainUrl", "body.videofile.infos.mp4_350.mainUrl"}),
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.json, "@sujson@", null, new String[]{"location"}),
        }, null, "http://www.letv.com/ptv/vplay/@vid@.html", "https://api.parsehost.example/etc/fxz.php?sid=le&vid=@vid@&id=");
        // Like the rule above with one extra step in front. The page body stored as "@html@" gives
        // "@mmsid@" through the regex item, so " mmsid: 123," yields "123". "@mmsid@" then takes
        // the place of "@vid@" in the second request's address.
        ParseRule letvRule = new ParseRule(null, new String[]{"@su@"}, null, new HashMap<String, String>() {{
            put("@contenttype@", "application/x-www-form-urlencoded");
            put("@ua@", "");
        }}, new SourceHttp[]{new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@html@", "@");
        }}, "http://www.letv.com/ptv/vplay/@vid@.html", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@suurljson@", "@");
        }}, "http://dynamic.app.m.letv.com/android/dynamic.php?mod=minfo&ctl=videofile&act=index&mmsid=@mmsid@&playid=0&tss=ios&pcode=010410016&version=1.9.1", new HashMap<String, String>() {{
            put("Content-Type", "@contenttype@");
            put("User-Agent", "@ua@");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@sujson@", "@");
        }}, "@suurl@", new HashMap<String, String>() {{
            put("Content-Type", "@contenttype@");
            put("User-Agent", "@ua@");
        }}, null)}, new ParserItem[]{
                new ParserItem("@su@", new String[]{"@mmsid@"}, ParseType.regex, "@html@", "\\smmsid:\\s*(\\d+?),", new String[]{"1", "1"}),
                new ParserItem("@su@", new String[]{"@suurl@"}, ParseType.json, "@suurljson@", null, new String[]{"body.videofile.infos.mp4_1300.mainUrl", "body.videofile.infos.mp4_1000.mainUrl", "body.videofile.infos.mp4_350.mainUrl"}),
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.json, "@sujson@", null, new String[]{"location"})
        }, null, "http://www.letv.com/ptv/vplay/@vid@.html", "https://api.parsehost.example/etc/fxz.php?sid=le&vid=@vid@&id=");
        // Five requests chained by token. The page gives "@videoid@". A service call keyed by it
        // returns "@key@". The third request uses both and yields "@q@" from its url="..."
        // attribute. A service call on "@q@" returns "@qurl@", from which regexes take "@su@" and
        // "@suurl@". The last request fetches "@suurl@", and a regex takes "@su@" from its "l"
        // field.
        ParseRule ppsRule = new ParseRule(null, new String[]{"@su@"}, null, new HashMap<String, String>() {{
            put("@ua@", "Mozilla/5.0 (iPad; CPU OS 7_0_4 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11B554a Safari/9537.53");
            put("@ref@", "http://v.pps.tv/play_@vid@.html");
            put("@unixmsec@", "@unixmsec");
        }}, new SourceHttp[]{new SourceHttp("@html@", new HashMap<String, String>() {{
            put("@html@", "@");
        }}, "http://v.pps.tv/play_@vid@.html", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
        }}, null), new SourceHttp("@key@", new HashMap<String, String>() {{
            put("@key@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "pps");
            put("return", "url");
            put("path", "@videoid@");
        }}), new SourceHttp("@xml@", new HashMap<String, String>() {{
            put("@xml@", "@");
        }}, "http://dp.ugc.pps.tv/get_play_url_mobile.php?video_id=@videoid@&key=@key@&region=%E4%B8%8A%E6%B5%B7&operator=%E7%94%B5%E4%BF%A1&multisrc=1&can_iqiyi=1&ext=mp4&mobiePlatform=AM&mobileAppVersion=3.2.1", new HashMap<String, String>() {{
            put("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)");
        }}, null), new SourceHttp("@qurl@", new HashMap<String, String>() {{
            put("@qurl@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "pps-q");
            put("return", "json");
            put("path", "@q@");
        }}), new SourceHttp("@sujs@", new HashMap<String, String>() {{
            put("@sujs@", "@");
        }}, "@suurl@", new HashMap<String, String>() {{
            put("User-Agent", "MobileClient-AM-Android r4.4.2-App v3.2.1");
        }}, null)}, new ParserItem[]{
                new ParserItem("@videoid@", new String[]{"@videoid@"}, ParseType.regex, "@html@", "\\svideo_id:\\s*\\\"(\\d+?)\\\"", new String[]{"1", "1"}),
                new ParserItem("@q@", new String[]{"@q@"}, ParseType.regex, "@xml@", "url=\\\"(.*?)\\\"", new String[]{"1", "1"}),
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.regex, "@qurl@", "\\\"su\\\":\\s*\\\"(.+?)\\\"", new String[]{"1", "1"}),
                new ParserItem("@suurl@", new String[]{"@suurl@"}, ParseType.regex, "@qurl@", "\\\"suurl\\\":\\s*\\\"(.+?)\\\"", new String[]{"1", "1"}),
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.regex, "@sujs@", "\\\"l\\\":\\s*\\\"(.+?)\\\"", new String[]{"1", "1"})
        }, null, "http://v.pps.tv/play_@vid@.html", "https://api.parsehost.example/etc/fxz.php?sid=pps&vid=@vid@&id=");
        // One request. Its regex item removes the callback wrapper named by the request's cb
        // parameter and leaves JSON under "@sujson@". Three JSON items take "@suhost@", "@supath@"
        // and "@sukey@" from that JSON, each trying ft values 1, 0 and 5 in its path list. The
        // string array after the items ends with a template that joins all three.
        ParseRule pptvRule = new ParseRule(null, new String[]{"@su@"}, null, new HashMap<String, String>() {{
            put("@ua@", "Mozilla/5.0 (iPad; CPU OS 7_0_4 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11B554a Safari/9537.53");
            put("@unixmsec@", "@unixmsec");
        }}, new SourceHttp[]{new SourceHttp("@sujs@", new HashMap<String, String>() {{
            put("@sujs@", "@");
        }}, "http://web-play.pptv.com/webplay3-0-@vid@.xml?version=4&type=m3u8.web.pad&cb=pptv_player_@unixmsec@&r=0.1@unixmsec@", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
        }}, null)}, new ParserItem[]{
                new ParserItem("@su@", new String[]{"@sujson@"}, ParseType.regex, "@sujs@", "^pptv_player_[0-9]+\\((.*)\\);$", new String[]{"1", "1"}),
                new ParserItem("@su@", new String[]{"@suhost@"}, ParseType.json, "@sujson@", null, new String[]{"$.childNodes[?(@.ft==1)].childNodes[?(@.tagName=='sh')].childNodes", "$.childNodes[?(@.ft==0)].childNodes[?(@.tagName=='sh')].childNodes", "$.childNodes[?(@.ft==5)].childNodes[?(@.tagName=='sh')].childNodes"}),
                new ParserItem("@su@", new String[]{"@supath@"}, ParseType.json, "@sujson@", null, new String[]{"$.childNodes[?(@.tagName=='channel')].childNodes[?(@.tagName=='file')].childNodes[?(@.ft==1)].rid", "$.childNodes[?(@.tagName=='channel')].childNodes[?(@.tagName=='file')].childNodes[?(@.ft==0)].rid", "$.childNodes[?(@.tagName=='channel')].childNodes[?(@.tagName=='file')].childNodes[?(@.ft==5)].rid"}),
                new ParserItem("@su@", new String[]{"@sukey@"}, ParseType.json, "@sujson@", null, new String[]{"$.childNodes[?(@.ft==1)].childNodes[?(@.tagName=='key')].childNodes", "$.childNodes[?(@.ft==0)].childNodes[?(@.tagName=='key')].childNodes", "$.childNodes[?(@.ft==5)].childNodes[?(@.tagName=='key')].childNodes"}),
        }, new String[]{"@supath@", ".mp4", ".m3u8", "http://@suhost@/@supath@?type=m3u8.web.pad&k=@sukey@"}, "http://v.pptv.com/show/@vid@.html", "https://api.parsehost.example/etc/fxz.php?sid=pptv&vid=@vid@&id=");
        // Both requests pass callback=a, and both regex items strip the resulting wrapper with
        // "^a\((.*)\)$", so a body a({"x":1}) gives group 1 {"x":1}. JSON items then take the host
        // from the first reply and the file name and key from the second, and the trailing
        // template joins them.
        ParseRule qqRule = new ParseRule(null, new String[]{"@su@"}, null, new HashMap<String, String>() {{
            put("@ua@", "live4iphone/4108 CFNetwork/672.0.2 Darwin/14.0.0");
            // The same "@id32@" value is sent as guid in both request addresses.
            put("@id32@", "@__uuid32");
        }}, new SourceHttp[]{
                new SourceHttp("@su@", new HashMap<String, String>() {{
                    put("@hostjs@", "@");
                }}, "http://vv.video.qq.com/getinfo?otype=json&vids=@vid@&callback=a&defaultfmt=hd&charge=0&g_tk=&qq=&appver=2.6.0.4108&sysver=ios7.0.2&device=iPad&modify_time=&lang=zh_CN&guid=@id32@&platform=10403", new HashMap<String, String>() {{
                    put("User-Agent", "@ua@");
                }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@keyjs@", "@");
        }}, "http://vv.video.qq.com/getbkey?vid=@vid@&format=2&idx=0&otype=json&callback=a&callvar=&charge=0&g_tk=&qq=&appver=2.6.0.4108&sysver=ios7.0.2&device=iPad&modify_time=&lang=zh_CN&guid=@id32@&platform=10403&vt=203", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
        }}, null)
        }, new ParserItem[]{
                new ParserItem("@su@", new String[]{"@hostjson@"}, ParseType.regex, "@hostjs@", "^a\\((.*)\\)$", new String[]{"1", "1"}),
                new ParserItem("@su@", new String[]{"@keyjson@"}, ParseType.regex, "@keyjs@", "^a\\((.*)\\)$", new String[]{"1", "1"}),
                new ParserItem("@su@", new String[]{"@suhost@"}, ParseType.json, "@hostjson@", null, new String[]{"$.vl.vi[0].ul.ui[0].url"}),
                new ParserItem("@su@", new String[]{"@supath@"}, ParseType.json, "@keyjson@", null, new String[]{"$.vl.vi[0].filename"}),
                new ParserItem("@su@", new String[]{"@sukey@"}, ParseType.json, "@keyjson@", null, new String[]{"$.vl.vi[0].cl.ci[*].key"})
        }, new String[]{"@suhost@@supath@?vkey=@sukey@&sha=&level=3&br=200&fmt=hd&sdtfrom=v3000&platform=10403"}, "http://v.qq.com/page/e/m/y/@vid@.html", "https://api.parsehost.example/etc/fxz.php?sid=qq&vid=@vid@&id=");
        // ruleName "i": getRules drops this rule the first time its key is looked up. Because it
        // is the key's only rule, the stored array then becomes empty. Its chain goes from video
        // JSON to "@aixifanvideoid@", then to "@sourceId@", then to "data" as "@sujsone@", which
        // is sent to the service.
        ParseRule acfunRule = new ParseRule("i", new String[]{"@su@"}, new String[0], new HashMap<String, String>() {{
            put("@uajson@", "acvideo core");
            put("@uayk@", "yk_acfun;260;Android;5.1;");
            put("@id32@", "@__uuid32");
        }}, new SourceHttp[]{new SourceHttp("@storagejson@", new HashMap<String, String>() {{ this.put("@storagejson@", "@");}}, "http://api.aixifan.com/videos/@vid@", new HashMap<String, String>() {{ this.put("appVersion", "4.1.7");this.put("User-Agent", "@uajson@");this.put("market", "portal");this.put("productId", "2000");this.put("deviceType", "1");this.put("uid", "0");this.put("resolution", "1080x1920");}}, null),new SourceHttp("@sourceidjson@", new HashMap<String, String>() {{ this.put("@sourceidjson@", "@");}}, "http://api.aixifan.com/plays/@aixifanvideoid@", new HashMap<String, String>() {{ this.put("appVersion", "4.0.2");this.put("User-Agent", "@uajson@");this.put("market", "portal");this.put("productId", "2000");this.put("deviceType", "1");this.put("uid", "0");this.put("resolution", "1080x1920");}}, null),new SourceHttp("@playe@", new HashMap<String, String>() {{ this.put("@playe@", "@");}}, "http://acfun.api.mobile.youku.com/common/partner/play?point=1&id=@sourceId@&local_time=&local_vid=&format=1,5,6,7,8&language=guoyu&did=@id32@&ctype=87&local_point=&audiolang=1&pid=YOUR_PARTNER_ID&", new HashMap<String, String>() {{ this.put("User-Agent", "@uayk@");}}, null),
                new SourceHttp("@su@", new HashMap<String, String>() {{ this.put("@su@", "@");}}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{ this.put("id", "af");this.put("return", "url");this.put("path", "@sujsone@");this.put("did", "@id32@");this.put("vid", "@vid@");}})
        }, new ParserItem[]{
                new ParserItem("@aixifanvideoid@", new String[]{"@aixifanvideoid@"}, ParseType.json, "@storagejson@",null,new String[]{"data.videos[0].videoId"}),
                new ParserItem("@sourceId@", new String[]{"@sourceId@"}, ParseType.json, "@sourceidjson@",null,new String[]{"data.sourceId"}),
                new ParserItem("@sujsone@", new String[]{"@sujsone@"}, ParseType.json, "@playe@",null,new String[]{"data"})
        }, null, "http://www.acfun.cn/v/ac@vid@", null);
        // Also ruleName "i", so getRules removes it in the same way. Its id has two parts:
        // "(.+)/.+" and ".+/(.+)" split "12/34" into "12" for "@vid1@" and "34" for "@vid2@".
        // "@vid2@" is sent as "vid" in the service call that returns "@aixifanvideoid@".
        ParseRule acfunImageRule = new ParseRule("i", new String[]{"@su@"}, new String[0], new HashMap<String, String>() {{
            put("@uajson@", "acvideo core");
            put("@uayk@", "yk_acfun;260;Android;5.1;");
            put("@id32@", "@__uuid32");
        }}, new SourceHttp[]{new SourceHttp("@storagejson@", new HashMap<String, String>() {{ this.put("@storagejson@", "@");}}, "http://api.aixifan.com/contents/@vid1@", new HashMap<String, String>() {{ this.put("Accept", "*/*");this.put("User-Agent", "@uajson@");this.put("market", "portal");this.put("productId", "2000");this.put("deviceType", "1");this.put("uid", "0");this.put("resolution", "1080x1920");}}, null),new SourceHttp("@aixifanvideoid@", new HashMap<String, String>() {{ this.put("@aixifanvideoid@", "@");}}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{ this.put("id", "afi");this.put("return", "url");this.put("path", "@storagejson@");this.put("vid", "@vid2@");}}),new SourceHttp("@sourceidjson@", new HashMap<String, String>() {{ this.put("@sourceidjson@", "@");}}, "http://api.aixifan.com/plays/@aixifanvideoid@", new HashMap<String, String>() {{ this.put("appVersion", "4.0.2");this.put("User-Agent", "@uajson@");this.put("market", "portal");this.put("productId", "2000");this.put("deviceType", "1");this.put("uid", "0");this.put("resolution", "1080x1920");}}, null),new SourceHttp("@playe@", new HashMap<String, String>() {{ this.put("@playe@", "@");}}, "http://acfun.api.mobile.youku.com/common/partner/play?point=1&id=@sourceId@&local_time=&local_vid=&format=1,5,6,7,8&language=guoyu&did=@id32@&ctype=87&local_point=&audiolang=1&pid=YOUR_PARTNER_ID&", new HashMap<String, String>() {{ this.put("User-Agent", "@uayk@");}}, null),
                new SourceHttp("@su@", new HashMap<String, String>() {{ this.put("@su@", "@");}}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{ this.put("id", "af");this.put("return", "url");this.put("path", "@sujsone@");this.put("did", "@id32@");this.put("vid", "@vid@");}})
        }, new ParserItem[]{
                new ParserItem("@vid1@", new String[]{"@vid1@"}, ParseType.regex, "@vid@", "(.+)/.+", new String[]{"1", "1"}),
                new ParserItem("@vid2@", new String[]{"@vid2@"}, ParseType.regex, "@vid@", ".+/(.+)", new String[]{"1", "1"}),
                new ParserItem("@sourceId@", new String[]{"@sourceId@"}, ParseType.json, "@sourceidjson@",null,new String[]{"data.sourceId"}),
                new ParserItem("@sujsone@", new String[]{"@sujsone@"}, ParseType.json, "@playe@",null,new String[]{"data"})
        }, null, "http://www.acfun.cn/v/ac@vid1@_@vid2@", null);
        // Two steps. The partner request uses "@vid@" directly as its id, and the JSON item takes
        // "data" as "@sujsone@". The service call sends that as "path", together with "ver", the
        // version constant as text.
        ParseRule acfunYoukuRule = new ParseRule(null, new String[]{"@su@"}, new String[0], new HashMap<String, String>() {{
            put("@uajson@", "acvideo core");
            put("@uayk@", "yk_acfun;390;Android;5.1;");
            put("@id32@", "@__uuid32");
        }}, new SourceHttp[]{new SourceHttp("@playe@", new HashMap<String, String>() {{ this.put("@playe@", "@");}}, "http://aplay-vod.cn-beijing.aliyuncs.com/common/partner/play?point=1&id=@vid@&local_time=&local_vid=&format=1,5,6,7,8&language=guoyu&did=@id32@&ctype=87&ev=2&local_point=&audiolang=1&pid=YOUR_PARTNER_ID&", new HashMap<String, String>() {{ this.put("User-Agent", "@uayk@");}}, null),
                new SourceHttp("@su@", new HashMap<String, String>() {{ this.put("@su@", "@");}}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{ this.put("id", "afy");this.put("return", "url");this.put("path", "@sujsone@");this.put("did", "@id32@");this.put("vid", "@vid@");this.put("ver", String.valueOf(getVersion()));}})
        }, new ParserItem[]{
                new ParserItem("@sujsone@", new String[]{"@sujsone@"}, ParseType.json, "@playe@",null,new String[]{"data"})
        }, null, "http://www.acfun.cn/v/ac@vid@", null);
        // Four requests. Video JSON gives "@aixifanvideoid@". The page JSON for that id gives both
        // "@sourceId@" and "@encode@". The playback request is signed with "@encode@" and stamped
        // with "@unixmsec@". Its "data" part goes to the service with "ver".
        ParseRule acfunWebRule = new ParseRule(null, new String[]{"@su@"}, new String[0], new HashMap<String, String>() {{
            put("@uajson@", "acvideo core");
            put("@ua@", "Mozilla/5.0 (iPad; CPU OS 7_0_4 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11B554a Safari/9537.53");
            put("@unixmsec@", "@unixmsec");
        }}, new SourceHttp[]{new SourceHttp("@storagejson@", new HashMap<String, String>() {{
            put("@storagejson@", "@");
        }}, "http://apipc.app.acfun.cn/videos/@vid@?from=history", new HashMap<String, String>() {{
            put("appVersion", "4.5.2");
            put("User-Agent", "@uajson@");
            put("market", "tencent");
            put("productId", "2000");
            put("deviceType", "1");
            put("uid", "0");
            put("resolution", "1080x1920");
        }}, null), new SourceHttp("@sourceidjson@", new HashMap<String, String>() {{
            put("@sourceidjson@", "@");
        }}, "http://www.acfun.cn/video/getVideo.aspx?id=@aixifanvideoid@", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
            put("Referer", "http://www.acfun.cn/v/ac@vid@");
            put("X-Requested-With", "ShockwaveFlash/25.0.0.127");
        }}, null), new SourceHttp("@playe@", new HashMap<String, String>() {{
            put("@playe@", "@");
        }}, "http://aplay-vod.cn-beijing.aliyuncs.com/acfun/web?vid=@sourceId@&ct=85&ev=3&sign=@encode@&time=@unixmsec@", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
            put("Referer", "http://www.acfun.cn/v/ac@vid@");
            put("X-Requested-With", "ShockwaveFlash/25.0.0.127");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "afWeb");
            put("return", "url");
            put("path", "@sujsone@");
            put("vid", "@vid@");
            put("ver", String.valueOf(getVersion()));
        }})}, new ParserItem[]{
                new ParserItem("@aixifanvideoid@", new String[]{"@aixifanvideoid@"}, ParseType.json, "@storagejson@", null, new String[]{"data.videos[0].videoId"}),
                new ParserItem("@sourceId@", new String[]{"@sourceId@"}, ParseType.json, "@sourceidjson@", null, new String[]{"sourceId"}),
                new ParserItem("@encode@", new String[]{"@encode@"}, ParseType.json, "@sourceidjson@", null, new String[]{"encode"}),
                new ParserItem("@sujsone@", new String[]{"@sujsone@"}, ParseType.json, "@playe@", null, new String[]{"data"})
        }, null, "http://www.acfun.cn/v/ac@vid@", null);
        // Web variant for two-part ids. "@vid1@" selects the video JSON. A service call with step
        // "1" turns that JSON and "@vid2@" into "@aixifanvideoid@". A second service call with
        // step "2" finishes the chain. Both calls use id "afiWeb", so "step" is what tells them
        // apart.
        ParseRule acfunImageWebRule = new ParseRule(null, new String[]{"@su@"}, new String[0], new HashMap<String, String>() {{
            put("@uajson@", "acvideo core");
            put("@ua@", "Mozilla/5.0 (iPad; CPU OS 7_0_4 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11B554a Safari/9537.53");
            put("@unixmsec@", "@unixmsec");
        }}, new SourceHttp[]{new SourceHttp("@storagejson@", new HashMap<String, String>() {{
            put("@storagejson@", "@");
        }}, "http://apipc.app.acfun.cn/videos/@vid1@?from=history", new HashMap<String, String>() {{
            put("appVersion", "4.5.2");
            put("User-Agent", "@uajson@");
            put("market", "tencent");
            put("productId", "2000");
            put("deviceType", "1");
            put("uid", "0");
            put("resolution", "1080x1920");
        }}, null), new SourceHttp("@aixifanvideoid@", new HashMap<String, String>() {{
            put("@aixifanvideoid@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "afiWeb");
            put("return", "url");
            put("path", "@storagejson@");
            put("step", "1");
            put("vid", "@vid2@");
            put("ver", String.valueOf(getVersion()));
        }}), new SourceHttp("@sourceidjson@", new HashMap<String, String>() {{
            put("@sourceidjson@", "@");
        }}, "http://www.acfun.cn/video/getVideo.aspx?id=@aixifanvideoid@", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
            put("Referer", "http://www.acfun.cn/v/ac@vid@");
            put("X-Requested-With", "ShockwaveFlash/25.0.0.127");
        }}, null), new SourceHttp("@playe@", new HashMap<String, String>() {{
            put("@playe@", "@");
        }}, "http://aplay-vod.cn-beijing.aliyuncs.com/acfun/web?vid=@sourceId@&ct=85&ev=3&sign=@encode@&time=@unixmsec@", new HashMap<String, String>() {{
            put("User-Agent", "@ua@");
            put("Referer", "http://www.acfun.cn/v/ac@vid@");
            put("X-Requested-With", "ShockwaveFlash/25.0.0.127");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "afiWeb");
            put("return", "url");
            put("path", "@sujsone@");
            put("step", "2");
            put("vid", "@vid@");
            put("ver", String.valueOf(getVersion()));
        }})}, new ParserItem[]{
                new ParserItem("@vid1@", new String[]{"@vid1@"}, ParseType.regex, "@vid@", "(.+)/.+", new String[]{"1", "1"}),
                new ParserItem("@vid2@", new String[]{"@vid2@"}, ParseType.regex, "@vid@", ".+/(.+)", new String[]{"1", "1"}),
                new ParserItem("@sourceId@", new String[]{"@sourceId@"}, ParseType.json, "@sourceidjson@", null, new String[]{"sourceId"}),
                new ParserItem("@encode@", new String[]{"@encode@"}, ParseType.json, "@sourceidjson@", null, new String[]{"encode"}),
                new ParserItem("@sujsone@", new String[]{"@sujsone@"}, ParseType.json, "@playe@", null, new String[]{"data"})
        }, null, "http://www.acfun.cn/v/ac@vid1@_@vid2@", null);
        // ruleName "i", so getRules removes it from its key and leaves only the rule with "a". Its
        // cid pattern has a second alternative that captures a literal "0" as group 2.
        ParseRule bilibiliRule = new ParseRule("i", new String[]{"@su@"}, new String[0], new HashMap<String, String>() {{
            put("@uahtml@", "Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko");
            put("@uajson@", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36");
        }}, new SourceHttp[]{new SourceHttp("@htmlcid@", new HashMap<String, String>() {{
            put("@htmlcid@", "@");
        }}, "http://www.bilibili.com/video/av@vid@/", new HashMap<String, String>() {{
            put("User-Agent", "@uahtml@");
        }}, null), new SourceHttp("@urlsujson@", new HashMap<String, String>() {{
            put("@urlsujson@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "bb");
            put("return", "url");
            put("path", "@cid@");
            put("vid", "@vid@");
        }}), new SourceHttp("@sujson@", new HashMap<String, String>() {{
            put("@sujson@", "@");
        }}, "@urlsujson@", new HashMap<String, String>() {{
            put("TE", "trailers");
            put("User-Agent", "@uajson@");
        }}, null)}, null, new ParserItem[]{
                new ParserItem("@cid@", new String[]{"@cid@"}, ParseType.regex, "@htmlcid@", "[\\\",]cid=(\\d+)|(0)[^0]+</html>", new String[]{"1", "1", "1", "2"}),
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.json, "@sujson@", null, new String[]{"durl[0].url"})
        }, null, "http://www.bilibili.com/video/av@vid@/", null);
        // ruleName "a", so getRules keeps it. From the page body, the regex items take "@cid@" and
        // the text after "__playinfo__=" up to the next "<": "__playinfo__={...}</script>" gives
        // "{...}". Both are sent to the service. Its reply is an address fetched with a Referer,
        // and a final service call turns that reply into "@su@".
        ParseRule bilibiliMobileRule = new ParseRule("a", new String[]{"@su@", "@suua", "@suref@"}, new String[0], new HashMap<String, String>() {{
            put("@uahtml@", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36");
            put("@uajson@", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36");
            put("@suua", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36");
            put("@suref@", "https://www.bilibili.com/video/av@vid@/");
        }}, new SourceHttp[]{new SourceHttp("@html@", new HashMap<String, String>() {{
            put("@html@", "@");
        }}, "https://www.bilibili.com/video/av@vid@/", new HashMap<String, String>() {{
            put("User-Agent", "@uahtml@");
            put("Accept", "*/*");
            put("accept-language", "en-US,en;q=0.5");
        }}, null), new SourceHttp("@urlsujson@", new HashMap<String, String>() {{
            put("@urlsujson@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "bb");
            put("return", "url");
            put("path", "@cid@");
            put("vid", "@vid@");
            put("json", "@jsonInHtml@");
        }}), new SourceHttp("@sujson@", new HashMap<String, String>() {{
            put("@sujson@", "@");
        }}, "@urlsujson@", new HashMap<String, String>() {{
            put("User-Agent", "@uajson@");
            put("Referer", "https://www.bilibili.com/video/av@vid@/");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "bb");
            put("return", "urlsJson");
            put("path", "@sujson@");
            put("vid", "@vid@");
        }})}, null, new ParserItem[]{
                new ParserItem("@cid@", new String[]{"@cid@"}, ParseType.regex, "@html@", "[\\\",]cid=(\\d+)", new String[]{"1", "1", "1", "2"}),
                new ParserItem("@jsonInHtml@", new String[]{"@jsonInHtml@"}, ParseType.regex, "@html@", "__playinfo__=([^<]+)<", new String[]{"1", "1"})
        }, null, "https://m.bilibili.com/video/av@vid@.html", null);
        // ruleName "i", so getRules removes it. "@vid1@" is the leading digits of "@vid@". The
        // "@vid2@" item reads "@vid@/1", so an id of "100" becomes "100/1" and gives "1", while
        // "100/3" becomes "100/3/1" and gives "3".
        ParseRule bilibiliImageRule = new ParseRule("i", new String[]{"@su@"}, new String[0], new HashMap<String, String>() {{
            put("@uahtml@", "Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko");
            put("@uajson@", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36");
        }}, new SourceHttp[]{new SourceHttp("@htmlcid@", new HashMap<String, String>() {{
            put("@htmlcid@", "@");
        }}, "http://www.bilibili.com/video/av@vid1@/index_@vid2@.html", new HashMap<String, String>() {{
            put("User-Agent", "@uahtml@");
        }}, null), new SourceHttp("@urlsujson@", new HashMap<String, String>() {{
            put("@urlsujson@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "bbi");
            put("return", "url");
            put("path", "@cid@");
            put("vid", "@vid@");
        }}), new SourceHttp("@sujson@", new HashMap<String, String>() {{
            put("@sujson@", "@");
        }}, "@urlsujson@", new HashMap<String, String>() {{
            put("TE", "trailers");
            put("User-Agent", "@uajson@");
        }}, null)}, null, new ParserItem[]{
                new ParserItem("@vid1@", new String[]{"@vid1@"}, ParseType.regex, "@vid@", "(\\d+)/?", new String[]{"1", "1"}),
                new ParserItem("@vid2@", new String[]{"@vid2@"}, ParseType.regex, "@vid@/1", "\\d+/(\\d+)/?1?", new String[]{"1", "1"}),
                new ParserItem("@cid@", new String[]{"@cid@"}, ParseType.regex, "@htmlcid@", "[\\\",]cid=(\\d+)|(0)[^0]+</html>", new String[]{"1", "1", "1", "2"}),
                new ParserItem("@su@", new String[]{"@su@"}, ParseType.json, "@sujson@", null, new String[]{"durl[0].url"})
        }, null, "http://www.bilibili.com/mobile/video/av@vid1@.html#page=@vid2@", null);
        // ruleName "a", so getRules keeps it. It first fetches a value into "@bbgv@", which the
        // service call sends as "bbgv". It has no JSON item: the last service call, with return
        // "m3u8orurl", yields "@su@" from the fetched reply.
        ParseRule bilibiliImageMobileRule = new ParseRule("a", new String[]{"@su@", "@suua"}, new String[0], new HashMap<String, String>() {{
            put("@uahtml@", "Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko");
            put("@uajson@", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.116 Safari/537.36");
            put("@suua", "Dalvik/2.1.0");
        }}, new SourceHttp[]{new SourceHttp("@bbgv@", new HashMap<String, String>() {{
            put("@bbgv@", "@");
        }}, "http://data.bilibili.com/gv/", new HashMap<String, String>() {{
        }}, null), new SourceHttp("@htmlcid@", new HashMap<String, String>() {{
            put("@htmlcid@", "@");
        }}, "http://www.bilibili.com/video/av@vid1@/index_@vid2@.html", new HashMap<String, String>() {{
            put("User-Agent", "@uahtml@");
        }}, null), new SourceHttp("@urlsujson@", new HashMap<String, String>() {{
            put("@urlsujson@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "bbi");
            put("return", "url");
            put("path", "@cid@");
            put("vid", "@vid@");
            put("bbgv", "@bbgv@");
            put("hd", "hd");
        }}), new SourceHttp("@sujson@", new HashMap<String, String>() {{
            put("@sujson@", "@");
        }}, "@urlsujson@", new HashMap<String, String>() {{
            put("User-Agent", "@uajson@");
        }}, null), new SourceHttp("@su@", new HashMap<String, String>() {{
            put("@su@", "@");
        }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
            put("id", "bbi");
            put("return", "m3u8orurl");
            put("path", "@sujson@");
            put("vid", "@vid@");
        }})}, null, new ParserItem[]{
                new ParserItem("@vid1@", new String[]{"@vid1@"}, ParseType.regex, "@vid@", "(\\d+)/?", new String[]{"1", "1"}),
                new ParserItem("@vid2@", new String[]{"@vid2@"}, ParseType.regex, "@vid@/1", "\\d+/(\\d+)/?1?", new String[]{"1", "1"}),
                new ParserItem("@cid@", new String[]{"@cid@"}, ParseType.regex, "@htmlcid@", "[\\\",]cid=(\\d+)|(0)[^0]+</html>", new String[]{"1", "1", "1", "2"})
        }, null, "http://m.bilibili.com/video/av@vid1@.html#page=@vid2@", null);
        // A single service request with "@vid@" as its path; "@suua" and "@suref@" are fixed
        // strings.
        ParseRule dydoRule = new ParseRule(null, new String[]{"@su@", "@suua", "@suref@"}, new String[0], new HashMap<String, String>() {{
            put("@suua", "stagefright/1.2 (Linux;Android 5.1)");
            put("@suref@", "diyidan.net");
        }}, new SourceHttp[]{
                new SourceHttp("@su@", new HashMap<String, String>() {{
                    put("@su@", "@");
                }}, "https://api.parsehost.example/etc/su.php", null, new HashMap<String, String>() {{
                    put("id", "dyd");
                    put("return", "url");
                    put("path", "@vid@");
                }}),}, null, null, null, "http://www.diyidan.com/main/post/@vid@/detail/1", null);
        // No requests: "@su@" is a fixed template around "@vid@", and the page string is "@vid@"
        // itself.
        ParseRule tudouNewRule = new ParseRule(null, new String[]{"@su@"}, new String[]{}, new HashMap<String, String>() {{
            put("@su@", "weburl://@vid@");
        }}, new SourceHttp[0], new ParserItem[]{}, null, "@vid@", null);
        // Keys come from enum name(), so each key equals its ParseRuleID constant's name. Arrays
        // with two rules keep their listed order, because getRules only removes rules and never
        // reorders them.
        HashMap<String, ParseRule[]> ruleMap = new HashMap<String, ParseRule[]>() {{
            put(ParseRuleID.td.name(), new ParseRule[]{tudouRule});
            put(ParseRuleID.tdu.name(), new ParseRule[]{tuduUrlRule});
            put(ParseRuleID.yk.name(), new ParseRule[]{youkuRule});
            put(ParseRuleID.wl.name(), new ParseRule[]{wolRule});
            put(ParseRuleID.bd.name(), new ParseRule[]{bdRule});
            put(ParseRuleID.ctf.name(), new ParseRule[]{ctfRule});
            put(ParseRuleID.sll.name(), new ParseRule[]{yunpanRule});
            // Its only rule has ruleName "i", so after the first getRules call this key holds an
            // empty array.
            put(ParseRuleID.af.name(), new ParseRule[]{acfunRule});
            // Same as the key above: its only rule has ruleName "i".
            put(ParseRuleID.afi.name(), new ParseRule[]{acfunImageRule});
            put(ParseRuleID.afy.name(), new ParseRule[]{acfunYoukuRule});
            put(ParseRuleID.afWeb.name(), new ParseRule[]{acfunWebRule});
            put(ParseRuleID.afiWeb.name(), new ParseRule[]{acfunImageWebRule});
            // getRules keeps only the first of these two: its ruleName is "a", while the second's
            // is "i".
            put(ParseRuleID.bb.name(), new ParseRule[]{bilibiliMobileRule, bilibiliRule});
            // Same pruning as the key above: the first rule ("a") stays and the second ("i") goes.
            put(ParseRuleID.bbi.name(), new ParseRule[]{bilibiliImageMobileRule, bilibiliImageRule});
            put(ParseRuleID.dyd.name(), new ParseRule[]{dydoRule});
            put(ParseRuleID.pps.name(), new ParseRule[]{ppsRule});
            put(ParseRuleID.fun.name(), new ParseRule[]{funshionRule});
            put(ParseRuleID.le.name(), new ParseRule[]{leshiRule});
            put(ParseRuleID.letv.name(), new ParseRule[]{letvRule});
            put(ParseRuleID.ones.name(), new ParseRule[]{onesRule});
            put(ParseRuleID.pptv.name(), new ParseRule[]{pptvRule});
            put(ParseRuleID.qq.name(), new ParseRule[]{qqRule});
            put(ParseRuleID.iqy.name(), new ParseRule[]{iqiyiRule});
            put(ParseRuleID.sohu.name(), new ParseRule[]{sohuRule});
            put(ParseRuleID.somy.name(), new ParseRule[]{somyRule});
            put(ParseRuleID.tdn.name(), new ParseRule[]{tudouNewRule});
            put(ParseRuleID.sjysid.name(), new ParseRule[]{sjySidRule});
            put(ParseRuleID.sjyfnid.name(), new ParseRule[]{sjyFnidRule});
            put(ParseRuleID.urlj.name(), new ParseRule[]{urlJsonRule});
            put(ParseRuleID.urlS.name(), new ParseRule[]{urlSRule});
            // Neither rule has a ruleName, so both survive getRules, in this order.
            put(ParseRuleID.douban.name(), new ParseRule[]{doubanRule,  doubanTvRule});
        }};
        // A single entry, returned by getUserAgent("bd").
        HashMap<String, String> userAgents = new HashMap<String, String>() {{
            put("bd", "Mozilla/5.0 (Linux; Android 4.4.4; 2014811 Build/KTU84P) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36");
        }};
        // Equal to the constant, so a stored copy replaces this table only when its version is
        // higher. needsUpdate then asks for a download only when the service reports a higher
        // number.
        int versionValue = ParseConfig.version;
        return new ParseConfig(ruleMap, userAgents, versionValue);
    }

    /**
     * Reports whether the service has a table newer than this instance and never touches the
     * network on the main thread. Elsewhere it downloads a version string, records the check time
     * when the string is non-empty, and compares. Example: with configVersion 79, a body of "80"
     * gives true and a body of "79" gives false.
     */
    private boolean needsUpdate(Context context) {
        // On a thread without a Looper, myLooper() returns null, which never equals the main
        // Looper, so such a thread also reaches the request.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            return false;
        } else {
            try {
                // A blocking download through rewriteHost, so the parsehost.url property redirects
                // this request as well.
                String content = new HttpHelper().downloadString(Uri.parse(rewriteHost("https://api.parsehost.example/etc/suconfigverv3.html")), null);
                if (content != null && content.length() > 0) {
                    // The time is stored whenever the body is non-empty, even when the version is
                    // not newer. shouldCheckUpdate therefore waits a full interval after every
                    // answered check, and a failed download leaves the old time in place.
                    Utils.saveCurrentTimeMillisPref(context, "checksuconfigversiontime");
                }
                // Strict less-than: a reported number equal to configVersion means no update.
                return this.configVersion < Utils.parseIntOrZero(content);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Returns the stored JSON table when it parses and is newer than the constant; otherwise it
     * returns a fresh built-in table. Its result is therefore never null.
     */
    private static ParseConfig loadCachedConfig(Context context) {
        // Uses "suconfig" for both arguments, the same pair that fetchRemoteConfig writes.
        String content = Utils.readPreference(context, "suconfig", "suconfig");
        ParseConfig config = null;
        try {
            // Gson reads the three instance fields by name; with its default settings it ignores
            // static fields.
            config = content == null ? null : new GsonBuilder().create().fromJson(content, ParseConfig.class);
        } catch (Exception e) {
            // Any Exception from parsing, such as malformed JSON, falls through to the built-in
            // table.
            e.printStackTrace();
        } catch (Error e) {
            // An Error thrown during parsing is caught too, so it also leads to the built-in table
            // rather than escaping.
            e.printStackTrace();
        }
        // Example: a stored configVersion of 79 gives the built-in table, and 80 gives the stored
        // table. An equal number loses, so raising the constant retires every stored copy at or
        // below it.
        if (config == null || config.configVersion <= ParseConfig.version) {//make sure only latest version works
            config = defaultConfig();
        }
        return config;
    }

    /**
     * Downloads a full table and returns it whenever it parses. It writes the table to preferences
     * only when the table is newer than the constant.
     */
    private static ParseConfig fetchRemoteConfig(Context context) {
        ParseConfig config = null;
        try {
            // A blocking download through rewriteHost, like the version check in needsUpdate.
            String content = new HttpHelper().downloadString(Uri.parse(rewriteHost("https://api.parsehost.example/etc/suconfigv3.js")), null);
            // An empty body, a download failure or a JSON syntax failure leaves config null, and
            // loadConfig then keeps the config it already loaded.
            if (content != null && content.length() > 0) {
                config = new GsonBuilder().create().fromJson(content, ParseConfig.class);
                // A table at or below the constant is still returned to loadConfig but not saved.
                // The next load then reads the older stored copy or the built-in table.
                if (config.configVersion > ParseConfig.version) {
                    // Saves the raw downloaded text rather than a re-serialised object, so
                    // loadCachedConfig later parses exactly what the service sent.
                    Utils.saveSharedPref(context, "suconfig", "suconfig", content);
                    // Also refreshes the check time under the key that needsUpdate and
                    // shouldCheckUpdate use.
                    Utils.saveCurrentTimeMillisPref(context, "checksuconfigversiontime");
                }
            }
        } catch (JsonSyntaxException | IOException ignore) {
        }
        return config;
    }

    /**
     * Cheap while the interval has not passed: because && short-circuits, needsUpdate and its
     * request run only after Utils.isCacheExpired returns true for the check-time key. It only
     * reports and downloads no table, and on the main thread it always returns false.
     */
    public boolean shouldCheckUpdate(Context context, float intervalInHours) {
        return Utils.isCacheExpired(context, "checksuconfigversiontime", intervalInHours) && needsUpdate(context);
    }

    /**
     * Resolves a site name to its rule array, pruning rules whose non-null ruleName lacks the
     * letter "a". It returns null when ruleMap is null or has no entry for the key, and it can
     * return an empty array.
     */
    public ParseRule[] getRules(final String siteName) {
        String ruleName;
        try {
            // Site.valueOf throws for null or for a name that is not a Site constant. The catch
            // then uses the given name directly as the key, so a ParseRuleID name also works; a
            // null name looks up the null key and finds nothing.
            ruleName = Site.valueOf(siteName).ruleId.name();
        } catch (Exception e) {
            ruleName = siteName;
        }
        // Checked after the name lookup; a Gson-built table whose JSON has no "ruleMap" field
        // leaves this null.
        if (this.ruleMap == null) {
            return null;
        }
        ParseRule[] rules = this.ruleMap.get(ruleName);
        if (rules != null) {
            // Pruning runs only when at least one rule has a non-null ruleName without "a";
            // otherwise the array is returned as stored.
            for (final ParseRule rule : rules) {
                if (rule.ruleName != null && !rule.ruleName.contains("a")) {
                    // The capacity rules.length - 1 is never negative: this line runs only inside
                    // the loop, so the array has at least one element.
                    Vector<ParseRule> list = new Vector<>(rules.length - 1);
                    for (ParseRule aRule : rules) {
                        // Keeps rules with no ruleName or with one that contains "a", in their
                        // original order. Example: {"a", "i"} becomes a one-element array holding
                        // the "a" rule, and {"i"} alone becomes an empty array.
                        if (aRule.ruleName == null || aRule.ruleName.contains("a")) {
                            list.add(aRule);
                        }
                    }
                    rules = list.toArray(new ParseRule[0]);
                    // Writes the pruned array back. Later calls then find nothing to remove and
                    // return it unchanged, and every holder of this instance sees the pruned
                    // table.
                    this.ruleMap.put(ruleName, rules);
                    // The inner pass has already removed every rule that fails the test, so the
                    // outer scan can stop.
                    break;
                }
            }
        }
        // Null for an unknown key, empty when every rule was pruned, and otherwise the stored
        // array itself.
        return rules;
    }

    /**
     * A plain lookup by key that returns null when the map is null or the key is absent; the
     * built-in table answers only "bd".
     */
    public String getUserAgent(final String host) {
        return this.userAgents == null ? null : this.userAgents.get(host);
    }
}
