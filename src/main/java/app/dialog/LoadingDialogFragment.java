/*
 * Shows a blocking loading dialog: a transparent, undimmed, untitled window with a hint text,
 * which also ignores the back key. Callers set it up with the chained setMessage and setFullScreen
 * before showing it, because onCreateView reads those fields only when the view is built.
 * showAllowingStateLoss adds it to a FragmentManager and commits without the state-loss check of
 * the normal show path.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrator.qingyan.core.widget.R;

import java.lang.reflect.Field;

public class LoadingDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

    /**
     * Passed to setCanceledOnTouchOutside; no shown code changes it from false.
     */
    public boolean cancelableOnTouchOutside = false;
    // 是否沉浸式
    public boolean fullScreen = false;
    public String message = "正在加载";

    public LoadingDialogFragment() {
    }

    /**
     * 可设置loadingDialogFragment内的hint
     */
    public LoadingDialogFragment setMessage(String message) {
        // An empty message keeps the current text; a null argument throws NullPointerException
        // here.
        if (!message.isEmpty()) {
            this.message = message;
        }
        return this;
    }

    /**
     * 全屏
     */
    public LoadingDialogFragment setFullScreen(boolean isFullScreen) {
        this.fullScreen = isFullScreen;
        return this;
    }

    /**
     * 供外部调用Dismiss的手动赋值，以便于后续使用
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {

        // Sets the same private DialogFragment flags that show() sets before committing, so a
        // later dismiss acts as it would after show(). If a field cannot be found or set, the
        // exception is printed and the transaction is still committed.
        try {
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field shown = DialogFragment.class.getDeclaredField("mShownByMe");
            shown.setAccessible(true);
            shown.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // commitAllowingStateLoss does not throw when called after the host saved its state; in
        // that case the addition can be lost if state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //去除Dialog的默认背景或则自定义背景，避免看到系统默认的黑色背景
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (fullScreen) {//是否沉浸式
            // Hides the navigation bar for the dialog window only when fullScreen was set before
            // the view is created.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        //去掉Dialog的标题，需要在setContentView()之前
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置“点击外部”是否可以关闭diaoAlog
        getDialog().setCanceledOnTouchOutside(cancelableOnTouchOutside);
        //清除蒙层
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The layout is inflated into the dialog's container; the hint view receives message as it
        // stands at this point.
        View root = inflater.inflate(R.layout.global_dialog_loading, container);
        TextView loadingHintTv = root.findViewById(R.id.tv_ios_loading_dialog_hint);
        loadingHintTv.setText(message);
        //禁用返回键
        getDialog().setOnKeyListener(this);
        return root;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming the back key means the dialog never closes through it; every other key gets
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //监听返回键的处理事件
            return true;
        } else {
            return false;
        }
    }

}
