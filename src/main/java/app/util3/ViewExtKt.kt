/*
 * Extensions on Android views: clipping to rounded outlines, deferring work until layout,
 * enlarging touch targets, switching visibility, loading images with Glide, and turning text edits
 * and clicks into a Flow or a throttled Rx stream. The helpers are independent of each other.
 * Several install a single outline provider, touch delegate or click listener, so a later call
 * replaces whatever an earlier one set. Touch expansion posts to the parent, so the child's hit
 * rect is read after layout.
 */
@file:JvmName("ViewExtKt")

package app.util3

import android.content.res.Resources
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.util.TypedValue.applyDimension
import android.view.TouchDelegate
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import androidx.core.view.ViewCompat
import java.util.concurrent.TimeUnit

/**
 * The radius is taken as pixels, unlike setCornerRadii, which converts from dp. The outline reads
 * the view's width and height each time it is computed, so it follows size changes.
 */
fun View.roundCorners(radius: Float) {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, outline: Outline) {
            outline.setRoundRect(0, 0, v.width, v.height, radius)
        }
    }
    clipToOutline = true
}

/**
 * The action runs at once on the calling thread when the view is attached and laid out; otherwise
 * it runs once, on the next global layout pass.
 */
fun View.runWhenLaidOut(action: () -> Unit) {
    // 如果 View 已经 attached 并且已经加载过布局，直接执行
    if (isAttachedToWindow && ViewCompat.isLaidOut(this)) {
        action()
    } else {
        // 否则，在下次布局时执行
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 移除监听，防止多次回调
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    }
}


/**
 * 向父view申请扩大点击范围
 */
fun View.expandTouchArea(dp: Float) {
    // This does nothing if the parent is not a View. Posting to the parent delays the work until
    // after the current layout, so the hit rect has real bounds.
    val parentView = parent as? View
    parentView?.post {
        applyTouchExpansion(this, dp, parentView)
    }
}

/**
 * 向父view申请扩大点击范围
 */
fun View.expandTouchAreaSides(top: Float, bottom: Float, left: Float, right: Float) {
    // This works like expandTouchArea, but each side gets its own amount in dp.
    val parentView = parent as? View
    parentView?.post {
        applyTouchExpansionSides(this, top, bottom, left, right, parentView)
    }
}

/**
 * Grows the child's hit rect, in parent coordinates, by dp on every side: for example, dp 10 at
 * system density 3 turns (50,50,150,150) into (20,20,180,180). Each amount is truncated by toInt,
 * and density comes from the system resources, not the view's. The parent holds one touch
 * delegate, so expanding another child of the same parent replaces this one.
 */
private fun applyTouchExpansion(view: View, dp: Float, touchParent: View) {
    val rect = Rect()
    view.getHitRect(rect)
    rect.top -= applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        Resources.getSystem().displayMetrics
    ).toInt()
    rect.bottom += applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        Resources.getSystem().displayMetrics
    ).toInt()
    rect.left -= applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        Resources.getSystem().displayMetrics
    ).toInt()
    rect.right += applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        Resources.getSystem().displayMetrics
    ).toInt()
    touchParent.touchDelegate = TouchDelegate(rect, view)
}

/**
 * Each side is moved outward by its own converted amount; a zero leaves that edge in place.
 */
private fun applyTouchExpansionSides(
    view: View,
    top: Float,
    bottom: Float,
    left: Float,
    right: Float,
    touchParent: View
) {
    val rect = Rect()
    view.getHitRect(rect)
    rect.top -= applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        top,
        Resources.getSystem().displayMetrics
    ).toInt()
    rect.bottom += applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        bottom,
        Resources.getSystem().displayMetrics
    ).toInt()
    rect.left -= applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        left,
        Resources.getSystem().displayMetrics
    ).toInt()
    rect.right += applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        right,
        Resources.getSystem().displayMetrics
    ).toInt()
    touchParent.touchDelegate = TouchDelegate(rect, view)
}


/**
 * GONE also removes the view from layout, whereas invisible keeps its space.
 */
fun View.hide() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Loads the uri into a custom target rather than straight into the ImageView, so an animated WebP
 * can be configured and started by hand.
 */
fun ImageView.loadImage(uri: Uri) {
    Glide.with(this)
        .asDrawable()
        .load(uri)
        .into(object : CustomTarget<Drawable>() {
            override fun onLoadCleared(placeholder: Drawable?) {
                // Glide calls this when it releases the resource, so the view drops the drawable
                // instead of keeping it.
                setImageDrawable(null)
            }

            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                showDrawable(resource, transition)
            }

            private fun showDrawable(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                // 是webp动图  开启循环播放
                if (resource is WebpDrawable) {
                    show()
                    resource.setLoopCount(0)
                    resource.start()
                }
                setImageDrawable(resource)
            }
        })
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.setVisible(visible: Boolean) {
    // A value of false maps to GONE, not INVISIBLE.
    visibility = if (visible) View.VISIBLE else View.GONE
}

@OptIn(ExperimentalCoroutinesApi::class)
fun EditText.textChangesFlow(): Flow<String> = callbackFlow {
    val watcher = TextChangeEmitter(this)
    addTextChangedListener(watcher)
    awaitClose(TextWatcherRemover(this@textChangesFlow, watcher))
}


/**
 * Despite its name, second is in milliseconds, and the default 1000 is one second. throttleFirst
 * passes the first click and drops the rest of its window: clicks at 0, 300 and 1200 ms reach the
 * listener at 0 and 1200. This replaces any existing click listener, so after a second call only
 * the newest pipeline receives clicks.
 */
fun View.throttleClicks(second: Long = 1000L, listener: (view: View) -> Unit) {
    Observable.create(ObservableOnSubscribe<View> { emitter ->
        setOnClickListener { _ ->
            emitter.onNext(this@throttleClicks)
        }
    }).throttleFirst(second, TimeUnit.MILLISECONDS)
        .subscribe(object : Consumer<View> {
            override fun accept(t: View) {
                listener(t)
            }
        }, ThrottleErrorHandler)
}

/**
 * Rounds the corners of the view (radii in dp: top left, top right, bottom right, bottom left).
 * The outline is one rounded rectangle, so the top corners only or the bottom corners only can
 * be rounded; otherwise all four take the largest radius.
 */
fun View.setCornerRadii(topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float) {
    // Radii are in dp and are multiplied by the view's own density. Each side keeps the larger of
    // its two corners; for example, topLeft 8 and topRight 4 at density 2 give top 16.
    val density = resources.displayMetrics.density
    val top = maxOf(topLeft, topRight) * density
    val bottom = maxOf(bottomLeft, bottomRight) * density
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, outline: Outline) {
            when {
                // Top-only case: the rect extends top pixels below the view, so its rounded bottom
                // corners fall outside the clip. With height 100 and top 16, the rect reaches 116
                // with radius 16. When both radii are zero, this branch also runs, with radius 0.
                bottom == 0f -> outline.setRoundRect(0, 0, v.width, (v.height + top).toInt(), top)
                // Bottom-only case: the rect starts bottom pixels above the view, so only its
                // bottom corners show as rounded.
                top == 0f -> outline.setRoundRect(0, (-bottom).toInt(), v.width, v.height, bottom)
                else -> outline.setRoundRect(0, 0, v.width, v.height, maxOf(top, bottom))
            }
        }
    }
    clipToOutline = true
}
