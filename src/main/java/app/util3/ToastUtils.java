/*
 * Shows short toasts that inflate toast_layout, write the text into tv_toast_text and center it on
 * screen. The variants differ in where the context comes from (the caller or AppContext) and
 * whether null is checked. They also differ in how they reach a thread: directly, through
 * ThreadUtil.runAsync, or by posting to a main-looper Handler.
 */
package app.util3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torrator.qingyan.common.R;

public abstract class ToastUtils {
    /**
     * Identical to showToast(Context, String); a null context shows nothing. The calling thread
     * needs a Looper, as Toast requires.
     */
    public static void showCenterToast(Context context, String message) {
        if (context != null) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            View toastView = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
            ((TextView) toastView.findViewById(R.id.tv_toast_text)).setText(message);
            toast.setView(toastView);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Same body as showCenterToast; show(Context, String) and showToast(Context, int) both route
     * here.
     */
    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            View toastView = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
            ((TextView) toastView.findViewById(R.id.tv_toast_text)).setText(message);
            toast.setView(toastView);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The toast is built from the app context inside ThreadUtil.runAsync, so AppContext.init
     * must have run by then.
     */
    public static void showToastAsync(final String message) {
        ThreadUtil.runAsync(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastWithAppContext(message);
            }
        });
    }

    /**
     * There is no null check, so AppContext must be initialised and resId must be a valid string
     * resource, or getString throws.
     */
    public static void showToastRes(int resId) {
        Context context = AppContext.getInstance().getContext();
        String string = context.getString(resId);
        Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        View toastView = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        ((TextView) toastView.findViewById(R.id.tv_toast_text)).setText(string);
        toast.setView(toastView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Runs showToastRes inside ThreadUtil.runAsync, so the same AppContext and resource rules
     * apply there.
     */
    public static void showToastResAsync(final int resId) {
        ThreadUtil.runAsync(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastRes(resId);
            }
        });
    }

    /**
     * The string is resolved on the calling thread before posting, so a null context throws here
     * instead of being skipped; the posted showToast then shows the toast on the main thread.
     */
    public static void showToastResOnMain(Context context, int resId) {
        String string = context.getString(resId);
        new Handler(Looper.getMainLooper()).post(() -> showToast(context, string));
    }


    /**
     * Posts showCenterToast, whose null check runs on the main thread, so a null context simply
     * shows nothing.
     */
    public static void showToastOnMain(Context context, String message) {
        new Handler(Looper.getMainLooper()).post(() -> showCenterToast(context, message));
    }

    /**
     * Unlike showToast there is no null check, so the AppContext context must exist or makeText
     * fails.
     */
    public static void showToastWithAppContext(String message) {
        Context context = AppContext.getInstance().getContext();
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        View toastView = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        ((TextView) toastView.findViewById(R.id.tv_toast_text)).setText(message);
        toast.setView(toastView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** From any thread: the toast is shown with the app context on the main thread. */
    public static void show(String message) {
        showToastAsync(message);
    }

    public static void show(Context context, String message) {
        showToast(context, message);
    }

    /**
     * resId is resolved only after the null check, so a null context shows nothing.
     */
    public static void showToast(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId));
        }
    }
}
