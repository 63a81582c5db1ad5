/*
 * newInstance packs the URL and the full-height flag into the fragment's arguments, and
 * onCreateDialog reads them back to build a plain Dialog whose only content is a WebView loading
 * that URL. The window is pinned to the bottom of the screen and sized from the display height at
 * the moment the dialog is built. The dismiss listener is a plain field set after construction,
 * and onDismiss forwards to it after the framework's own dismiss handling.
 */
package com.torrator.qingyan.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * The bottom sheet the chat page opens for a document link ("showDocWithAnimalDialog"): the URL in
 * a web view sliding up from the bottom, full height when isFull is 1, else two thirds. The page
 * hears when it closes (DismissListener).
 */
public class AnimalDialogFragment extends DialogFragment {

    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener dismissListener;

    public static AnimalDialogFragment newInstance(String url, int isFull) {
        AnimalDialogFragment fragment = new AnimalDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("is_full", isFull);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getArguments() != null ? getArguments().getString("url") : null;
        if (url != null) {
            webView.loadUrl(url);
        }
        dialog.setContentView(webView);
        Window window = dialog.getWindow();
        if (window != null) {
            // Only an is_full of exactly 1 counts as full; any other value, or missing arguments,
            // gives two thirds of the height, e.g. a 2400 px tall display yields a 1600 px sheet.
            boolean full = getArguments() != null && getArguments().getInt("is_full") == 1;
            int height = getResources().getDisplayMetrics().heightPixels;
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, full ? height : height * 2 / 3);
        }
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
