package app.dialog;

import android.app.FragmentManager;

import app.log.Logger;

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
        // When any condition fails, isLoading stays true, and later show calls are ignored until a
        // dismiss passes. dismissAllowingStateLoss avoids the exception raised after the Activity
        // state is saved.
        if(loadingFragment != null && loadingFragment.isAdded() && isLoading && loadingFragment.getActivity() != null && !loadingFragment.getActivity().isFinishing()) {
            loadingFragment.dismissAllowingStateLoss();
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
            loadingFragment.showDialog(fragmentManager, "loadingDialog");
            isLoading = true;
        }
    }


    public synchronized void showCancelable(FragmentManager fragmentManager, String message, boolean isFullScreen) {
        if(fragmentManager != null && loadingFragment != null && !isLoading) {
            loadingFragment.setMessage(message);
            loadingFragment.setFullScreen(isFullScreen);
            loadingFragment.showDialog(fragmentManager, "loadingDialog");
            isLoading = true;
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
