/*
 * Stand-in for the phone's shared storage behind the system pickers (authority
 * com.android.externalstorage.documents), which these machines lack. It answers DocumentsContract
 * URIs from the folder Environment.getExternalStorageDirectory(): the document id "primary:Juegos/x"
 * is the file Juegos/x there. It is a plain ContentProvider, since Robolectric calls the old
 * five-argument query that DocumentsProvider refuses. The app's manifest does not declare it: tests
 * and a user trying the program register it with Robolectric.setupContentProvider.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static File file(String doc) {
        return new File(Environment.getExternalStorageDirectory(), doc.substring(doc.indexOf(':') + 1));
    }

    private static String mime(File f) {
        return f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // A children URI lists the folder's files, any other URI describes the document itself; only
    // the columns asked for are filled.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String doc = DocumentsContract.getDocumentId(uri);
        boolean children = "children".equals(uri.getLastPathSegment());
        File[] files = children ? file(doc).listFiles() : new File[] {file(doc)};
        MatrixCursor c = new MatrixCursor(projection);
        if (files == null) return c;
        for (File f : files)
            c.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID,
                            children ? doc + (doc.endsWith(":") ? "" : "/") + f.getName() : doc)
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, mime(f));
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mime(file(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
