package cn.valvonex.streaminforetriever.SUParse;

import java.util.Map;

/**
 * One HTTP request of a rule. resultMap names what to keep of the response: "@" the body,
 * "@header(Name)" a response header, "@cookie(name)" a cookie it sets. postData, when given,
 * is sent as a form POST.
 */
public class SourceHttp {
    public String key;
    public Map<String, String> resultMap;
    public String url;
    public Map<String, String> headers;
    public Map<String, String> postData;
    public boolean followRedirects = true;

    public SourceHttp(String key, Map<String, String> resultMap, String url, Map<String, String> headers, Map<String, String> postData) {
        this.key = key;
        this.resultMap = resultMap;
        this.url = url;
        this.headers = headers;
        this.postData = postData;
    }

    public SourceHttp(String key, Map<String, String> resultMap, String url, Map<String, String> headers, Map<String, String> postData, boolean followRedirects) {
        this(key, resultMap, url, headers, postData);
        this.followRedirects = followRedirects;
    }
}
