/*
 * Maps document ids to paths relative to one base folder, with the folder itself as ".". Every
 * query, open, create and delete turns the incoming id back into a File through getFile, which
 * rejects ids that resolve outside the folder or name nothing. Results go back as MatrixCursor
 * rows that includeFile fills. A subclass sets tag, iconRes and title, and must get true from
 * initDirectory before the first call, since every method reads baseDir.
 */
package cn.valvonex.player2.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shows one folder of the app's files in the system file picker, as a root with the subclass's
 * icon and title, so the user can add, open and remove its files there.
 */
public abstract class FileProvider extends DocumentsProvider {
    /**
     * Column sets used when the caller passes a null projection.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_ICON,
            Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /**
     * Serves both as the log tag and as the single root's id.
     */
    protected String tag;
    protected int iconRes;
    protected String title;
    private File baseDir;

    /**
     * Uses (and makes) the folder dir under the app's files; false when it can't be made.
     */
    protected boolean initDirectory(String dir) {
        baseDir = new File(getContext().getFilesDir(), dir);
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
            Log.w(tag, "cannot create " + baseDir);
            return false;
        }
        return true;
    }

    /**
     * Assumes the file lies under baseDir and cuts that prefix off: with baseDir .../files/subs,
     * the file .../files/subs/a/b.srt gives "a/b.srt".
     */
    private String getDocumentId(File file) {
        String path = file.getAbsolutePath().substring(baseDir.getAbsolutePath().length());
        // The folder itself is ".": an empty id drops out of the document uris.
        return path.isEmpty() ? "." : path.startsWith("/") ? path.substring(1) : path;
    }

    private File getFile(String documentId) throws FileNotFoundException {
        File file = ".".equals(documentId) ? baseDir : new File(baseDir, documentId);
        try {
            // Canonical paths resolve ".." and links, so an id such as "../x" that points above
            // the folder is refused.
            if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath())) {
                throw new FileNotFoundException(documentId);
            }
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(documentId);
        }
        // A missing file throws here, so a query for it fails instead of returning a row.
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    /**
     * Every entry may be deleted; folders also accept new children, and files may be written. A
     * file's type comes from its extension, or application/octet-stream when none is known.
     */
    private void includeFile(MatrixCursor result, File file) {
        int flags = Document.FLAG_SUPPORTS_DELETE;
        String mimeType;
        if (file.isDirectory()) {
            mimeType = Document.MIME_TYPE_DIR;
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        } else {
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            flags |= Document.FLAG_SUPPORTS_WRITE;
        }
        // The identity test matches only the baseDir object that getFile returns for ".", so only
        // the root folder shows the title in place of its own name.
        result.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, getDocumentId(file))
                .add(Document.COLUMN_MIME_TYPE, mimeType)
                .add(Document.COLUMN_DISPLAY_NAME, file == baseDir ? title : file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // One root, opening on the base folder, that accepts new documents, stays on the device
        // and reports the folder's free space.
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        result.newRow()
                .add(Root.COLUMN_ROOT_ID, tag)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY)
                .add(Root.COLUMN_ICON, iconRes)
                .add(Root.COLUMN_TITLE, title)
                .add(Root.COLUMN_DOCUMENT_ID, getDocumentId(baseDir))
                .add(Root.COLUMN_AVAILABLE_BYTES, baseDir.getFreeSpace());
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        includeFile(result, getFile(documentId));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        // listFiles gives null when the id names a plain file or the listing fails, and that
        // yields an empty cursor.
        File[] files = getFile(parentDocumentId).listFiles();
        if (files != null) {
            for (File file : files) {
                includeFile(result, file);
            }
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // parseMode turns the picker's mode string, such as "r" or "rw", into open flags.
        return ParcelFileDescriptor.open(getFile(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(getFile(parentDocumentId), displayName);
        try {
            // The separator is appended so the new entry must lie strictly inside the folder: a
            // displayName of ".." or "../x" fails here.
            if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(displayName);
            }
            // mkdir and createNewFile return false when the name is already taken, and that is
            // reported as not found.
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!created) {
                throw new FileNotFoundException(displayName);
            }
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(displayName);
        }
        return getDocumentId(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = getFile(documentId);
        // The base folder itself is never deleted, and delete also fails on a folder that still
        // has entries.
        if (file == baseDir || !file.delete()) {
            throw new FileNotFoundException(documentId);
        }
    }
}
