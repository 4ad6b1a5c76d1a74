// Stand-in for com.thegrizzlylabs.sardineandroid.Sardine (not served by a reachable registry):
// the WebDAV client interface, with the calls that the code makes.
package com.thegrizzlylabs.sardineandroid;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface Sardine {
    /** Basic credentials; preemptive sends them with every request instead of after a 401. */
    void setCredentials(String username, String password, boolean preemptive);

    /** PROPFIND with depth 1: the folder itself first, then its children. */
    List<DavResource> list(String url) throws IOException;

    /** PROPFIND with the given depth (0: the resource alone). */
    List<DavResource> list(String url, int depth) throws IOException;

    /** GET with extra request headers (such as Range); the caller closes the stream. */
    InputStream get(String url, Map<String, String> headers) throws IOException;
}
