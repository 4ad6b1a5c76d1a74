// Stand-in for androidx.documentfile.provider.DocumentFile (Google's repository is not reachable):
// a document inside a tree that the user granted (ACTION_OPEN_DOCUMENT_TREE), read and written
// through DocumentsContract and the ContentResolver. The one-letter names are the ones the
// callers use.
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DocumentFile {
    private final DocumentFile parent;
    private final Context context;
    private final Uri uri;

    DocumentFile(DocumentFile parent, Context context, Uri uri) {
        this.parent = parent;
        this.context = context;
        this.uri = uri;
    }

    /** f: fromTreeUri; the document that the tree (or a document Uri inside it) names. */
    public static DocumentFile f(Context context, Uri treeUri) {
        String documentId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        return new DocumentFile(null, context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public Uri getUri() {
        return uri;
    }

    public DocumentFile getParentFile() {
        return parent;
    }

    /** c: exists. */
    public boolean c() {
        try (Cursor c = query(uri, Document.COLUMN_DOCUMENT_ID)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** a: canWrite; needs the write grant and a document that takes writes, deletes or children. */
    public boolean a() {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String type = queryString(Document.COLUMN_MIME_TYPE);
        if (TextUtils.isEmpty(type)) return false;
        long flags = queryLong(Document.COLUMN_FLAGS);
        if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) return true;
        if (Document.MIME_TYPE_DIR.equals(type)) return (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        return (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    /** g: getName, the display name. */
    public String g() {
        return queryString(Document.COLUMN_DISPLAY_NAME);
    }

    /** m: length in bytes. */
    public long m() {
        return queryLong(Document.COLUMN_SIZE);
    }

    /** d: findFile; the first child with that display name, or null. */
    public DocumentFile d(String displayName) {
        for (DocumentFile file : listFiles()) {
            if (displayName.equals(file.g())) return file;
        }
        return null;
    }

    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            Uri result = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return result != null ? new DocumentFile(this, context, result) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public DocumentFile[] listFiles() {
        List<DocumentFile> files = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        try (Cursor c = query(children, Document.COLUMN_DOCUMENT_ID)) {
            while (c != null && c.moveToNext()) {
                files.add(new DocumentFile(this, context,
                        DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
            }
        } catch (Exception e) {
            // an unreadable folder lists as empty
        }
        return files.toArray(new DocumentFile[0]);
    }

    private Cursor query(Uri target, String column) {
        ContentResolver resolver = context.getContentResolver();
        // the query-arguments form, which a DocumentsProvider answers directly
        return resolver.query(target, new String[]{column}, (Bundle) null, null);
    }

    private String queryString(String column) {
        try (Cursor c = query(uri, column)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private long queryLong(String column) {
        try (Cursor c = query(uri, column)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
