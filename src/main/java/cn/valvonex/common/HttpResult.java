package cn.valvonex.common;

/**
 * Status, content type, length and body of one HTTP exchange.
 */
public class HttpResult {
    private final int statusCode;
    private final String contentType;
    private final long contentLength;
    private final String body;

    public HttpResult(int statusCode, String contentType, long contentLength, String body) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** "" when the server sent none. */
    public String getContentType() {
        return contentType;
    }

    /** The whole length of the resource, also for a range answer; -1 when unknown. */
    public long getContentLength() {
        return contentLength;
    }

    public String getBody() {
        return body;
    }
}
