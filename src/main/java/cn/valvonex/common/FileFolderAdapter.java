/*
 * Lists the entries of one local directory for the FolderAdapter base class. generateChildren
 * reads the non-hidden children, sorts them with Utils.sortFiles and stores them in files and
 * count; getEntryName, getItemUri and getChildAdapter then index into files. Navigation builds new
 * adapters through FolderAdapter.FolderAdapterFactory and passes excludePaths along, so
 * findParentDir stops at any listed directory. Entries that are not plain files get their names
 * through formatName, while plain files show their bare names.
 */
package cn.valvonex.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Objects;

import java.io.File;
import java.util.Arrays;

/**
 * Adapter for presenting directory entries,
 * backed by {@link java.io.File}.
 */
class FileFolderAdapter extends FolderAdapter {

    final File rootFile;
    String cachedPath;
    // directories above which the adapter does not navigate
    final String[] excludePaths;
    /**
     * Sorted non-hidden children; null until generateChildren runs, and empty when the directory
     * cannot be listed.
     */
    File[] files;

    public FileFolderAdapter(File rootFile, String cachedPath, int count, String[] excludePaths, Context context) {
        super(context, 1);
        this.rootFile = rootFile;
        this.cachedPath = cachedPath;
        this.count = count;
        this.excludePaths = excludePaths;
    }

    private String getItemDisplayName(File file) {
        String name = file.getName();

        if (!file.isFile()) {
            return formatName(name, 0, Uri.fromFile(file));
        }
        else {
            return name;
        }
    }

    /**
     * Find parent dir by File.getParentFile(),
     * stopping at a directory listed in excludePaths.
     */
    private File findParentDir(File file) {
        if (file == null || !file.exists()) return null;

        if (file.isDirectory() && excludePaths != null) {
            // match the trailing-slash form used by excludePaths
            String dirPath = file.getPath();
            // Only excludePaths[0] decides whether a slash is added. Example: with excludePaths
            // {"/storage/emulated/0/"}, "/storage/emulated/0" becomes "/storage/emulated/0/",
            // matches, and null is returned.
            if (!dirPath.endsWith("/") && excludePaths.length > 0 && excludePaths[0].endsWith("/")) {
                dirPath = dirPath + "/";
            }
            if (Arrays.asList(excludePaths).contains(dirPath)) {
                return null;
            }
        }

        // Returns null at the file-system root, as File.getParentFile does.
        return file.getParentFile();
    }


    @Override
    protected boolean generateChildren() {
        // File.listFiles returns null for a non-directory or an I/O error, which gives an empty
        // result here.
        File[] children = rootFile.listFiles();
        if (children == null) {
            count = 0;
            files = new File[0];
            return false;
        }

        long spent, start;
        start = System.currentTimeMillis();

        Log.i("FolderAdapter", "generateChildrenList: " + rootFile.getAbsolutePath() + " start at " + start);
        // The directory is read a second time with a hidden-name filter, so it can change between
        // the two reads, and requireNonNull throws NullPointerException if this second read fails.
        File[] effectiveChildren =
            rootFile.listFiles(f -> !Utils.isHiddenFileName(f.getName()));
        Objects.requireNonNull(effectiveChildren);

        count = effectiveChildren.length;
        spent = System.currentTimeMillis() - start;
        Log.i("FolderAdapter", "generateChildrenList: " + rootFile.getAbsolutePath() + " to phase 1 spent " + spent);

        Utils.sortFiles(effectiveChildren);

        spent = System.currentTimeMillis() - start;
        Log.i("FolderAdapter", "generateChildrenList: " + rootFile.getAbsolutePath() + " to phase 2 spent " + spent);

        files = effectiveChildren;
        // Always returns false, unlike DocumentFolderAdapter, which reports a slow listing.
        return false;
    }

    @Override
    protected Object getRootUri() {
        return rootFile;
    }

    @Override
    public Uri getUri() {
        return (rootFile != null) ? Uri.fromFile(rootFile) : null;
    }

    @Override
    protected String getName() {
        if (cachedPath == null && rootFile != null) {
            cachedPath = rootFile.getAbsolutePath();
        }
        return cachedPath;
    }

    @Override
    protected int getCount() {
        // A negative count means unset; it is then filled from files once the listing exists.
        return (count >= 0) ? count : ((files == null) ? 0 : (count = files.length));
    }

    @Override
    protected String getEntryName(int index, boolean followLinks) {
        return (files != null && index >= 0 && index < files.length) ?
            getItemDisplayName(files[index]) :
            null;
    }

    @Override
    protected Uri getItemUri(int index) {
        return (files != null && index >= 0 && index < files.length) ?
            Uri.fromFile(files[index]) :
            null;
    }

    @Override
    protected FolderAdapter getParentAdapter() {
        FolderAdapter parentAdapter = null;
        if (rootFile != null) {
            File parentDir = findParentDir(rootFile);
            // A null parentDir is passed to the factory too; cachedPath is null, so the new
            // adapter derives its name from its own file.
            parentAdapter = FolderAdapter.FolderAdapterFactory.createFileAdapter(
                /*rootFile=*/parentDir,
                null,
                excludePaths,
                context);
        }
        return parentAdapter;
    }

    @Override
    protected void clearEntries() {
        Utils.sortFiles(files);
    }

    @Override
    protected FolderAdapter getChildAdapter(int index) {
        // The index must lie within files; it is not range-checked here.
        return (files != null) ? FolderAdapter.FolderAdapterFactory.createFileAdapter(
            /*rootFile=*/files[index],
            null,
            excludePaths,
            context) :
            null;
    }
}
