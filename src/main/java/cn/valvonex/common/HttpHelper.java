/*
 * Wraps HttpURLConnection for blocking GET and form POST calls. open sets up a connection with
 * redirect handling, timeouts and caller headers. Each public call then reads the status and the
 * body through readBody, and disconnects in a finally block. request returns every field in an
 * HttpResult, while get, fetchString and post return only the body of a 2xx answer and null
 * otherwise. Every call blocks the calling thread until the answer arrives or a timeout expires.
 */
package cn.valvonex.common;

import android.net.Uri;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A small blocking HTTP client on HttpURLConnection.
 */
public class HttpHelper {
    /**
     * Used for both the connect and the read timeout, so each phase can stall for up to 15 s
     * before the call fails.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15000;
    /** Bodies are read up to this size, enough for pages and playlists. */
    private static final int MAX_BODY = 4 * 1024 * 1024;

    /**
     * Nothing is sent yet. The request goes out on the first getResponseCode or getOutputStream
     * call, so callers can still change the method and properties.
     */
    private HttpURLConnection open(Uri uri, Header[] headers, boolean followRedirects, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        if (headers != null) {
            for (Header header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        // Answers of 400 and above are read from getErrorStream, because getInputStream throws for
        // them. The error stream is null when the server sent no body, which gives "".
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The size cap is checked before each read, so the body can pass MAX_BODY by up to one
            // 8192-byte buffer before reading stops.
            byte[] buffer = new byte[8192];
            int n;
            while (out.size() < MAX_BODY && (n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            // Decoded as UTF-8 whatever charset the server declared; malformed bytes become
            // replacement characters.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Status, type, whole length (from Content-Range when the answer is a range) and body. */
    public HttpResult request(Uri uri, Header[] headers, boolean followRedirects) throws IOException {
        HttpURLConnection connection = open(uri, headers, followRedirects, DEFAULT_TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // This is -1 when the header is missing or unreadable, and stays so unless
            // Content-Range gives a number.
            long length = connection.getContentLengthLong();
            String range = connection.getHeaderField("Content-Range");
            // A range answer with "bytes 0-99/5000" yields 5000, the size of the whole resource
            // rather than the 100-byte part.
            if (range != null && range.lastIndexOf('/') >= 0) {
                try {
                    length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
                } catch (NumberFormatException ignored) {
                    // "*" stands for an unknown length
                }
            }
            // readBody runs inside the try, so the body is read before the finally block
            // disconnects.
            return new HttpResult(status, type == null ? "" : type, length, readBody(connection));
        } finally {
            connection.disconnect();
        }
    }

    /** The body of a successful GET, or null for any other status. */
    public String get(Uri uri, Header[] headers, boolean followRedirects) throws IOException {
        HttpResult result = request(uri, headers, followRedirects);
        // Integer division keeps the hundreds digit: 204 gives 2 and passes, while a 301 that was
        // not followed gives 3 and returns null.
        return result.getStatusCode() / 100 == 2 ? result.getBody() : null;
    }

    public String downloadString(Uri uri, Header[] headers) throws IOException {
        return get(uri, headers, true);
    }

    /** The body of a GET with the given timeout (null for the default). */
    public String fetchString(Uri uri, Integer timeoutMs) throws IOException {
        // Unlike request, this sends no headers, skips Content-Range and always follows redirects.
        HttpURLConnection connection = open(uri, null, true, timeoutMs == null ? DEFAULT_TIMEOUT_MS : timeoutMs);
        try {
            return connection.getResponseCode() / 100 == 2 ? readBody(connection) : null;
        } finally {
            connection.disconnect();
        }
    }

    /** POSTs the form fields and returns the body of a successful answer, else null. */
    public String post(Uri uri, Header[] headers, Map form, int timeoutMs) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (form != null) {
            // Fields are form-encoded and joined with '&', so {a: "x y"} becomes "a=x+y". A null
            // form sends an empty body.
            for (Object o : form.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = open(uri, headers, true, timeoutMs);
        try {
            // The method and output mode must be set before getOutputStream starts the request.
            // The fixed length sends a Content-Length instead of buffering the body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // The status is read only after the body has been written and its stream closed.
            return connection.getResponseCode() / 100 == 2 ? readBody(connection) : null;
        } finally {
            connection.disconnect();
        }
    }
}
