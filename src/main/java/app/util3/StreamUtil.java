package app.util3;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helper for the download code: close() closes a stream that may be null and swallows the
 * IOException, for use in finally blocks.
 */
public abstract class StreamUtil {

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
