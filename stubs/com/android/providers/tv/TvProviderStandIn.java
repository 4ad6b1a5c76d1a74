// Stand-in for the system's TV provider (authority android.media.tv), which Robolectric lacks, as far as
// ChannelUtils uses it: rows of channel, preview_program and watch_next_program kept in memory, addressed as
// TvContract builds their uris (table, table/id, preview_program?channel=id), and each channel's logo
// (channel/id/logo) kept as a file. The start registers it on a TV (-Dstart.tv=true), the tests with onTv.
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TvProviderStandIn extends ContentProvider {
    final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    public List<ContentValues> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private List<ContentValues> matching(Uri uri) {
        List<String> path = uri.getPathSegments();
        String channel = uri.getQueryParameter("channel");
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : table(path.get(0))) {
            if ((path.size() < 2 || path.get(1).equals(row.getAsString("_id")))
                    && (channel == null || channel.equals(row.getAsString("channel_id")))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Selection, its arguments and the sort order are ignored, as in update and delete, and a null
     * projection fails, while the system provider filters, sorts and returns all columns for a
     * null projection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : matching(uri)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId);
        table(uri.getPathSegments().get(0)).add(row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = matching(uri);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = matching(uri);
        for (Iterator<ContentValues> it = table(uri.getPathSegments().get(0)).iterator(); it.hasNext(); ) {
            if (rows.contains(it.next())) {
                it.remove();
            }
        }
        return rows.size();
    }

    /** channel/id/logo: the channel's logo, a file in the cache folder. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File logo = new File(getContext().getCacheDir(), "channel-logo-" + uri.getPathSegments().get(1) + ".png");
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Gives null for every uri, unlike the system provider, which answers with a MIME type for its
     * tables and rows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
