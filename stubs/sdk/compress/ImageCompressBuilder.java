// Stand-in for a Luban-like image compressor library (not served), under the short names the code imports.
package compress;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses one image off the main thread into the app's cache: the image is re-encoded as JPEG
 * at the given quality, unless the filter turns it down, in which case an unchanged copy is
 * returned. The listener is called on the main thread.
 */
public class ImageCompressBuilder {

    /** Whether the image at this path (or name) should be compressed. */
    public interface Filter {
        boolean apply(String path);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Uri uri;
    private int quality = 80;
    private Filter filter;
    private CompressListener listener;

    private ImageCompressBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageCompressBuilder with(Context context) {
        return new ImageCompressBuilder(context);
    }

    public ImageCompressBuilder load(Uri uri) {
        this.uri = uri;
        return this;
    }

    public ImageCompressBuilder quality(int quality) {
        this.quality = quality;
        return this;
    }

    public ImageCompressBuilder filter(Filter filter) {
        this.filter = filter;
        return this;
    }

    public ImageCompressBuilder listener(CompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        final Uri source = uri;
        final CompressListener l = listener;
        if (l != null) {
            mainHandler.post(l::onStart);
        }
        new Thread(() -> {
            try {
                File out = compress(source);
                if (l != null) {
                    mainHandler.post(() -> l.onSuccess(out));
                }
            } catch (Exception e) {
                if (l != null) {
                    mainHandler.post(() -> l.onError(e));
                }
            }
        }, "image-compress").start();
    }

    private File compress(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("no image given");
        }
        ContentResolver resolver = context.getContentResolver();
        File dir = new File(context.getCacheDir(), "image_compress");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String path = pathOf(source, resolver);
        if (filter != null && !filter.apply(path)) {
            String ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.')) : "";
            File copy = new File(dir, System.currentTimeMillis() + ext);
            try (InputStream in = open(resolver, source); OutputStream os = new FileOutputStream(copy)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            return copy;
        }
        Bitmap bitmap;
        try (InputStream in = open(resolver, source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + source);
        }
        File out = new File(dir, System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } finally {
            bitmap.recycle();
        }
        return out;
    }

    private static InputStream open(ContentResolver resolver, Uri source) throws IOException {
        InputStream in = resolver.openInputStream(source);
        if (in == null) {
            throw new IOException("cannot open " + source);
        }
        return in;
    }

    /** The file path, or for a content Uri its path with the extension of its type. */
    private static String pathOf(Uri source, ContentResolver resolver) {
        String path = String.valueOf(source.getPath());
        if (ContentResolver.SCHEME_FILE.equals(source.getScheme())) {
            return path;
        }
        String type = resolver.getType(source);
        String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        return ext == null || path.toLowerCase().endsWith("." + ext) ? path : path + "." + ext;
    }
}
