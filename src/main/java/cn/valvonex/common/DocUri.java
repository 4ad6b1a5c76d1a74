/*
 * Wraps an Android Uri in an object cached by the Uri's string form, so obtain and parse hand back
 * the same instance while it stays fresh. Each constructor call registers the new instance in the
 * static CACHE, and findCached treats an entry as expired 60 seconds after it was created or last
 * resolved its display name, sweeping every stale entry when that happens. The display name comes
 * lazily from Utils.getFileName and is kept per instance. equals, hashCode and compareTo go by the
 * wrapped Uri, and static helpers convert lists of Uris to DocUris and back.
 */
package cn.valvonex.common;

import android.content.Context;
import android.net.Uri;

import java.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Alternative Uri representation that does caching.
 */
public class DocUri implements Comparable<DocUri> {
    private final Uri uri;
    private long lastAccessMillis;
    private String displayName;
    private DocUri(Uri uri) {
        this.uri = uri;
        cacheUri(uri.toString(), this);
    }

    /**
     * Keyed by uri.toString() with strong references; entries leave only through the sweep in
     * findCached.
     */
    private final static Map CACHE = new HashMap();

    private static DocUri findCached(Uri uri) {
        DocUri got = (DocUri) CACHE.get(uri.toString());
        // A cache hit does not refresh lastAccessMillis. Example: an entry made at t=0 is returned
        // up to t=60000 ms; a lookup at 60001 ms removes it and every other entry older than 60 s,
        // returns null, and obtain then builds a new instance that replaces it.
        if (got != null && System.currentTimeMillis()-got.lastAccessMillis > 60000) {
            for (Iterator<Map.Entry> it = CACHE.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = it.next();
                DocUri me = (DocUri) entry.getValue();
                if (System.currentTimeMillis()-me.lastAccessMillis > 60000) {
                    it.remove();
                }
            }
            got = null; // expired
        }
        return got;
    }

    private static void cacheUri(String uri, DocUri docUri) {
        CACHE.put(uri, docUri);
        docUri.lastAccessMillis = System.currentTimeMillis();
    }

    public static DocUri fromFile(File file) {
        return DocUri.obtain(Uri.fromFile(file));
    }

    public static DocUri obtain(Uri uri) {
        if (uri == null) return null;

        DocUri docUri = findCached(uri);
        return (docUri != null) ? docUri : new DocUri(uri);
    }

    public static List obtainAll(List uris) {
        if (uris == null) return null;

        List docUris = new ArrayList(uris.size());
        // Each element must be a Uri; a null element yields a null entry because obtain returns
        // null for it.
        for (Uri uri : (List<Uri>) uris) {
            docUris.add(DocUri.obtain(uri));
        }
        return docUris;
    }

    public static DocUri parse(String uriStr) {
        return obtain(Uri.parse(uriStr));
    }

    @Override
    public boolean equals(Object obj) {
        // Identity counts as equal first; otherwise two DocUris are equal when their wrapped Uris
        // are equal.
        if (!super.equals(obj)) {
            if (obj instanceof DocUri) {
                DocUri that = (DocUri) obj;
                return Objects.equals(uri, that.uri);
            }
            else return false;
        }
        else return true;
    }

    @Override
    public String toString() {
        return (uri != null) ? uri.toString() : super.toString();
    }

    public Uri getUri() {
        return uri;
    }

    public String getDisplayName(Context context) {
        if (uri == null) return null;

        if (displayName == null) {
            displayName = Utils.getFileName(context, uri);
            lastAccessMillis = System.currentTimeMillis();
        }
        return displayName;
    }

    public static Uri[] toUriArray(List list) {
        if (list == null) return null;

        Uri[] uriArray = new Uri[list.size()];
        int i = 0;
        for (Object obj : list) {
            DocUri docUri = (DocUri) obj;
            uriArray[i ++] = docUri.getUri();
        }
        return uriArray;
    }

    public static String[] toStringArray(List list) {
        if (list == null) return null;

        String[] stringArray = new String[list.size()];
        int i = 0;
        for (Object obj : list) {
            DocUri docUri = (DocUri) obj;
            stringArray[i ++] = docUri.toString();
        }
        return stringArray;
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : super.hashCode();
    }

    @Override
    public int compareTo(DocUri that) {
        if (this.uri != null)
            return uri.compareTo(that.uri);
        else
            return (that.uri == null) ? 0 : 1;
    }
}
