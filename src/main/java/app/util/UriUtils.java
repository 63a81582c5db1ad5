/*
 * getFilePath returns file-scheme paths unchanged. For other Uris it asks queryName for the
 * provider's display name, streams the content into cacheDir/uri_files under that name and returns
 * the copy's absolute path. It returns null when the folder cannot be made, when the stream is
 * null, or on an IOException or SecurityException. getFileSize measures file Uris on disk and
 * reads the SIZE column otherwise. queryName is the one shared cursor lookup and turns any runtime
 * failure into null.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths and sizes of picked files. A content Uri without a file path of its own is copied into the
 * cache folder, so callers always get a readable file path (null when the Uri cannot be read).
 */
public final class UriUtils {
    private UriUtils() {
    }

    public static String getFilePath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The copy keeps the provider's display name as its file name; when the query fails or
        // finds no row, the name is file_ plus the current millis.
        String name = queryName(context.getContentResolver(), uri);
        if (TextUtils.isEmpty(name)) {
            name = "file_" + System.currentTimeMillis();
        }
        File dir = new File(context.getCacheDir(), "uri_files");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // A '/' in the display name would create a subfolder, so it becomes '_'; a second Uri with
        // the same name overwrites the earlier copy.
        File out = new File(dir, name.replace('/', '_'));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, and the > 0 test also stops the loop on a
            // zero-length read.
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
        return out.getAbsolutePath();
    }

    /** Size in bytes; 0 when unknown. */
    public static long getFileSize(ContentResolver resolver, Uri uri) {
        if (resolver == null || uri == null) {
            return 0L;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // A row whose SIZE is null means the provider does not know the size; it is reported
            // as 0, the same as a failed query.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            return 0L;
        }
        return 0L;
    }

    private static String queryName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
