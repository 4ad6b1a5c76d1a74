// Stand-in for com.thegrizzlylabs.sardineandroid.DavResource: one <response> of a PROPFIND
// multistatus answer. The one-letter name is the one the callers use.
package com.thegrizzlylabs.sardineandroid;

public class DavResource {
    private final String href;
    private final Long contentLength;

    public DavResource(String href, Long contentLength) {
        this.href = href;
        this.contentLength = contentLength;
    }

    /** v: the resource's href as the server sent it (a path, still URL-encoded). */
    public String v() {
        return href;
    }

    /** getcontentlength, or -1 when the server gave none (folders). */
    public Long getContentLength() {
        return contentLength;
    }
}
