/*
 * Reads the MediaStore audio and video tables through the ContentResolver. count returns how many
 * rows a table holds. queryMedia turns rows into MediaItem objects that carry a content URI, a
 * display name and a file path. The two root URIs are built with the scheme "mediastore" and the
 * authority "audio" or "video".
 */
package cn.valvonex.common;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the audio and video files that the MediaStore knows.
 */
public class MediaStoreUtils {

    public static class MediaItem {
        public String name;
        public String path;
        public Uri uri;
    }

    public static Uri getAudioRootUri() {
        return new Uri.Builder().scheme("mediastore").authority("audio").build();
    }

    public static Uri getVideoRootUri() {
        return new Uri.Builder().scheme("mediastore").authority("video").build();
    }

    public static int countAudio(Context context) {
        return count(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    public static int countVideo(Context context) {
        return count(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    private static int count(Context context, Uri contentUri) {
        // Only the _ID column is asked for, which keeps the count cheap. A null cursor and a
        // SecurityException both give 0.
        try (Cursor c = context.getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            return c == null ? 0 : c.getCount();
        } catch (SecurityException e) {
            return 0;
        }
    }

    /**
     * The media of contentUri, sorted by name when asked and each path only once when distinct;
     * limit -1 takes all. Throws SecurityException when the permission (from API 33) is missing.
     */
    public static List<MediaItem> queryMedia(Context context, Uri rootUri, Uri contentUri, String permission, int limit,
                                             boolean sortByName, boolean distinct) {
        // From API 33 the media permission is checked up front, so the caller gets a
        // SecurityException rather than an empty result.
        if (permission != null && Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(permission);
        }
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        // COLLATE NOCASE puts "A.mp4" before "b.mp4". A null order keeps the provider's order.
        String order = sortByName ? MediaStore.MediaColumns.DISPLAY_NAME + " COLLATE NOCASE" : null;
        List<MediaItem> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try (Cursor c = context.getContentResolver().query(contentUri, projection, null, null, order)) {
            // limit is tested after moveToNext, and rows skipped by distinct never count toward
            // it, because only items.add grows the list.
            while (c != null && c.moveToNext() && (limit < 0 || items.size() < limit)) {
                MediaItem item = new MediaItem();
                // Column indices follow the projection: 0 is _ID, 1 is DISPLAY_NAME and 2 is DATA.
                item.uri = ContentUris.withAppendedId(contentUri, c.getLong(0));
                item.name = c.getString(1);
                item.path = c.getString(2);
                // DATA can be null. The content URI text then serves as the path, so distinct
                // still has a key to compare.
                if (item.path == null) item.path = item.uri.toString();
                if (distinct && !seen.add(item.path)) continue;
                items.add(item);
            }
        }
        return items;
    }
}
