package com.velneria.accountbook.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a file's Uri into a file-system path.
 */
public final class UriPathResolver {
    private UriPathResolver() {
    }

    /**
     * A file Uri (or a bare path) gives its own path; a content Uri gives the file its provider
     * records, when it records one. Otherwise the Uri's path is returned, which names no readable
     * file.
     */
    public static String getPath(Context context, Uri uri) {
        // Only content Uris are queried; file Uris and bare paths fall through to getPath().
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String path = queryDataColumn(context, uri);
            if (path != null) {
                return path;
            }
        }
        // For a bare path with no scheme, getPath() returns the path itself.
        return uri.getPath();
    }

    // A provider without a data column rejects the projection.
    private static String queryDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // Only the first row counts; a null cursor, no rows or a null column value gives null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
