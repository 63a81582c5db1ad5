/*
 * Watches the MediaStore images table and, on request, finds the newest screenshot-like image.
 * registerObserver() installs a ContentObserver on the main looper. Each change is checked on the
 * single worker executor to be an image, then listener.onRefresh() is posted back to the main
 * thread. scanLatest() runs queryLatestScreenshot() on the same executor. That query takes the
 * newest image row, skips pending rows and rows more than 60 seconds old, and passes a new URI
 * with the caller's source tag to listener.onScreenshot. As source and the last-seen URIs are
 * written inside executor tasks, the single thread keeps scans in submission order.
 */
package app.agent;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.logging.Logger;
import app.util3.AppContext;

public class ScreenshotObserver {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    public volatile static ScreenshotObserver instance;

    /**
     * Seconds, because DATE_ADDED is stored in seconds since the epoch; that is why
     * queryLatestScreenshot divides the current millis by 1000.
     */
    public final long windowSeconds = 60;    // 60 秒
    public final Context context;
    public ContentResolver resolver;
    public ContentObserver observer;
    public ScreenshotListener listener;
    public final ExecutorService executor;
    /**
     * Only "from_screenshot" and "from_bubble" are recognized by isNewScreenshot; with any other
     * value a found image is never reported.
     */
    public String source = "";

    public final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * relative_path exists from Android Q; older releases filter on _data, the file path. Both
     * selections have four placeholders, matching the four patterns in selectionArgs.
     */
    public final String relativePathSelection =
            "relative_path LIKE ? OR relative_path LIKE ? OR relative_path LIKE ? OR relative_path LIKE ?";

    public final String dataPathSelection =
            "_data LIKE ? OR _data LIKE ? OR _data LIKE ? OR _data LIKE ?";

    public final String[] selectionArgs = {
            "%screenshot%",
            "%截屏%",
            "%Screenshots%",
            "%Screen_Shot%"
    };

    /**
     * One last-reported URI per source, so an image is reported at most once per source in a row
     * but can be reported once to each source.
     */
    public Uri lastScreenshotUri = null;
    public Uri lastBubbleUri = null;

    /**
     * 截图查询projection
     */
    public final String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.IS_PENDING,
            MediaStore.Images.Media.RELATIVE_PATH,
    };

    /**
     * The single-thread executor serializes all scans and all change checks.
     */
    public ScreenshotObserver() {
        context = AppContext.getInstance().getContext();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static ScreenshotObserver getInstance() {
        if (instance == null) {
            synchronized (ScreenshotObserver.class) {
                if (instance == null) {
                    instance = new ScreenshotObserver();
                }
            }
        }
        return instance;
    }

    /**
     * source is assigned inside the task, so it always matches the query run right after it, even
     * if scanLatest is called again before this task runs.
     */
    public void scanLatest(String touchSource) {
        executor.execute(() -> {
            this.source = touchSource;
            queryLatestScreenshot();
        });
    }

    public final void queryLatestScreenshot() {
        try {
            String selection = null;
            String[] args = null;

            // Only the "from_screenshot" source narrows by path; other sources query with a null
            // selection, so the newest image of any kind is taken.
            if (TextUtils.equals(source, "from_screenshot")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    selection = relativePathSelection;
                    args = selectionArgs;
                } else {
                    selection = dataPathSelection;
                    args = selectionArgs;
                }
            }

            Cursor cursor;
            // From Q the Bundle form adds a limit of 1; the older path sorts without a limit, and
            // in both cases only the first row is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = context.getContentResolver().query(
                        imagesUri, projection, queryArgs, null);
            } else {
                cursor = context.getContentResolver().query(
                        imagesUri, projection, selection, args,
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
            }

            // moveToFirst is false when the query found no rows.
            if (cursor != null && cursor.moveToFirst()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int isPending = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING));
                    // A nonzero IS_PENDING means the file is still being written; returning before
                    // isNewScreenshot leaves it unrecorded, so a later scan can still report it.
                    if (isPending != 0) {
                        cursor.close();
                        Logger.log("---  screenshot 等待处理完成 ");
                        return;
                    }
                }

                long addTime = cursor.getLong(
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));

                long now = System.currentTimeMillis() / 1000;
                long diff = now - addTime;

                // Example: now 1000 and added 950 gives 50, under 60, so it is reported; added 930
                // gives 70 and is only logged.
                if (diff < windowSeconds) {
                    long imageId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    Uri uri = ContentUris.withAppendedId(imagesUri, imageId);

                    if (isNewScreenshot(uri)) {
                        // Copied into a local, so a concurrent unregisterObserver that nulls the
                        // field cannot act between the check and the call.
                        ScreenshotListener current = listener;
                        if (current != null) {
                            current.onScreenshot(uri, source);
                        }
                    }
                } else {
                    Logger.log("---  screenshot 大于60秒了 ");
                }

                cursor.close();
            } else {
                Logger.log("---  screenshot cursor = null 或 " +
                        "moveToFirst= false");
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            Logger.log(
                    "---  screenshot failed: " + e.getMessage()
            );
        }
    }

    /**
     * Asks the content resolver for the MIME type; a null or empty type counts as not an image.
     */
    public final boolean isImage(Uri uri) {
        if (uri == null) return false;
        String type = context.getContentResolver().getType(uri);
        if (TextUtils.isEmpty(type)) return false;
        return type.startsWith("image/");
    }

    /**
     * False when either is null, so the first image for a source (no last URI yet) always counts
     * as new.
     */
    public final boolean isSameUri(Uri a, Uri b) {
        if (a == null || b == null) return false;
        return a.equals(b);
    }


    /**
     * Checks and records in one step: returns true only for a URI that differs from the last one
     * seen for this source, and stores it as the new last one.
     */
    public final boolean isNewScreenshot(Uri uri) {
        if (uri == null) return false;
        if (TextUtils.equals(source, "from_screenshot")) {
            if (isSameUri(uri, lastScreenshotUri)) return false;
            lastScreenshotUri = uri;
            return true;
        } else if (TextUtils.equals(source, "from_bubble")) {
            if (isSameUri(uri, lastBubbleUri)) return false;
            lastBubbleUri = uri;
            return true;
        }
        return false;
    }

    public void setListener(ScreenshotListener listener) {
        this.listener = listener;
    }

    /**
     * A new observer is made only while resolver is null, which is the case on first use and after
     * unregisterObserver. notifyForDescendants is true, so changes to single image URIs also reach
     * onChange.
     */
    public void registerObserver() {
        Logger.info("--- Screenshot", "registerContentObserver");
        if (resolver == null) {
            resolver = context.getContentResolver();
            // Changes arrive on the main thread; the image check, a provider call, moves to the
            // executor, and onRefresh is posted back to the main thread.
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                private void onAdded() {
                    if (listenerOf(ScreenshotObserver.this) != null) {
                        listenerOf(ScreenshotObserver.this).onRefresh();
                    }
                }

                private void handleUri(Uri uri) {
                    if (!checkImage(ScreenshotObserver.this, uri)) return;
                    new Handler(Looper.getMainLooper()).post(this::onAdded);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    executorOf(ScreenshotObserver.this).execute(() -> handleUri(uri));
                }
            };
        }
        resolver.registerContentObserver(imagesUri, true, observer);
    }

    /**
     * The listener is cleared even when no observer was registered; resolver is nulled so the next
     * registerObserver builds a new observer.
     */
    public void unregisterObserver() {
        if (resolver != null && observer != null) {
            resolver.unregisterContentObserver(observer);
            resolver = null;
        }
        listener = null;
        Logger.info("--- Screenshot", "unregisterContentObserver");
    }

    /**
     * Static accessors through which the anonymous observer reaches the executor, the image check
     * and the listener.
     */
    public static ExecutorService executorOf(ScreenshotObserver self) {
        return self.executor;
    }

    public static boolean checkImage(ScreenshotObserver self, Uri uri) {
        return self.isImage(uri);
    }

    public static ScreenshotListener listenerOf(ScreenshotObserver self) {
        return self.listener;
    }

    /**
     * When reached through scanLatest, onScreenshot runs on the worker thread, while onRefresh is
     * always posted to the main thread.
     */
    public interface ScreenshotListener {
        void onScreenshot(Uri uri, String scanFrom);
        void onRefresh();
    }
}
