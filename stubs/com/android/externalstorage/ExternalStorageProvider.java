// Stand-in for the phone's external-storage documents provider (com.android.externalstorage.documents),
// which Robolectric lacks: a plain ContentProvider serving the folders under the storage root by
// document id "primary:<path below the root>", with what the module calls: a folder's child
// documents and opening a file.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary:";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The child documents of .../document/<id>/children. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every URI is read as a request for a folder's children, whatever its form, unlike the
        // real provider, which also answers root and single-document queries.
        File folder = file(uri);
        String root = Environment.getExternalStorageDirectory().getPath() + File.separator;
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] children = folder.listFiles();
        if (children == null) return cursor;
        for (File child : children) {
            String mimeType = child.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(child.getName()));
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, ROOT_ID + child.getPath().substring(root.length()))
                    .add(Document.COLUMN_MIME_TYPE, mimeType == null ? "application/octet-stream" : mimeType)
                    .add(Document.COLUMN_DISPLAY_NAME, child.getName())
                    .add(Document.COLUMN_LAST_MODIFIED, child.lastModified())
                    .add(Document.COLUMN_SIZE, child.length());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only, unlike the real provider.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static File file(Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT_ID.length()));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null here, where the real provider returns the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
