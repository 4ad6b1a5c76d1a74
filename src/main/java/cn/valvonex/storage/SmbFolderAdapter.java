/*
 * Lists the contents of SMB shares through jcifs, as a WebFolderAdapter. create parses the
 * settings URL, uses it as the start URI when none is given, and pairs the adapter with an
 * SmbFolderProvider. The provider turns relative URIs into absolute ones and opens a new
 * authenticated CIFS context for every listing, closing it again afterwards. Factory lets callers
 * match the "smb" scheme to this adapter and decide which URIs count as folders.
 */
package cn.valvonex.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import cn.valvonex.common.FolderAdapter;
import cn.valvonex.common.WebFolderAdapter;
import cn.valvonex.common.WebFolderSettings;
import cn.valvonex.common.WebFolderUtils;

import java.io.IOException;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.BaseConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

public class SmbFolderAdapter extends WebFolderAdapter {
    private SmbFolderAdapter(WebFolderSettings settings, Uri uri, String root, IFolderProvider provider, Context context) {
        super(settings, uri, provider.getRoot(), root, provider, context);
    }
    public static boolean isFolderUri(Uri uri) {
        return uri.toString().endsWith("/") || "".equals(uri.getPath());
    }
    public static SmbFolderAdapter create(String root, Uri uri, WebFolderSettings settings, Context context) {
        Uri rootUri = Uri.parse(settings.url);
        // A null start URI opens the configured root itself.
        if (uri == null) uri = rootUri;
        IFolderProvider folderProvider = new SmbFolderProvider(context, settings);
        return new SmbFolderAdapter(settings, uri, root, folderProvider, context);
    }
    public static SmbFolderAdapter createFromSettings(WebFolderSettings settings, Context context) {
        return create(settings.title, Uri.parse(settings.url), settings, context);
    }
    public static class SmbFolderProvider extends WebFolderProvider {
        public SmbFolderProvider(Context context, WebFolderSettings settings) {
            super(context, settings);
        }
        private CIFSContext createCifsContext() throws CIFSException {
            // settings.path holds either the password itself or the numeric key of a stored
            // secret. For "3" with a secret under key 3, the secret is used. For "abc",
            // Integer.parseInt throws and the catch keeps "abc". A missing key leaves the digits
            // as the password.
            String password = settings.path;
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    String secret = (String) WebFolderUtils.readSecrets(context).get(Integer.parseInt(password));
                    if (secret != null) {
                        password = secret;
                    }
                } catch (Exception e) {
                    // not a stored secret reference; use the value as it is
                }
            }
            // The configuration is built with its defaults initialised, and the context carries
            // the NTLM user and password for every request made through it.
            return new BaseContext(new BaseConfiguration(true)).withCredentials(
                    new NtlmPasswordAuthenticator(settings.user, password));
        }

        @Override
        public Uri getAbsoluteUri(Uri uri) {
            if (uri == null)
                return null;
            if (uri.isAbsolute())
                return uri;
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
            // Relative URIs are joined to the root the same way as in getAbsoluteUri; absolute
            // ones go through resolveUrl, which may rewrite a title-named scheme.
            if (uri.isRelative())
                url = rootUri.buildUpon().encodedPath(uri.getEncodedPath()).build().toString();
            else
                url = resolveUrl(uri);
            String[] list;
            CIFSContext cifsContext = null;
            SmbFile smbFile = null;
            // CIFSException is an IOException, so a failure to build the context also ends in the
            // empty-array return.
            try {
                cifsContext = createCifsContext();
                smbFile = new SmbFile(url, cifsContext);
                list = smbFile.list();
            } catch (IOException e) {
                e.printStackTrace();
                return new Uri[]{};
            } finally {
                if (smbFile != null) smbFile.close();
                if (cifsContext != null) {
                    try {
                        cifsContext.close();
                    } catch (CIFSException e) {
                        e.printStackTrace();
                    }
                }
            }
            Uri[] uris = new Uri[list.length];
            for (int i = 0; i < list.length; ++i) {
                uris[i] = Uri.parse(url + list[i]);
            }
            return uris;
        }
        @Override
        public String getDisplayName(Uri uri) {
            return uri.getLastPathSegment();
        }
        public String resolveUrl(Uri uri) {
            String result = uri.toString();
            // Relative URIs become absolute against the root. An absolute URI whose scheme equals
            // the title text is resolved against settings.url. Any other URI is returned as it is.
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
            return SmbFolderAdapter.isFolderUri(uri);
        }
        @Override
        public boolean supportsScheme(String scheme) {
            // Only the exact lowercase scheme "smb" is accepted.
            return "smb".equals(scheme);
        }
        @Override
        public FolderAdapter createAdapter(String title, Uri uri, WebFolderSettings settings, Context context) {
            return SmbFolderAdapter.create(title, uri, settings, context);
        }
    }
}
