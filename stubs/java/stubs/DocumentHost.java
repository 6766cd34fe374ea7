// Stand-in for the system's document storage behind the "save as" picker (the DocumentsProvider a
// CreateDocument result points into): the picker creates the chosen file empty and answers with
// content://stubs.documents/document/<path>; writes to that Uri go to the file, a query gives its
// _display_name and _size, and DocumentsContract.deleteDocument removes it. The folder picker
// answers with a tree Uri of the chosen folder, where DocumentsContract.createDocument makes
// folders and files.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.robolectric.Robolectric;

public final class DocumentHost extends ContentProvider {
    public static final String AUTHORITY = "stubs.documents";

    /** Creates the chosen document (empty, as the picker does) and returns its Uri. */
    public static Uri create(Context context, File file) throws IOException {
        Robolectric.setupContentProvider(DocumentHost.class, AUTHORITY);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(file.getPath()).build();
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** The folder picker (OpenDocumentTree): answers with content://stubs.documents/tree/<dir>. */
    public static Uri tree(File dir) {
        Robolectric.setupContentProvider(DocumentHost.class, AUTHORITY);
        dir.mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getPath());
    }

    private static File fileOf(Uri uri) {
        return new File(uri.getPathSegments().get(1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = fileOf(uri);
        if (!file.exists()) return null;
        MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            // A new document (or folder) inside the parent document, as DocumentsContract.createDocument asks.
            File file = new File(fileOf(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class)), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            Bundle out = new Bundle();
            try {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE))) {
                    file.mkdirs();
                    out.putParcelable(DocumentsContract.EXTRA_URI, new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(file.getPath()).build());
                } else {
                    out.putParcelable(DocumentsContract.EXTRA_URI, create(getContext(), file));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out;
        }
        if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            if (uri == null || !fileOf(uri).delete()) throw new IllegalStateException("not deleted");
        }
        return new Bundle();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
