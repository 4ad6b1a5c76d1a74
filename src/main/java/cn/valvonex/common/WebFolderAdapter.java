/*
 * Lists one folder of a web-style source through an IFolderProvider and serves it through the
 * FolderAdapter API that the selection dialog uses. The nested provider base parses settings.url
 * into the root URI and finds parents by trimming the last path segment. generateChildren fills
 * entries with (URI, name) pairs. Until it runs, getCount reports 0 and getEntryName returns null;
 * afterwards the index-based getters read from the array. Navigation builds new adapters through
 * FolderAdapterFactory.createWebAdapter, and mode 1 passed to the superclass makes the dialog
 * treat row 0 as the parent link.
 */
package cn.valvonex.common;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public abstract class WebFolderAdapter extends FolderAdapter {
    /**
     * Provider base for one configured source. rootUri and rootPath both come from settings.url,
     * the second kept as the raw string, and getTitleText returns settings.scheme.
     */
    public abstract static class WebFolderProvider implements IFolderProvider {

        protected final Context context;
        protected final Uri rootUri;
        protected final String rootPath;
        protected final WebFolderSettings settings;

        public WebFolderProvider(final Context context, final WebFolderSettings settings) {
            this.context = context;
            this.rootUri = Uri.parse(settings.url);
            this.rootPath = settings.url;
            this.settings = settings;
        }

        @Override
        public Uri getParentUri(final Uri uri) {
            // Returns null at the root, compared ignoring a trailing slash, and otherwise cuts the
            // encoded path after the previous '/'. Searching from length - 2 skips a trailing
            // slash, e.g. /a/b/ and /a/b both give /a/. A path with no earlier slash, or a null
            // path, yields null.
            if (Utils.isSameUriIgnoringSlash(uri, this.rootUri)) {
                return null;
            }
            final String uuPath = uri.getEncodedPath();
            if (uuPath != null) {
                final int index0 = uuPath.lastIndexOf('/', uuPath.length() - 2);
                if (index0 >= 0) {
                    return uri.buildUpon().encodedPath(uuPath.substring(0, index0 + 1)).build();
                }
            }
            return null;
        }

        @Override
        public Uri getRoot() {
            return this.rootUri;
        }

        public String getTitleText() {
            return this.settings.scheme;
        }
    }

    final WebFolderSettings settings;

    /**
     * rootUri is the folder this adapter lists and navigates from.
     */
    final Uri rootUri, folderUri;
    final IFolderProvider provider;

    String title;
    /**
     * Pairs of provider URI and display name, one per kept entry; null until generateChildren
     * runs.
     */
    Pair[] entries;

    public WebFolderAdapter(final WebFolderSettings settings, final Uri rootUri, final Uri folderUri,
                            final String title, final IFolderProvider provider,
                            final Context context) {
        // Mode 1 makes StorageUtilUX treat dialog row 0 as the way to the parent adapter.
        super(context, 1);
        this.settings = settings;
        this.title = title;
        this.rootUri = rootUri;
        this.folderUri = folderUri;
        this.provider = provider;
    }

    /**
     * Returns whether the listing was judged slow. After each kept entry, the remaining time is
     * estimated from the average per entry so far. Past 3 s, further entries use getDisplayName
     * and the slow folder check. E.g. 400 ms for 10 of 100 URIs projects 400 × 90 / 10 = 3600 ms,
     * so the rest go the slow way. Once set, the flag stays set, and the divisor is at least 1
     * because the entry was just added.
     */
    @Override
    protected boolean generateChildren() {
        final List list = new ArrayList();
        final Uri[] uris = provider.listChildren(rootUri);
        boolean isSlowProvider = false;
        final long t0 = System.currentTimeMillis();
        for (final Uri uri : uris) {
            final String name = isSlowProvider? provider.getDisplayName(uri): provider.getName(uri);
            final boolean isDir = provider.isFolder(uri, isSlowProvider);
            // Null names are dropped, and hidden names only for files, not folders. Folder names
            // go through formatName.
            if (name == null || (!isDir && Utils.isHiddenFileName(name))) {
                continue;
            }

            final String entryName = isDir ? formatName(name, -1, uri) : name;
            final long t = System.currentTimeMillis() - t0;
            list.add(new Pair(uri, entryName));
            if (!isSlowProvider) {
                isSlowProvider = t * (uris.length - list.size()) / list.size() > 3000; // 3 seconds
            }
        }
        // noinspection ToArrayCallWithZeroLengthArrayArgument
        entries = (Pair[]) list.toArray(new Pair[0]);
        return isSlowProvider;
    }

    @Override
    protected Object getRootUri() {
        return rootUri;
    }

    /**
     * Passes the root through WebFolderUtils.rewriteUri with the settings; StorageUtilUX saves
     * this value to prefs as the current adapter.
     */
    @Override
    public Uri getUri() {
        return WebFolderUtils.rewriteUri(rootUri, settings);
    }

    @Override
    protected String getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    protected String getTitle() {
        // Falls back to the provider's name for the root and caches it. With no provider it stays
        // null and is looked up again on the next call.
        if (this.title == null) {
            this.title = provider == null ? null : provider.getName(rootUri);
        }
        return this.title;
    }

    @Override
    protected int getCount() {
        // Caches the entry count in count once entries exist. Before that it returns 0 without
        // caching, so a later listing can still set the count.
        if (count < 0) {
            if (entries == null) {
                return 0;
            }
            count = entries.length;
        }
        return count;
    }

    @Override
    protected String getEntryName(final int index, final boolean decorated) {
        // Null before listing and an empty string for an out-of-range index; decorated is ignored.
        return entries == null ? null :
                (index < 0 || index >= entries.length) ? "" :
                        (String) entries[index].second;
    }

    @Override
    protected Uri getItemUri(final int index) {
        // Converts the stored URI through the provider; an out-of-range index, or no listing,
        // gives null.
        if (entries != null && index >= 0 && index < entries.length) {
            return provider.convertUri((Uri) entries[index].first);
        }
        return null;
    }

    @Override
    protected FolderAdapter getParentAdapter() {
        // Builds an adapter for the provider's parent URI with no title. Factory failures carry a
        // URI in their message, whose authority is shown in a toast, and then null is returned.
        if (rootUri != null) {
            final Uri ppUri = provider.getParentUri(rootUri);
            try {
                return FolderAdapterFactory.createWebAdapter(null, ppUri, settings, context);
            } catch (IllegalDocumentProviderException e) {
                final Uri uu = Uri.parse(e.getMessage());
                Utils.showToast(context, context.getString(R.string.common_t, uu.getAuthority()));
            } catch (IllegalDocumentNotExistException e) {
                final Uri uu = Uri.parse(e.getMessage());
                Utils.showToast(context, context.getString(R.string.s, uu.getAuthority()));
            }
        }
        return null;
    }

    @Override
    protected void clearEntries() {
        // Delegates to Utils.sortPairsByName on the entries array; no entry is removed here.
        Utils.sortPairsByName(entries);
    }

    @Override
    protected FolderAdapter getChildAdapter(final int index) {
        // index is an entry index, since StorageUtilUX maps dialog rows with toEntryIndex first.
        // The child gets the entry's display name as its title and the provider's absolute URI.
        // Factory exceptions propagate to the caller, and StorageUtilUX catches them.
        if (entries != null) {
            final Pair p = entries[index];
            return FolderAdapterFactory.createWebAdapter((String) p.second,
                    provider.getAbsoluteUri((Uri) p.first), settings, context);
        }
        return null;
    }
}
