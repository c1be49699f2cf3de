package ru.galvolor.preview;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Hands downloaded update APKs to the package installer. Serves only files directly in the cache
 * folder "updates" where UpdateManager keeps them, read-only; the installer gets access through
 * the URI permission that UpdateManager's intent grants, the provider itself not being exported.
 */
public final class UpdateFileProvider extends ContentProvider {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /** The authority is the one the manifest declares: the package name plus ".updates". */
    static Uri uriFor(String packageName, File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(packageName + ".updates")
                .appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return APK_TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("read_only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Installers ask for the name and size before they read the stream. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read_only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read_only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read_only");
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1) throw new FileNotFoundException("not_found");
        try {
            File dir = new File(getContext().getCacheDir(), "updates").getCanonicalFile();
            // Canonical paths, so a name like ".." or a link cannot lead out of the folder.
            File file = new File(dir, segments.get(0)).getCanonicalFile();
            if (!dir.equals(file.getParentFile()) || !file.isFile()) throw new FileNotFoundException("not_found");
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException("not_found");
        }
    }
}
