/*
 * Runs one HTTP request step from a SourceHttp rule and keeps only what the rule's resultMap asks
 * for. The constructor takes working copies of the url, headers and form values. resolve, using
 * helpers inherited from Executor, fills their "@" references from collected data until it returns
 * true. fetchResults does not check that outcome itself: it opens the connection through
 * request(), wraps the response in a WebPageResult through readPage(), and fills results. The
 * results field doubles as the cache, and done is raised after the first fetch, whether or not it
 * succeeded.
 */
package cn.valvonex.streaminforetriever.SUParse;

import cn.valvonex.common.entity.WebPageResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one SourceHttp: resolves its "@" references against collected data, makes the request once
 * and caches what its resultMap asks for. done tells the driving loop to skip it.
 */
public class SourceItemExecutor extends Executor {
    private final SourceHttp source;
    /**
     * Null means no fetch has started yet. Any non-null map, even an empty one, means the request
     * was already made.
     */
    private HashMap<String, String> results = null;
    public boolean done = false;
    /**
     * Working copies that resolve() overwrites; the rule itself keeps its original values.
     */
    private String url;
    private HashMap<String, String> headers;
    private HashMap<String, String> postData;

    public SourceItemExecutor(SourceHttp source) {
        this.source = source;
        this.url = source.url;
        // Copies, because resolve() rewrites the values in place and the rule is reused.
        this.headers = source.headers == null ? null : new HashMap<String, String>(source.headers);
        this.postData = source.postData == null ? null : new HashMap<String, String>(source.postData);
    }

    public String getKey() {
        return source.key;
    }

    /**
     * Returns true once the url, the headers and the form values hold no unresolved "@" reference.
     */
    public boolean resolve(HashMap<String, String> data) {
        this.url = resolvePlaceholder(this.url, data);
        // A null url, or any '@' left anywhere in it, counts as unresolved.
        boolean everythingDone = this.url != null && !this.url.contains("@");
        // Plain &= does not short-circuit, so both maps are still resolved when the url is not.
        everythingDone &= resolveMapValues(this.headers, data);
        everythingDone &= resolveMapValues(this.postData, data);
        return everythingDone;
    }

    /**
     * Requests at most once: a second call returns the cached map. A failed request gives an empty
     * map and still marks the item done.
     */
    public HashMap<String, String> fetchResults() {
        if (this.results != null) {
            return this.results;
        }
        // Set before the request, so a later call returns this map instead of sending the request
        // again, even if the request failed.
        this.results = new HashMap<String, String>();
        try {
            HttpURLConnection connection = request();
            WebPageResult page = readPage(connection);
            if (source.resultMap != null) {
                for (Map.Entry<String, String> entry : source.resultMap.entrySet()) {
                    String name = entry.getValue();
                    String value;
                    // For example, "@header(Location)" gives substring(8, length - 1), which is
                    // "Location"; the prefix "@header(" is 8 characters long.
                    if (name != null && name.startsWith("@header(") && name.endsWith(")")) {
                        List<String> values = headerValues(connection, name.substring(8, name.length() - 1));
                        // Repeated headers are joined with newlines. A header that is absent gives
                        // null, so the key is left out.
                        value = values.isEmpty() ? null : String.join("\n", values);
                    } else {
                        value = name == null ? null : page.getValue(name);
                    }
                    // Names that resolve to null leave no key at all, so callers never see a null
                    // value.
                    if (value != null) {
                        this.results.put(entry.getKey(), value);
                    }
                }
            }
            // This comes after the loop because headerValues still reads the connection's header
            // fields.
            connection.disconnect();
        } catch (IOException e) {
            // The map keeps any entries added before the failure. When the connection itself
            // fails, that is none.
            e.printStackTrace();
        }
        this.done = true;
        return this.results;
    }

    private HttpURLConnection request() throws IOException {
        // The url is passed through ParseConfig.rewriteHost before it is opened.
        HttpURLConnection connection = (HttpURLConnection) new URL(ParseConfig.rewriteHost(this.url)).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // When this is false, a 3xx response is itself the page that is read, so its Location
        // header can be captured.
        connection.setInstanceFollowRedirects(source.followRedirects);
        if (this.headers != null) {
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                // Headers whose value is null are not sent.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        if (this.postData != null) {
            StringBuilder form = new StringBuilder();
            // Fields follow HashMap order, not rule order. For example, key "a b" with value "x&y"
            // encodes as "a+b=x%26y", and a null value becomes "a=".
            for (Map.Entry<String, String> field : this.postData.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            // These must all be set before getOutputStream(), because writing the body connects,
            // and after that the method and headers can no longer change.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // Without form data nothing has been sent yet: this is a GET, and it goes out when
        // readPage asks for the response code.
        return connection;
    }

    /**
     * The response as the browser step reports a page: "@" the body, "@contenttype@",
     * "@urlmatched@" the final url, "@cookie@" the cookies it sets (for "@cookie(name)").
     */
    private WebPageResult readPage(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Error statuses are read from the error stream. That stream can be null when there is no
        // body, and body then stays null.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = null;
        if (in != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            try {
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // For example, "text/html; charset=GBK" decodes as GBK. Without a charset the body
            // decodes as UTF-8.
            body = new String(bytes.toByteArray(), charsetOf(connection.getContentType()));
        }
        StringBuilder cookies = new StringBuilder();
        for (String setCookie : headerValues(connection, "Set-Cookie")) {
            if (cookies.length() > 0) {
                cookies.append(';');
            }
            // For example, "sid=abc; Path=/" and "lang=en" become "sid=abc;lang=en": only each
            // name=value pair is kept.
            cookies.append(setCookie.split(";", 2)[0].trim());
        }
        // connection.getURL() reflects any redirect that was followed, and status < 400 is passed
        // as the boolean.
        return new WebPageResult(this.url, status < 400, connection.getURL().toString(), this.url, body,
                connection.getContentType(), null, null, cookies.length() > 0 ? cookies.toString() : null,
                null, null, null, null);
    }

    private static List<String> headerValues(HttpURLConnection connection, String name) {
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Names match regardless of case. The null key, which HttpURLConnection uses for the
            // status line, is skipped.
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)) {
                values.addAll(header.getValue());
            }
        }
        return values;
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        // Quotes are stripped, so charset="utf-8" works. An unknown name throws,
                        // and the catch falls back to UTF-8.
                        return Charset.forName(part.substring(8).replace("\"", ""));
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
