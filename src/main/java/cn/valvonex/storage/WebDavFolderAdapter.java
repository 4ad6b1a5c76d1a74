/*
 * Lists the contents of WebDAV folders through Sardine over OkHttp, as a WebFolderAdapter. create
 * parses the settings URL, uses it as the start URI when none is given, and pairs the adapter with
 * a WebDavFolderProvider. For each listing, the provider builds a new Sardine client carrying the
 * stored credentials and maps the returned resources to URIs. Factory matches the "webdav" scheme
 * to this adapter.
 */
package cn.valvonex.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import cn.valvonex.common.FolderAdapter;
import cn.valvonex.common.WebFolderAdapter;
import cn.valvonex.common.WebFolderSettings;
import cn.valvonex.common.WebFolderUtils;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WebDavFolderAdapter extends WebFolderAdapter {
    private WebDavFolderAdapter(WebFolderSettings settings, Uri uri, String root, IFolderProvider provider, Context context) {
        super(settings, uri, provider.getRoot(), root, provider, context);
    }
    /**
     * Folder test by text alone: a trailing "/" or an empty path makes a folder, and no request is
     * sent.
     */
    public static boolean isFolderUri(Uri uri) {
        return uri.toString().endsWith("/") || "".equals(uri.getPath());
    }
    public static WebDavFolderAdapter create(String root, Uri uri, WebFolderSettings settings, Context context) {
        Uri rootUri = Uri.parse(settings.url);
        if (uri == null) uri = rootUri;
        WebDavFolderProvider folderProvider = new WebDavFolderProvider(context, settings);
        return new WebDavFolderAdapter(settings, uri, root, folderProvider, context);
    }
    public static WebDavFolderAdapter createFromSettings(WebFolderSettings settings, Context context) {
        return create(settings.title, Uri.parse(settings.url), settings, context);
    }
    public static class WebDavFolderProvider extends WebFolderProvider {
        public WebDavFolderProvider(Context context, WebFolderSettings settings) {
            super(context, settings);
        }
        private Sardine createSardine() {
            Sardine sardine = new OkHttpSardine();
            // settings.path holds either the password or the numeric key of a stored secret. A
            // value that does not parse as an int, or a key with no secret, is used as the
            // password unchanged.
            String password = settings.path;
            if (Build.VERSION.SDK_INT >= 19) {
                Map secrets = WebFolderUtils.readSecrets(context);
                try {
                    String secret = (String) secrets.get(Integer.parseInt(password));
                    if (secret != null) {
                        password = secret;
                    }
                } catch (Exception e) {
                    // not a stored secret reference; use the value as it is
                }
            }
            // The third argument turns on preemptive authentication, so credentials go out with
            // the first request instead of after a challenge.
            sardine.setCredentials(settings.user, password, true);
            return sardine;
        }

        @Override
        public Uri getAbsoluteUri(Uri uri) {
            if (uri == null)
                return null;
            if (uri.isAbsolute())
                return uri;
            // Only the encoded path of a relative URI is kept, on top of the root's scheme and
            // host; any path in the root is replaced.
            return rootUri.buildUpon().encodedPath(uri.getEncodedPath()).build();
        }
        @Override
        public Uri convertUri(Uri uri) {
            return WebFolderUtils.rewriteUri(uri, settings);
        }
        @Override
        public String getName(Uri uri) {
            return uri.getLastPathSegment();
        }
        @Override
        public boolean isFolder(Uri uri, boolean allowFolder) {
            return isFolderUri(uri);
        }
        @Override
        public Uri[] listChildren(Uri uri) {
            String url;
            if (uri.isRelative())
                url = rootUri.buildUpon().encodedPath(uri.getEncodedPath()).build().toString();
            else
                url = resolveUrl(uri);
            List<DavResource> list;
            try {
                // A new client is made for each listing, so credentials are read again every time.
                list = createSardine().list(url);
            } catch (IOException e) {
                e.printStackTrace();
                return new Uri[]{};
            }
            // the first entry is the listed folder itself
            Uri[] uris = new Uri[list.size() - 1];
            for (int i = 1; i < list.size(); ++i) {
                // Entries from index 1 on fill the array from index 0, so for a folder with three
                // children, list holds 4 entries and uris holds 3. The string from each entry is
                // parsed as it comes back.
                uris[i - 1] = Uri.parse(list.get(i).v());
            }
            return uris;
        }
        @Override
        public String getDisplayName(Uri uri) {
            return uri.getLastPathSegment();
        }
        public String resolveUrl(Uri uri) {
            String result = uri.toString();
            // A relative URI is made absolute against the root. An absolute URI whose scheme
            // equals the title text is resolved against settings.url. Any other URI passes through
            // unchanged.
            if (uri.isRelative()) {
                result = getAbsoluteUri(uri).toString();
            } else {
                String scheme = uri.getScheme();
                if (scheme != null && scheme.equals(getTitleText())) {
                    result = WebFolderUtils.resolveUrl(uri, settings.url);
                }
            }
            return result;
        }
    }
    public static class Factory implements IWebFolderAdapterFactory {
        @Override
        public boolean acceptsFolderUri(Uri uri) {
            return WebDavFolderAdapter.isFolderUri(uri);
        }
        @Override
        public boolean supportsScheme(String scheme) {
            // Only the exact lowercase scheme "webdav" is accepted.
            return "webdav".equals(scheme);
        }
        @Override
        public FolderAdapter createAdapter(String title, Uri uri, WebFolderSettings settings, Context context) {
            return WebDavFolderAdapter.create(title, uri, settings, context);
        }
    }
}
