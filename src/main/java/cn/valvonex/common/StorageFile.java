/*
 * Wraps one of three storage targets: a DocumentFile, a plain File, or a content Uri with its
 * ContentResolver. Each constructor sets one target and nulls the others, and every method
 * branches on which target is present. Static factories locate or create an entry and return null
 * when an argument is missing or no entry results. Callers then write through openOutputStream2,
 * or list, size and resolve children, with listFiltered applying a FilenameFilter to list().
 */
package cn.valvonex.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StorageFile {
  final Uri uri;
  final DocumentFile documentFile;
  final File file;
  /**
   * Set only by the Uri constructor, so it is left non-final.
   */
  ContentResolver resolver;

  public StorageFile(DocumentFile file) {
    documentFile = file;
    this.file = null;
    this.uri = null;
  }

  public StorageFile(File file) {
    this.file = file;
    documentFile = null;
    uri = null;
  }

  public StorageFile(ContentResolver resolver, Uri uri) {
    this.resolver = resolver;
    this.uri = uri;
    documentFile = null;
    file = null;
  }

  /**
   * Looks up name under the document at uri and creates it when absent. The MIME type is guessed
   * from the name, with application/octet-stream as the fallback. Returns null when any argument
   * is null or no entry results.
   */
  public static StorageFile fromDocumentChild(Context context, Uri uri, String name) {
    StorageFile ret = null;
    if (context != null && uri != null && name != null) {
      DocumentFile documentFile = DocumentFile.f(context, uri);
      if (documentFile == null) return ret;
      DocumentFile df = documentFile.d(name);
      if (df == null) {
        String mimeType = Utils.getMimeType(name);
        if (mimeType == null) mimeType = "application/octet-stream";
        df = documentFile.createFile(mimeType, name);
      }
      if (df != null && df.a()) ret = new StorageFile(df);
    }

    return ret;
  }

  // Create a new entry in the public Downloads folder
  public static StorageFile createDownload(Context context, String name, String mimeType) {
    // The entry goes into a Downloads subfolder named by the download_folder string. A failed
    // insert is caught and logged, and null is returned instead.
    StorageFile ret = null;
    if (context != null && name != null) {
      ContentResolver resolver = context.getContentResolver();
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType :
          "application/octet-stream");
      cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
          Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.download_folder));
      Uri uri = null;
      try {
        uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (uri != null) ret = new StorageFile(resolver, uri);
    }

    return ret;
  }

  // Get the specified file
  public static StorageFile fromFileChild(File dirFile, String name) {
    StorageFile ret = null;
    if (dirFile != null && name != null) {
      // Creates missing directories first, and returns null if they still do not exist. The child
      // file itself is only wrapped, not created.
      if (!dirFile.exists()) dirFile.mkdirs();
      if (dirFile.exists()) {
        File file = new File(dirFile, name);
        ret = new StorageFile(file);
      }
    }

    return ret;
  }

  public Uri getChildUri(String name) {
    Uri ret = null;
    if (documentFile != null) {
      if (documentFile.c()) {
        DocumentFile df = documentFile.d(name);
        if (df != null) ret = df.getUri();
      }
    } else if (file != null) {
      // The child Uri is built without checking that the child exists, only that the directory
      // does.
      if (file.exists()) ret = Uri.fromFile(new File(file, name));
    }

    return ret;
  }

  /**
   * A document is opened in w mode, a File through FileOutputStream (which truncates it), and a
   * MediaStore entry in the resolver's default mode. Returns null when no target applies.
   */
  public OutputStream openOutputStream2(Context context) throws FileNotFoundException {
    OutputStream ret = null;
    if (documentFile != null) {
      ret = context.getContentResolver().openOutputStream(documentFile.getUri(), "w");
    } else if (file != null) {
      ret = new FileOutputStream(file);
    } else if (uri != null && resolver != null) {
      ret = resolver.openOutputStream(uri);
    }
    return ret;
  }

  /**
   * A Uri-backed entry and a missing file both report 0.
   */
  public long getSize() {
    long ret = 0;
    if (documentFile != null) {
      if (documentFile.c()) ret = documentFile.m();
    } else if (file != null && file.exists()) {
      ret = file.length();
    }

    return ret;
  }

  public String[] list() {
    // Starts empty, so a Uri-backed target lists nothing. For a path that is not a directory,
    // File.list() returns null.
    String[] ret = new String[0];
    if (documentFile != null) {
      if (documentFile.c()) {
        DocumentFile[] files = documentFile.listFiles();
        ret = new String[files.length];
        int i = 0;
        for (DocumentFile f : files) {
          ret[i++] = f.g();
        }
      }
    } else if (file != null && file.exists()) {
      ret = file.list();
    }

    return ret;
  }


  public String[] listFiltered(FilenameFilter filter) {
    String[] ret = list();
    // Passes a null listing through as null instead of an empty array.
    if (ret == null) return null;
    ArrayList sub = new ArrayList();
    for (String s : ret) {
      // A null filter keeps every name.
      if (filter == null || filter.accept(this, s)) {
        sub.add(s);
      }
    }

    ret = (String[]) sub.toArray(new String[0]);
    return ret;
  }

  /**
   * Receives the wrapper being listed and one child name; returning true keeps that name.
   */
  public interface FilenameFilter {
    boolean accept(StorageFile dir, String name);
  }
}
