package app.dialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.torrator.qingyan.core.widget.R;

import app.logging.Logger;

/**
 * Shares one LoadingDialogFragment across all callers. isLoading keeps a second show from being
 * issued while one is up.
 */
public class LoadingDialogManager {
    public boolean isLoading = false;
    public LoadingDialogFragment loadingFragment;

    public LoadingDialogManager() {
        try {
            // If creating the fragment throws, loadingFragment stays null and show/dismiss
            // silently do nothing.
            this.initFragment();
        } catch (Exception e) {
            Logger.e("GlobalDialog", " failed to new GlobalDialog, e:", e);
        }
    }

    public static LoadingDialogManager getInstance() {
        return LoadingDialogManager.InstanceHolder.getInstance();
    }

    public synchronized void dismiss() {
        // The fragment is dismissed unless its Activity is finishing or gone; isLoading is cleared
        // either way so later show calls work. Right after show the add may not have run yet: the
        // fragment then has its manager but no Activity, and the removal is queued after the add.
        // dismissAllowingStateLoss avoids the exception raised after the Activity state is saved.
        if(loadingFragment != null && isLoading) {
            Activity activity = loadingFragment.getActivity();
            if(loadingFragment.getFragmentManager() != null && (activity == null || !activity.isFinishing())) {
                loadingFragment.dismissAllowingStateLoss();
            }
            isLoading = false;
        }
    }

    public void initFragment() {
        if(loadingFragment == null) {
            loadingFragment = new LoadingDialogFragment();
        }
    }

    public synchronized void show(FragmentManager fragmentManager, String message) {
        if(fragmentManager != null && loadingFragment != null && !isLoading) {
            loadingFragment.setMessage(message);
            loadingFragment.showAllowingStateLoss(fragmentManager, "loadingDialog");
            isLoading = true;
        }
    }


    public synchronized void showCancelable(FragmentManager fragmentManager, String message, boolean isFullScreen) {
        if(fragmentManager != null && loadingFragment != null && !isLoading) {
            loadingFragment.setMessage(message);
            loadingFragment.setFullScreen(isFullScreen);
            loadingFragment.showAllowingStateLoss(fragmentManager, "loadingDialog");
            isLoading = true;
        }
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "");
    }

    public void show(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            show(activity.getFragmentManager(), "");
        }
    }

    public void showLoading(FragmentManager fragmentManager, String message) {
        show(fragmentManager, message);
    }

    public void dismissLoading() {
        dismiss();
    }

    /** While the loading dialog is up, a dialog under it adds no dim of its own. */
    public boolean isDimDisabled() {
        return isLoading;
    }

    /** Changes the hint of the dialog on screen (or of the next one shown). */
    public synchronized void updateMessage(String message) {
        if (loadingFragment == null) {
            return;
        }
        loadingFragment.setMessage(message);
        View root = loadingFragment.getView();
        if (root != null) {
            TextView hint = root.findViewById(R.id.tv_ios_loading_dialog_hint);
            if (hint != null) {
                hint.setText(loadingFragment.message);
            }
        }
    }

    public static abstract class InstanceHolder {
        /**
         * Created during holder class initialization on first access, which the JVM runs once.
         */
        public static LoadingDialogManager instance = new LoadingDialogManager();

        public static LoadingDialogManager getInstance() {
            return instance;
        }
    }
}
