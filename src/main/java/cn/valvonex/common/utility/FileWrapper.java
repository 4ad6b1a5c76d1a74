/*
 * Wraps a java.io.File built from a parent directory and a child name, and forwards path,
 * existence, type, timestamp, length and stream queries to it. When the file field is null, each
 * query returns a fixed fallback instead: null for paths and streams, false for exists and
 * isDirectory, 0 for the modification time and -1 for length. exists also catches any exception
 * and reports false.
 */
package cn.valvonex.common.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileWrapper {

    File file;

    public FileWrapper(File parent, String child) {
        this.file = new File(parent, child);
    }

    public InputStream openInputStream() throws FileNotFoundException {
        return this.file != null ? new FileInputStream(this.file) : null;
    }

    public boolean exists() {
        try {
            return this.file != null ? this.file.exists() : false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getAbsolutePath() {
        return this.file != null ? this.file.getAbsolutePath() : null;
    }

    public String getCanonicalPath() throws IOException {
        return this.file != null ? this.file.getCanonicalPath() : null;
    }

    public boolean isDirectory() {
        return this.file != null ? this.file.isDirectory() : false;
    }

    public long getLastModified() {
        return this.file != null ? this.file.lastModified() : 0L;
    }

    public long getLength() {
        return this.file != null ? this.file.length() : -1L;
    }
}
