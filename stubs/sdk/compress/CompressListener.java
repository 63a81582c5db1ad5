// Stand-in for a Luban-like image compressor library (not served), under the short names the code imports.
package compress;

import java.io.File;

public interface CompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
