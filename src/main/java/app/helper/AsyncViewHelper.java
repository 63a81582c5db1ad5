/*
 * Checks whether a Context still leads to a live Activity, and delivers a ViewCallback for a view
 * through the view's own message queue. bindClickAsync casts the target on the io scheduler,
 * switches to the main thread, and hands the View to bindClick. bindClick either posts at once for
 * an attached view or waits for the first attach. In both cases a listener removes the pending
 * runnable when the view detaches.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import app.ui.listener.ViewCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class AsyncViewHelper {
    /**
     * Expects a non-null activity; isContextAlive checks for null before it calls this.
     */
    public static boolean isActivityAlive(Activity activity) {
        //Activity 正在结束或已被销毁时视为不可用
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }
        // Unwraps nested wrappers and stops at the first Activity or at a base that is not a
        // wrapper. An Application context, for example, ends on a non-Activity base and gives
        // false.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            //拿到最初始的context，便于判断activity的状态
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            //找不到，直接return false
            return false;
        }
        Activity activity = (Activity) context;
        return isActivityAlive(activity);
    }

    public static View asView(Object target) {
        return (View) target;
    }

    public static void notifyClick(ViewCallback clicker, View target) {
        clicker.onViewClicked(target);
    }

    public static void bindClick(ViewCallback clicker, View target) {
        // The same runnable instance is posted and later passed to removeCallbacks, so the detach
        // listeners cancel exactly this delivery.
        Runnable runnable = () -> notifyClick(clicker, target);
        //已附加到窗口：直接 post，分离时移除回调
        if (target.isAttachedToWindow()) {
            target.addOnAttachStateChangeListener(new RunnableDetachListener(runnable));
            target.post(runnable);
        } else {
            //未附加到窗口：等首次附加后再 post
            boolean[] attached = new boolean[1];
            target.addOnAttachStateChangeListener(new PostOnceAttachListener(attached, runnable));
        }
    }

    public static void bindClickAsync(Object clickTarget, ViewCallback handler) {
        Observable.just(clickTarget).subscribeOn(Schedulers.io()).map(AsyncViewHelper::asView).observeOn(AndroidSchedulers.mainThread()).subscribe(target -> bindClick(handler, target));
    }
}
