/*
 * Gives read-only access to files in the app's cache directory through content URIs built by
 * uriFor. Both openFile and query pass the URI to resolve, which takes the last path segment as a
 * bare file name and refuses any name holding a slash or "..". openFile opens the file read-only
 * whatever mode is asked for, and query reports the file's name and size as one row.
 */
package com.cynoria.mkxpz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from the app's cache directory by name.
 * Read-only: insert, update and delete do nothing.
 */
public class LogProvider extends ContentProvider {
    public static final String AUTHORITY = "com.ExampleDev.Changed.logs";

    // Builds the content URI for a file in the cache directory.
    public static Uri uriFor(String file) {
        return Uri.parse("content://" + AUTHORITY + "/" + file);
    }

    /**
     * For example, a last segment of crash.txt maps to crash.txt in the cache directory, while
     * ..log or a null segment yields null.
     */
    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..")) return null;
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        if (f == null || !f.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return "application/octet-stream"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = resolve(uri);
        // Existence is not checked here, so a missing file still gives a row, with size 0 from
        // File.length.
        if (f == null) return null;
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        // Requested columns other than display name and size stay null in the row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
