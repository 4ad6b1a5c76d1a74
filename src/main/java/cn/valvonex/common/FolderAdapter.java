package cn.valvonex.common;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One folder shown as a list dialog. Row 0 goes up (in mode 1 it opens the parent), and entry i
 * sits at row i + 1. Subclasses list the entries in generateChildren and give their names, uris
 * and child adapters.
 */
public abstract class FolderAdapter {
    static final String FOLDER_PREFIX = "\uD83D\uDCC1  ";

    /**
     * Thrown when a folder's provider can't be read; the message is the folder's uri.
     */
    public static class IllegalDocumentProviderException extends RuntimeException {
        public IllegalDocumentProviderException(String uri) {
            super(uri);
        }
    }

    /**
     * Thrown when a folder no longer exists; the message is the folder's uri.
     */
    public static class IllegalDocumentNotExistException extends RuntimeException {
        public IllegalDocumentNotExistException(String uri) {
            super(uri);
        }
    }

    public interface IBadgeProvider {
        /**
         * Pair of lists of badge entries shown after a folder's name.
         */
        Pair provideBadges(Context context, Uri uri);
    }

    public interface IFolderProvider {
        Uri getRoot();

        Uri getParentUri(Uri uri);

        Uri getAbsoluteUri(Uri uri);

        /**
         * The uri an entry is played or opened with.
         */
        Uri convertUri(Uri uri);

        String getName(Uri uri);

        /**
         * A name that costs no request, used once a listing turns slow.
         */
        String getDisplayName(Uri uri);

        boolean isFolder(Uri uri, boolean allowFolder);

        Uri[] listChildren(Uri uri);
    }

    public interface IWebFolderAdapterFactory {
        boolean acceptsFolderUri(Uri uri);

        boolean supportsScheme(String scheme);

        FolderAdapter createAdapter(String title, Uri uri, WebFolderSettings settings, Context context);
    }

    public static class FolderAdapterFactory {
        public static IBadgeProvider badgeProvider;
        private static final List<IWebFolderAdapterFactory> webFactories = new ArrayList<>();

        public static synchronized void register(IWebFolderAdapterFactory factory) {
            for (IWebFolderAdapterFactory f : webFactories) {
                if (f.getClass() == factory.getClass()) {
                    return;
                }
            }
            webFactories.add(factory);
        }

        /**
         * Null for anything but a folder, so a file row is selected rather than opened.
         */
        public static FolderAdapter createFileAdapter(File file, String name, String[] excludePaths, Context context) {
            return file == null || !file.isDirectory() ? null : new FileFolderAdapter(file, name, -1, excludePaths, context);
        }

        public static FolderAdapter createDocumentAdapter(DocumentFile documentFile, Uri rootUri, Context context) {
            if (documentFile == null) {
                return null;
            }
            Uri uri = documentFile.getUri();
            boolean exists;
            try {
                exists = documentFile.c();
            } catch (SecurityException e) {
                throw new IllegalDocumentProviderException(String.valueOf(uri));
            }
            if (!exists) {
                throw new IllegalDocumentNotExistException(String.valueOf(uri));
            }
            return new DocumentFolderAdapter(documentFile, rootUri, context);
        }

        public static FolderAdapter createMixedAdapter(List adapters, Context context) {
            return new MixedFolderAdapter(context, adapters);
        }

        /**
         * Through the registered factory for the folder's scheme (settings.scheme: a WebDAV folder's
         * uri is http or https); null for a null uri or one that is no folder.
         */
        public static synchronized FolderAdapter createWebAdapter(String title, Uri uri, WebFolderSettings settings, Context context) {
            if (uri == null) {
                return null;
            }
            for (IWebFolderAdapterFactory f : webFactories) {
                if (f.supportsScheme(settings.scheme)) {
                    return f.acceptsFolderUri(uri) ? f.createAdapter(title, uri, settings, context) : null;
                }
            }
            throw new IllegalDocumentProviderException(uri.toString());
        }

        /**
         * uriStr is a "file://" uri or a plain path.
         */
        public static FolderAdapter restoreFileAdapter(Context context, String uriStr, String name, String[] excludePaths) {
            String path = uriStr.startsWith("file://") ? Uri.parse(uriStr).getPath() : uriStr;
            return path == null ? null : createFileAdapter(new File(path), name, excludePaths, context);
        }

        public static FolderAdapter restoreContentAdapter(Context context, String uriStr, String title) {
            Uri uri = Uri.parse(uriStr);
            return createDocumentAdapter(DocumentFile.f(context, uri), uri, context);
        }

        /**
         * Opens a bookmarked folder: a web folder when settings are given, one of the media-store
         * adapters or a storage root when the path is theirs, else a document tree or a local
         * folder.
         */
        public static FolderAdapter create(Context context, String path, String title, FolderAdapter rootAdapter,
                                           String[] excludePaths, WebFolderSettings settings,
                                           FolderAdapter audioAdapter, FolderAdapter videoAdapter) {
            Uri uri = Uri.parse(path);
            if (settings != null) {
                Uri folderUri = uri;
                if (String.valueOf(settings.id).equals(uri.getAuthority())) {
                    folderUri = Uri.parse(WebFolderUtils.resolveUrl(uri, settings.url));
                }
                return createWebAdapter(title, folderUri, settings, context);
            }
            for (FolderAdapter adapter : new FolderAdapter[]{audioAdapter, videoAdapter}) {
                if (adapter != null && uri.equals(adapter.getUri())) {
                    return adapter;
                }
            }
            if (rootAdapter != null) {
                rootAdapter.load();
                for (int i = 0; i < rootAdapter.getCount(); i++) {
                    if (uri.equals(rootAdapter.getItemUri(i))) {
                        return rootAdapter.getChildAdapter(i);
                    }
                }
            }
            if ("content".equals(uri.getScheme())) {
                return restoreContentAdapter(context, path, title);
            }
            return restoreFileAdapter(context, path, null, excludePaths);
        }
    }

    protected final Context context;
    /**
     * 1: row 0 opens the parent folder.
     */
    public final int mode;
    /**
     * Number of entries, -1 until known.
     */
    public int count = -1;
    private IBadgeProvider instanceBadgeProvider;
    private boolean loaded;

    protected FolderAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Lists the entries; true when the listing was slow and switched to cheap names.
     */
    protected abstract boolean generateChildren();

    /**
     * What the folder is read from (a File, DocumentFile, Uri or list), handed on with a selection.
     */
    protected abstract Object getRootUri();

    /**
     * The folder's uri as it is bookmarked and restored; null when it can't be.
     */
    public abstract Uri getUri();

    protected abstract int getCount();

    protected abstract String getEntryName(int index, boolean decorated);

    protected abstract Uri getItemUri(int index);

    protected abstract FolderAdapter getParentAdapter();

    /**
     * Called after each listing; puts the entries in order.
     */
    protected abstract void clearEntries();

    protected abstract FolderAdapter getChildAdapter(int index);

    protected String getName() {
        return null;
    }

    protected String getTitle() {
        return getName();
    }

    protected Pair getBadges() {
        return null;
    }

    public void setBadgeProvider(IBadgeProvider provider) {
        this.instanceBadgeProvider = provider;
    }

    /**
     * Gives the provider to this adapter and to each of its entries' adapters.
     */
    public void applyBadgeProvider(IBadgeProvider provider) {
        setBadgeProvider(provider);
        for (int i = 0; i < getCount(); i++) {
            FolderAdapter child = getChildAdapter(i);
            if (child != null) {
                child.setBadgeProvider(provider);
            }
        }
    }

    private void load() {
        if (!loaded) {
            generateChildren();
            clearEntries();
            loaded = true;
        }
    }

    protected String getDisplayName() {
        String name = getTitle();
        if (name == null) {
            Uri uri = getUri();
            name = uri == null ? null : uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * The folder's name, or fallback when it has none; decorated adds its count and badges.
     */
    public String getDisplayName(String fallback, boolean decorated) {
        String name = getDisplayName();
        if (name == null) {
            name = fallback;
        }
        if (decorated && name != null) {
            Pair badges = getBadges();
            name = formatItemName(name, getUri(), getCount(), badges, false, badges == null);
        }
        return name;
    }

    /**
     * Null for a folder with no uri (the list of storage roots), which shows it in root mode.
     */
    public String getDialogTitle(String fallback, boolean decorated) {
        if (getUri() == null) {
            return null;
        }
        return getDisplayName(fallback, decorated);
    }

    public String[] getItemNames() {
        load();
        String[] names = new String[Math.max(getCount(), 0) + 1];
        for (int row = 0; row < names.length; row++) {
            names[row] = getItemName(row);
        }
        return names;
    }

    /**
     * The name of a row as getItemNames gives it.
     */
    public String getItemName(int row) {
        if (row == 0) {
            return FOLDER_PREFIX + "..";
        }
        String name = getEntryName(toEntryIndex(row), true);
        return name == null ? "" : name;
    }

    public int toEntryIndex(int row) {
        return row - 1;
    }

    /**
     * Plain names of the entries at the given rows.
     */
    public List getEntryNames(List rows) {
        List names = new ArrayList();
        for (Object row : rows) {
            names.add(getEntryName(toEntryIndex((Integer) row), false));
        }
        return names;
    }

    /**
     * Uris of the entries whose rows are checked.
     */
    public List getSelectedEntries(boolean[] selection) {
        List uris = new ArrayList();
        for (int row = 1; row < selection.length; row++) {
            if (selection[row]) {
                Uri uri = getItemUri(toEntryIndex(row));
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        return uris;
    }

    protected String formatName(String name, int count, Uri uri) {
        return formatItemName(name, uri, count, null, true, true);
    }

    /**
     * Adds the folder mark, a positive count in brackets and the badges' labels. With no badges
     * given, lookupBadges asks the badge provider for the uri.
     */
    protected String formatItemName(String name, Uri uri, int count, Pair badges, boolean folder, boolean lookupBadges) {
        StringBuilder sb = new StringBuilder();
        if (folder) {
            sb.append(FOLDER_PREFIX);
        }
        sb.append(name);
        if (count > 0) {
            sb.append("  (").append(count).append(')');
        }
        if (badges == null && lookupBadges && uri != null) {
            IBadgeProvider provider = instanceBadgeProvider != null ? instanceBadgeProvider : FolderAdapterFactory.badgeProvider;
            if (provider != null) {
                badges = provider.provideBadges(context, uri);
            }
        }
        if (badges != null) {
            appendBadges(sb, badges.first);
            appendBadges(sb, badges.second);
        }
        return sb.toString();
    }

    private static void appendBadges(StringBuilder sb, Object badges) {
        if (badges instanceof List) {
            for (Object badge : (List) badges) {
                sb.append("  ").append(badge instanceof Map.Entry ? ((Map.Entry) badge).getKey() : badge);
            }
        }
    }
}
