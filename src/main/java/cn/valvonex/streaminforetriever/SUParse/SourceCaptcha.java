package cn.valvonex.streaminforetriever.SUParse;

import java.util.Map;

/**
 * A step solved in the in-app browser: the page at url opens, and once its address matches one of
 * urlPatterns the scripts run there. resultMap maps data keys to values of the browser's
 * WebPageResult ("@urlmatched@", "@cookiematched@", "@useragent@", "@captcha@", ...).
 */
public class SourceCaptcha {
    public String key;
    public Map<String, String> resultMap;
    public String url;
    public Map<String, String> headers;
    public Map<String, String> postData;
    public String message;
    public String[] urlPatterns;
    public String[] scripts;

    public SourceCaptcha(String key, Map<String, String> resultMap, String url, Map<String, String> headers,
                         Map<String, String> postData, String message, String[] urlPatterns, String[] scripts) {
        this.key = key;
        this.resultMap = resultMap;
        this.url = url;
        this.headers = headers;
        this.postData = postData;
        this.message = message;
        this.urlPatterns = urlPatterns;
        this.scripts = scripts;
    }
}
