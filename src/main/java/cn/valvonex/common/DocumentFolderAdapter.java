/*
 * Lists the children of one DocumentFile folder for the FolderAdapter base class, pairing each
 * child with its display name in entries. generateChildren fills entries and, once it predicts the
 * listing will take more than three seconds, switches name lookup to Utils.getDocumentPath and
 * reports that switch as its result. getCount, getEntryName, getItemUri and getChildAdapter read
 * entries by index, so they see nothing until generateChildren has run. getParentAdapter climbs
 * through findParentDocument, which for some tree documents rebuilds the URI with its last path
 * piece cut off, and every new adapter comes from FolderAdapter.FolderAdapterFactory with the same
 * rootUri.
 */
package cn.valvonex.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for presenting directory entries,
 * backed by {@link DocumentFile}.
 */
class DocumentFolderAdapter extends FolderAdapter {

    final DocumentFile documentFile;
    final Uri rootUri;
    String cachedName;

    /**
     * Each Pair holds a child DocumentFile in first and its display-name String in second; null
     * until generateChildren runs.
     */
    Pair[] entries;

    public DocumentFolderAdapter(DocumentFile documentFile, Uri rootUri, Context context) {
        super(context, 1);
        this.documentFile = documentFile;
        this.rootUri = rootUri;
    }

    /**
     * Find parent document by
     * (1) DocumentFile.getParentFile(),
     * (2) Uri parsing.
     */
    private DocumentFile findParentDocument(DocumentFile documentFile) {
        if (documentFile == null || !documentFile.c()) return null;

        // Only documents flagged by Utils.isUnsupportedExtension take the search below; all others
        // use getParentFile directly.
        if (Utils.isUnsupportedExtension(documentFile, false)) {
            if (documentFile.getUri().equals(rootUri)) {
                return null;
            }

            DocumentFile parent = documentFile.getParentFile();
            if (parent != null) {
                return parent;
            }

            Uri uri = documentFile.getUri();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Utils.isTreeDocumentUri(context, uri)) {
                // Splitting on "/" leaves an empty paths[0] for the leading slash, which puts the
                // tree id at index 2 and the document id at index 4.
                String[] paths = (uri.getEncodedPath() != null) ?
                    uri.getEncodedPath().split("/") : new String[0];
                // encoded path "/tree/<treeId>/document/<docId>": paths[2] is the tree id, paths[4] the document id
                if (paths.length < 5 || (paths.length == 5 && paths[2].length() >= paths[4].length())) {
                    // A document id no longer than the tree id is treated as the tree root, so
                    // there is no parent to return.
                    return null; /* cannot go upper directory */
                }

                // Only the exact five-piece form is rewritten; longer paths fall through to the
                // rootUri check below.
                if (paths.length == 5) {
                    boolean suffixUpper = paths[4].endsWith("%2F");
                    boolean suffixSlash = suffixUpper || paths[4].endsWith("%2f");
                    // The search starts three characters early when the id ends in an encoded
                    // slash, so that trailing slash is skipped. Example: "primary%3AMusic%2FAlbum"
                    // cuts to "primary%3AMusic"; "primary%3AMusic%2FAlbum%2F" cuts to
                    // "primary%3AMusic" and then gets "%2F" back.
                    int lastSlashIndex = paths[4].lastIndexOf("%2F", paths[4].length() -1 - (suffixSlash? 3 : 0));
                    if (lastSlashIndex < 0) lastSlashIndex=paths[4].lastIndexOf("%2f", paths[4].length() -1 - (suffixSlash? 3 : 0));
                    if (lastSlashIndex >= 0) {

                        paths[4]=paths[4].substring(0, lastSlashIndex);
                        if (suffixSlash) paths[4]=paths[4] + (suffixUpper ? "%2F" : "%2f");
                        // If the cut leaves an id shorter than the tree id, the tree id is used,
                        // so the rebuilt URI points at the tree root.
                        if (paths[4].length() < paths[2].length()) paths[4]=paths[2];

                        uri=uri.buildUpon().encodedPath(String.join("/", paths)).build();
                        // A rebuilt URI that fails c() shows a toast, and any exception is
                        // swallowed; both cases fall through to the rootUri check.
                        try {
                            DocumentFile parentDocFile = DocumentFile.f(context, uri);
                            if (parentDocFile != null && parentDocFile.c()) {
                                return parentDocFile;
                            }
                            else {
                                Utils.showToastRes(context, R.string.H, true);
                                /* parent uri does not exist */
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
            }

            // Fallback: a document whose URI string starts with the root's URI string gets the
            // root document as its parent.
            if (rootUri != null && documentFile.getUri().toString().startsWith(rootUri.toString())) {
                return DocumentFile.f(context, rootUri);
            }

            return null;
        }

        return documentFile.getParentFile();
    }


    @Override
    protected boolean generateChildren() {
        List<Pair> children = new ArrayList<>();
        DocumentFile[] before = documentFile.listFiles();
        String name;
        boolean foundDupe = false;

        long spent, start;
        start = System.currentTimeMillis();

        for (DocumentFile file : before) {
            // Once the switch is on, names come from Utils.getDocumentPath and the same flag goes
            // to isUnsupportedExtension.
            name = foundDupe ? Utils.getDocumentPath(file) : file.g();

            boolean isUnsupported = Utils.isUnsupportedExtension(file, foundDupe);
            // Null names are always skipped; hidden names are skipped unless the file is flagged
            // unsupported.
            if (name != null && (isUnsupported || !Utils.isHiddenFileName(name))) {
                if (isUnsupported) {
                    name=formatName(name, -1, file.getUri());
                }

                long now = System.currentTimeMillis();
                spent = now-start;
                children.add(new Pair(file, name));

                if (!foundDupe) {
                    long remain = before.length - children.size();
                    // Projects the remaining time linearly from entries added so far. Example:
                    // 1000 children, 10 added after 40 ms, predict = 40 * 990 / 10 = 3960 ms, over
                    // 3000, so the switch turns on and stays on.
                    long predict = spent * remain / children.size();
                    foundDupe = predict > 3000 /* millis */;
                }
            }
        }

        entries = children.toArray(new Pair[0]);
        return foundDupe;
    }

    @Override
    protected Object getRootUri() {
        return documentFile;
    }

    @Override
    public Uri getUri() {
        return (documentFile != null) ? documentFile.getUri() : null;
    }

    @Override
    protected String getTitle() {
        Uri uri = getUri();
        if (Utils.isTreeUri(uri)) {
            List<String> paths = uri.getPathSegments();
            // Segments of a tree document URI run tree, treeId, document, docId; a docId no longer
            // than the treeId marks the tree root, which takes its title from R.string.v.
            if (paths.get(1).length() >= paths.get(3).length()/* treeId >= docId */) {
                return context.getString(R.string.v);
            }
        }

        return super.getTitle();
    }

    @Override
    protected String getName() {
        // The name from g() is kept after the first non-null result; a null result is fetched
        // again on the next call.
        return cachedName=((cachedName == null) && (documentFile != null))?
            documentFile.g() : cachedName;
    }

    @Override
    protected int getCount() {
        // A negative count means unset; it is then taken from entries once they exist and stored.
        return (count >= 0) ? count : ((entries == null) ? 0 : (count = entries.length));
    }

    @Override
    protected String getEntryName(int index, boolean followLinks) {
        if (entries == null) return null;
        // An out-of-range index yields an empty string, while a missing list yields null.
        if (index < 0 || index >= entries.length) return "";
        return (String) entries[index].second;
    }

    @Override
    protected Uri getItemUri(int index) {
        if (entries == null) return null;
        if (index < 0 || index >= entries.length) return null;
        DocumentFile file = (DocumentFile) entries[index].first;

        return file.getUri();
    }

    @Override
    protected FolderAdapter getParentAdapter() {
        if (documentFile != null) {
            DocumentFile parentDocFile = findParentDocument(documentFile);
            FolderAdapter parentAdapter = null;
            try {
                // A null parent is passed to the factory too; on either exception the message is
                // parsed as a URI, its authority is shown in a toast, and null is returned.
                parentAdapter = FolderAdapter.FolderAdapterFactory.createDocumentAdapter(
                    parentDocFile,
                    rootUri,
                    context);
            } catch (FolderAdapter.IllegalDocumentProviderException e) {
                Uri uri = Uri.parse(e.getMessage());
                Utils.showToast(context, context.getString(R.string.common_t, uri.getAuthority()));
            } catch (FolderAdapter.IllegalDocumentNotExistException e) {
                Uri uri = Uri.parse(e.getMessage());
                Utils.showToast(context, context.getString(R.string.s, uri.getAuthority()));
            }
            return parentAdapter;
        }

        return null;
    }

    @Override
    protected void clearEntries() {
        // Re-sorts entries by name through Utils.sortPairsByName rather than emptying them.
        Utils.sortPairsByName(entries);
    }

    @Override
    protected FolderAdapter getChildAdapter(int index) {
        // The index must lie within entries; it is not range-checked here.
        return (entries != null) ? FolderAdapter.FolderAdapterFactory.createDocumentAdapter(
            /*documentFile=*/(DocumentFile) entries[index].first,
            rootUri,
            context) :
            null;
    }
}
