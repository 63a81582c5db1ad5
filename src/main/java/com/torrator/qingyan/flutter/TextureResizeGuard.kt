package com.torrator.qingyan.flutter

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.android.FlutterTextureView
import app.logging.Logger

/**
 * Sits between the platform FlutterTextureView and Flutter's
 * SurfaceTextureListener. It coalesces bursts of size changes into a single
 * deferred dispatch, and drops notifications whose size matches the last one
 * actually delivered.
 */
class TextureResizeGuard(
    private val textureView: FlutterTextureView,
    private val delegate: TextureView.SurfaceTextureListener,
) : TextureView.SurfaceTextureListener {

    /**
     * Posting on the main looper means the deferred flush always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A value of -1 means no size is pending. The coalesce counter relies on this check.
     */
    private var pendingWidth = -1
    private var pendingHeight = -1
    private var coalesced = 0
    private var deliveredWidth = -1
    private var deliveredHeight = -1
    // uptimeMillis() at the end of the last size change dispatch.
    private var lastSurfaceChangeMillis = 0L

    /**
     * This is one shared Runnable instance, so removeCallbacks can cancel the earlier post before
     * a new one is queued.
     */
    private val deferredResize = Runnable { flushPendingResize() }

    private fun cancelPending() {
        handler.removeCallbacks(deferredResize)
        pendingWidth = -1
        pendingHeight = -1
        coalesced = 0
    }

    /**
     * Deliver the coalesced size change to Flutter. Called from the delayed post.
     */
    fun flushPendingResize() {
        // Pending state is snapshotted and cleared before calling the delegate, so a size change
        // that arrives during the call starts a fresh burst.
        val width = pendingWidth
        val height = pendingHeight
        val stormSize = coalesced
        pendingWidth = -1
        pendingHeight = -1
        coalesced = 0
        // Nothing pending (for example after cancelPending) or a non-positive size means nothing
        // is delivered.
        if (width <= 0 || height <= 0) return

        // Without a surface texture the size is dropped, and pending state has already been reset.
        val st = textureView.surfaceTexture ?: return
        if (width == deliveredWidth && height == deliveredHeight) {
            Logger.debug(TAG,
                "size change ${width}x$height skipped: same as delivered (coalesced=$stormSize)")
            return
        }
        val startCall = SystemClock.uptimeMillis()
        try {
            delegate.onSurfaceTextureSizeChanged(st, width, height)
            // Only an exception means the size was not delivered.
            deliveredWidth = width
            deliveredHeight = height
        } catch (e: IllegalStateException) {
            Logger.warn(TAG,
                "size change ${width}x$height dropped: ${e.message}")
            // The delivered size stays unchanged, so the same size can be delivered by a later
            // flush.
            return
        } finally {
            // This runs even when the delegate throws, so failed attempts are also spaced by
            // MIN_DELIVERY_INTERVAL_MS.
            lastSurfaceChangeMillis = SystemClock.uptimeMillis()
        }
        val callMs = lastSurfaceChangeMillis - startCall
        if (callMs >= NATIVE_BLOCK_WARN_MS) {
            Logger.warn(TAG,
                "nativeSurfaceChanged ${width}x$height took ${callMs}ms, " +
                    "raster thread busy (coalesced=$stormSize, " +
                    "view=${textureView.width}x${textureView.height})")
        } else {
            Logger.debug(TAG,
                "nativeSurfaceChanged ${width}x$height took ${callMs}ms " +
                    "(coalesced=$stormSize)")
        }
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // Clearing pending state stops a size queued before this surface from being dispatched
        // after it.
        cancelPending()
        // Remember what we reported so a later flush does not re-deliver the same size.
        deliveredWidth = width
        deliveredHeight = height
        delegate.onSurfaceTextureAvailable(st, width, height)
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        cancelPending()
        // Resetting to -1 means the next size on a new surface is never skipped as a duplicate.
        deliveredWidth = -1
        deliveredHeight = -1
        return delegate.onSurfaceTextureDestroyed(st)
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        // Only sizes replaced before a flush are counted. Three changes within one window give
        // coalesced=2.
        if (pendingWidth >= 0) coalesced++
        pendingWidth = width
        pendingHeight = height
        handler.removeCallbacks(deferredResize)
        // Keep at least MIN_DELIVERY_INTERVAL_MS between two deliveries.
        val sinceLast = SystemClock.uptimeMillis() - lastSurfaceChangeMillis
        // Example: last delivery 10 ms ago gives a delay of 22 ms; 40 ms ago gives 0.
        val delay = if (sinceLast >= MIN_DELIVERY_INTERVAL_MS) {
            0L
        } else {
            MIN_DELIVERY_INTERVAL_MS - sinceLast
        }
        handler.postDelayed(deferredResize, delay)
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
        delegate.onSurfaceTextureUpdated(st)
    }

    companion object {
        private const val TAG = "FlutterTextureViewResizeGuard"
        private const val NATIVE_BLOCK_WARN_MS = 100L

        private const val MIN_DELIVERY_INTERVAL_MS = 32L

        /** Depth-first search for a FlutterTextureView under the given view. */
        fun findTextureView(view: View?): FlutterTextureView? {
            // The first match in child order wins.
            if (view is FlutterTextureView) return view
            if (view !is ViewGroup) return null
            for (i in 0 until view.childCount) {
                findTextureView(view.getChildAt(i))?.let { return it }
            }
            return null
        }

        /**
         * Install the guard around the FlutterTextureView's existing listener.
         * Safe to call repeatedly.
         */
        fun install(view: View?) {
            val textureView = findTextureView(view)
            if (textureView == null) {
                Logger.debug(TAG, "install skipped: no FlutterTextureView under ${view?.javaClass?.simpleName}")
                return
            }
            val current = textureView.surfaceTextureListener
            // A null listener leaves nothing to wrap. An existing guard is not wrapped a second
            // time.
            if (current == null || current is TextureResizeGuard) return
            textureView.surfaceTextureListener = TextureResizeGuard(textureView, current)
            Logger.debug(TAG, "installed on FlutterTextureView")
        }
    }
}
