package cn.valvonex.common;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {
    /**
     * The root of every mounted storage volume (internal first, then SD cards and USB drives), found
     * from the app's own external folders on them.
     */
    public static String[] getStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            String root = index > 0 ? path.substring(0, index) : path;
            if (!paths.contains(root)) paths.add(root);
        }
        return paths.toArray(new String[0]);
    }
}
