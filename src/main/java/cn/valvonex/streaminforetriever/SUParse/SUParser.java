package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.valvonex.common.HttpHelper;
import cn.valvonex.common.Utils;
import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.streaminforetriever.Composer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Drives a rule. It resolves variables, then runs source, parser and captcha executors until the
 * required keys exist or data stops growing, and reports through a Handler.
 */
public class SUParser {
    /**
     * Per-site map reused across calls. Values copied into it through outputKeys feed the next
     * parse of the same site.
     */
    private HashMap<String, HashMap<String, String>> cache = new HashMap<String, HashMap<String, String>>(7);
    private ParseConfig config = null;

    private String resolveBuiltin(String variable, Context context) {
        String value = null;
        if (variable.equalsIgnoreCase("@__uuid32")) {
            value = Utils.getDeviceId(context, false, false);
        } else if (variable.equalsIgnoreCase("@__uuid32u")) {
            value = Utils.getDeviceId(context, false, true);
        } else if (variable.equalsIgnoreCase("@__uuid32h")) {
            value = Utils.getDeviceId(context, true, false);
        } else if (variable.equalsIgnoreCase("@__uuid32hu")) {
            value = Utils.getDeviceId(context, true, true);
        } else if (variable.equalsIgnoreCase("@__sha40")) {
            value = Utils.getOrCreateDeviceId(context);
        } else if (variable.equalsIgnoreCase("@unixsec")) {
            long currentTime = System.currentTimeMillis();
            // Whole seconds, e.g. 12345 ms -> "12".
            value = String.valueOf(currentTime / 1000);
        } else if (variable.equalsIgnoreCase("@unixmsec")) {
            long currentTime = System.currentTimeMillis();
            value = String.valueOf(currentTime);
        } else if (variable.equalsIgnoreCase("@uuid32")) {
            value = Utils.newUuidNoDashes(context);
        } else if (variable.equalsIgnoreCase("@sha40")) {
            value = Utils.newRandomToken(context);
        } else if (variable.equalsIgnoreCase("@auth_code")) {
            value = Utils.getStringPrefOrDefault(context, "pref_auth_code", "");
        } else {
            if (variable.startsWith("@__")) {
                value = Utils.getStringPref(context, variable);
            }
        }
        return value;
    }

    /**
     * Merge order matters: pipeline entries overwrite initData entries with the same key, and
     * resolved variables overwrite both.
     */
    void parseRule(final ParseRule rule, HashMap<String, String> pipeline, HashMap<String, String> initData, Context context, Handler h) {
        HashMap<String, String> data = new HashMap<String, String>();
        HashMap<String, String> kv = null;

        if (initData != null) {
            data.putAll(initData);
        }
        if (pipeline != null) {
            data.putAll(pipeline);
        }
        if (rule.variables != null) {
            resolveVariables(data, rule.variables, context);
        }
        ParserItemExecutor[] parsers = null;
        if (rule.parserItems != null) {
            parsers = new ParserItemExecutor[rule.parserItems.length];
            for (int i = 0; i < rule.parserItems.length; i++) {
                parsers[i] = new ParserItemExecutor(rule.parserItems[i]);
                String key = rule.parserItems[i].key;
                if (key != null) {
                    // An executor whose output key already holds a non-empty value is pre-marked
                    // done, so cached values are not fetched again.
                    if (!Utils.isEmpty2(data.get(key))) {
                        parsers[i].done = true;
                    }
                }
            }
        }

        SourceItemExecutor[] sources = null;
        if (rule.sources != null) {
            sources = new SourceItemExecutor[rule.sources.length];
            for (int i = 0; i < rule.sources.length; i++) {
                sources[i] = new SourceItemExecutor(rule.sources[i]);
                String key = rule.sources[i].key;
                if (key != null) {
                    if (!Utils.isEmpty2(data.get(key))) {
                        sources[i].done = true;
                    }
                }
            }
        }

        SourceCaptchaExecutor[] captchas = null;
        if (rule.captchas != null) {
            captchas = new SourceCaptchaExecutor[rule.captchas.length];
            for (int i = 0; i < rule.captchas.length; i++) {
                captchas[i] = new SourceCaptchaExecutor(rule.captchas[i]);
                String key = rule.captchas[i].key;
                if (key != null) {
                    if (!Utils.isEmpty2(data.get(key))) {
                        captchas[i].done = true;
                    }
                }
            }
        }

        //loop
        boolean dataGrow;
        // Captchas run after sources and parsers so their inputs can come from fetched data. The
        // loop ends when the required keys exist or a whole round adds nothing.
        do {
            dataGrow = runExecutors(context, pipeline, rule, sources, parsers, data);

            if (captchas != null) {
                for (int i = 0, n = captchas.length; i < n; i++) {
                    SourceCaptchaExecutor captcha = captchas[i];
                    if (!captcha.done) {
                        if (captcha.resolve(data)) {
                            kv = captcha.execute(context);
                            if (kv != null) {
                                data.putAll(kv);
                                dataGrow = true;
                            }
                        }
                    }
                }
            }
        } while (!hasAllKeys(data, rule.requiredKeys) && dataGrow);
        // what is always 1. obj is the data map only when all required keys are present, otherwise
        // null.
        Message m = h.obtainMessage(1, hasAllKeys(data, rule.requiredKeys) ? data : null);
        m.sendToTarget();
    }

    /**
     * Repeats passes until the required keys exist or a pass adds nothing, and returns whether any
     * pass added data. It then copies outputKeys into the pipeline.
     */
    private boolean runExecutors(Context context, HashMap<String, String> pipeline, ParseRule rule, SourceItemExecutor[] sources, ParserItemExecutor[] parsers, HashMap<String, String> data) {
        boolean dataGrow = false;
        boolean done;
        do {
            done = false; // means "data is grow in each loop (sub loop)"
            HashMap<String, String> kv;
            if (sources != null) {
                for (SourceItemExecutor source : sources) {
                    if (source.done)
                        continue;
                    // A key that is already present counts as progress once, which keeps the pass
                    // loop going.
                    if (source.getKey() != null && data.containsKey(source.getKey())) {
                        source.done = true;
                        done = true;
                        continue;
                    }
                    if (source.resolve(data)) {
                        kv = source.fetchResults();
                        if (kv != null && kv.size() > 0) {
                            data.putAll(source.fetchResults());
                            done = true;
                        }
                    }
                }
            }
            if (parsers != null) {
                for (ParserItemExecutor parser : parsers) {
                    if (parser.done)
                        continue;
                    if (parser.getKey() != null && data.containsKey(parser.getKey())) {
                        parser.done = true;
                        done = true;
                        continue;
                    }
                    if (parser.resolve(data)) {
                        kv = parser.parseResults();
                        if (kv != null && kv.size() > 0) {
                            data.putAll(kv);
                            done = true;
                        }
                    }
                }
            }
            if (done) {
                dataGrow = true;
            }
        } while (!hasAllKeys(data, rule.requiredKeys) && done);

        HashMap<String, String> results = data;
        if (rule.outputKeys != null) {
            // Output keys are copied only when a pipeline was given. "@__" keys go to preferences
            // instead of the pipeline.
            if (pipeline != null) {
                for (String key : rule.outputKeys) {
                    String r = results.get(key);
                    if (r != null) {
                        if (key.startsWith("@__")) {
                            Utils.putStringPref(context, key, r);
                        } else {
                            pipeline.put(key, r);
                        }
                    }
                }
            }
        }
        return dataGrow;
    }

    /**
     * Reloads when no config is held or when shouldCheckUpdate(context, 4f) asks for it.
     */
    private ParseConfig getConfig(Context context) {
        if (this.config == null) {
            this.config = ParseConfig.loadConfig(context);
        } else if (this.config.shouldCheckUpdate(context, 4f)) {
            this.config = ParseConfig.loadConfig(context);
        }
        return this.config;
    }

    /**
     * Tries the rules in order, each on its own thread, and blocks on a latch until that rule's
     * handler fires. It stops at the first rule yielding a value. The handler runs on the main
     * looper, so calling this on the main thread would block forever.
     */
    private void fetchPage(final Context context, final String site, final String vid, final String uid,
                           final ParseRule rules[], final Handler handler) {
        // Slot 0 holds the WebPageResult, slot 1 the current latch and slot 2 the results map. The
        // array lets the anonymous classes write back.
        final Object[] objs = new Object[3];
        HashMap<String, String> result = null;
        final HashMap<String, String> siteCache;
        if (cache.get(site) == null) {
            siteCache = new HashMap<String, String>(2);
            cache.put(site, siteCache);
        } else {
            siteCache = cache.get(site);
        }

        int i = 0;
        final int n = rules.length;
        while (i < n) {
            final ParseRule rule = rules[i];
            CountDownLatch signal = new CountDownLatch(1);
            objs[1] = signal; // CountDownLatch
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> initData = new HashMap<String, String>() {{
                        if (!TextUtils.isEmpty(uid)) {
                            put("@uid@", uid);
                        }
                        put("@vid@", vid);
                    }};

                    parseRule(rule, siteCache, initData, context, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            HashMap<String, String> results = (HashMap<String, String>) msg.obj;
                            if (results != null) {
                                String r = extractValue(context, results, rule.postOps, "@su@");
                                if (r != null) {
                                    String match = results.get("@su@");
                                    String cookie = results.get("@sucookie@");
                                    String referer = results.get("@suref@");
                                    String userAgent = results.get("@suua");
                                    WebPageResult rst = new WebPageResult(match, true, r, cookie, referer, userAgent);
                                    objs[0] = rst; // WebPageResult
                                    objs[2] = results; // HashMap
                                }
                            }
                            CountDownLatch signal = (CountDownLatch) objs[1];
                            signal.countDown();
                        }
                    });
                }
            }).start();
            try {
                signal.await();
                WebPageResult data = (WebPageResult) objs[0];
                if (data == null) {
                    i++;
                    continue;
                }
            } catch (InterruptedException ex) {
                // no action
            }
            // Reached on success or interrupt. objs keeps whatever the last rule stored.
            break;
        }
        WebPageResult data = (WebPageResult) objs[0];
        result = (HashMap<String, String>) objs[2];
        if (data == null) {
            // No rule produced a value, so a failed result carrying vid is reported.
            data = new WebPageResult(vid, false, null, null, null, null);
        }

        String urlMatch = data.getUrlMatched();
        if (!isValidStream(urlMatch, result)) {
            if (result != null) {
                String webUrl = null;
                if (result.containsKey("@weburl@")) {
                    webUrl = "weburl://" + result.get("@weburl@");
                }
                urlMatch = null;
                for (int j = 0; j < rules.length; j++) {
                    final ParseRule rule = rules[j];
                    if (urlMatch == null) {
                        if (Utils.isNotEmpty(rule.urlTemplate)) {
                            urlMatch = Composer.fetchBestUrl(rule.urlTemplate, result);
                        }
                    }
                    if (webUrl == null) {
                        if (Utils.isNotEmpty(rule.webUrlTemplate)) {
                            webUrl = resolveTemplate(rule.webUrlTemplate, result);
                            if (webUrl != null) {
                                webUrl = "weburl://" + webUrl;
                            }
                        }
                    }
                }
                if (urlMatch == null) {
                    urlMatch = webUrl;
                }
            }
        }
        data.setUrlMatched(urlMatch);
        handler.obtainMessage(1, data).sendToTarget();
    }

    /**
     * A key mapped to null counts as missing, the same as an absent key.
     */
    private boolean hasAllKeys(HashMap<String, String> container, String keys[]) {
        boolean done = true;
        for (String m : keys) {
            if (container.get(m) == null) {
                done = false;
                break;
            }
        }
        return done;
    }

    /**
     * Each (key, regex, replacement) triple rewrites results[key] in place with replaceAll. One
     * element left after the triples is an expression whose resolution replaces results[valueKey]
     * as the return value. E.g. 4 elements means one triple plus a final expression, and 3
     * elements means no final expression.
     */
    String extractValue(Context context, HashMap<String, String> results, String[] postOps, String valueKey) {
        String value = results.get(valueKey);
        if (postOps != null) {
            int i = 0;
            while (true) {
                String key, pattern, replacement;
                boolean hasTriple = postOps.length >= i + 3;
                if (!hasTriple) {
                    break;
                }
                key = postOps[i];
                pattern = postOps[i + 1];
                replacement = postOps[i + 2];
                if (key != null && pattern != null && replacement != null) {
                    String target = results.get(key);
                    if (target != null) {
                        String r1 = resolveString(pattern, results, context);
                        String r2 = resolveString(replacement, results, context);
                        if (r1 != null && r2 != null) {
                            target = target.replaceAll(r1, r2);
                            results.put(key, target);
                        }
                    }
                }
                i += 3;
            }
            if (postOps.length > i) {
                String last = postOps[i];
                if (last != null) {
                    value = resolveString(last, results, context);
                }
            }
        }
        return value;
    }

    /**
     * Keys are substituted in HashMap iteration order, stopping once no "@" remains. Unknown keys
     * are left in place.
     */
    public static String resolveTemplate(String template, final HashMap<String, String> rst) {
        if (template == null || rst == null || (!template.contains("@"))) {
            return template;
        }
        Set<String> keys = rst.keySet();
        for (String key : keys) {
            String v = rst.get(key);
            if (v != null) {
                template = template.replace(key, v);
                if (!template.contains("@"))
                    break;
            }
        }
        return template;
    }

    /**
     * Loops until every variable resolves or a round resolves none. Literals are stored directly,
     * and "@" names try builtins first. The rest have data keys substituted and are stored only
     * once no "@" remains, which makes them usable by later variables.
     */
    private void resolveVariables(HashMap<String, String> data, HashMap<String, String> variables, Context context) {
        if (variables != null) {
            Set<String> keys;
            boolean done = false, dataGrow = false;
            Set<String> resolvedKeys = new HashSet<String>();
            do {
                dataGrow = false;
                done = true;
                keys = variables.keySet();
                for (String vn : keys) {
                    if (resolvedKeys.contains(vn))
                        continue;
                    String expression = variables.get(vn);
                    if (expression != null) {
                        if (!expression.contains("@")) {
                            data.put(vn, expression);
                            resolvedKeys.add(vn);
                            continue;
                        }

                        if (expression.startsWith("@")) {
                            String value = resolveBuiltin(expression, context);
                            if (value != null) {
                                data.put(vn, value);
                                resolvedKeys.add(vn);
                                // A builtin value may itself hold "@" and then goes on to normal
                                // substitution.
                                expression = value;
                                dataGrow = true;
                            }
                        }

                        if (expression.contains("@")) {
                            Set<String> dataKeys = data.keySet();
                            for (String key : dataKeys) {
                                String value = data.get(key);
                                if (value == null) continue;
                                expression = expression.replace(key, value);
                                if (!expression.contains("@")) {
                                    data.put(vn, expression);
                                    resolvedKeys.add(vn);
                                    break;
                                }
                            }
                            if (!expression.contains("@")) {
                                dataGrow = true;
                            }
                        }
                        if (expression.contains("@")) {
                            done = false;
                        }
                    }
                }
            } while (!done && dataGrow);
        }
    }

    /**
     * Resolves one expression through a temporary variable and removes it afterwards. Returns null
     * when the expression cannot be fully resolved.
     */
    private String resolveString(String expression, HashMap<String, String> data, Context context) {
        HashMap<String, String> v = new HashMap<String, String>();
        v.put("@StringToResolveKey@", expression);
        this.resolveVariables(data, v, context);
        String result = data.get("@StringToResolveKey@");
        data.remove("@StringToResolveKey@");
        return result;
    }

    /**
     * Only .m3u8 URLs are probed: the first two bytes are requested and the body must start with
     * "#". Other non-empty URLs pass unchecked. Makes a network call, so keep it off the main
     * thread.
     */
    private boolean isValidStream(String url, HashMap<String, String> context) {
        if (Utils.isEmpty2(url)) {
            return false;
        }
        boolean actual = true;
        if (url.contains(".m3u8")) {
            try {
                Header[] headers = {
                        new BasicHeader("User-Agent", "AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)"),
                        new BasicHeader("Range", "bytes=0-1"),
                };
                HttpHelper helper = new HttpHelper();
                String raw = helper.get(Uri.parse(url), headers, false);
                if (!(Utils.isNotEmpty(raw) && raw.startsWith("#"))) {
                    actual = false;
                }
            } catch (IOException e) {
                actual = false;
            }
        }
        return actual;
    }

    /**
     * Uses only the config already held, so it returns false before the first load. Only the first
     * rule decides.
     */
    public boolean hasCaptcha(String id) {
        if (this.config != null) {
            ParseRule[] rules = config.getRules(id);
            if (rules != null && rules.length > 0) {
                return rules[0].captchas != null && rules[0].captchas.length > 0;
            }
        }
        return false;
    }

    public String getSiteName(String id, Context context) {
        ParseConfig config = this.getConfig(context);
        if (config == null) {
            return null;
        }
        return config.getUserAgent(id);
    }

    public void startParse(final String id, final String vid, final String uid, final Context context, final Handler handler) {
        ParseConfig config = this.getConfig(context);

        if (config != null) {
            ParseRule[] rules = config.getRules(id);
            if ((rules == null) && (!"url".endsWith(id))) {
                // Drops the config so getConfig reloads it once before giving up.
                this.config = null;
                config = this.getConfig(context);
                rules = config != null ? config.getRules(id) : null;
            }

            if (rules != null) {
                this.fetchPage(context, id, vid, uid, rules, handler);
                return;
            }
        }
        // what=0 with null signals that no config or no rules were found.
        handler.obtainMessage(0, null).sendToTarget();
    }
}
