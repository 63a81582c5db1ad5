package com.torrator.qingyan.core.widget.photoview.preview;

import android.os.Handler;
import android.os.Looper;

/**
 * Opens and closes PreviewDialogFragment at its current page: the fragment's own open / exit
 * listeners (state.openListener / exitListener) run around the pages' phases. The open starts
 * once the fragment has set its listeners (posted to the main thread).
 */
public class PreviewController extends PreviewHelper {

    /** The fragment's side of the open: onStart, onAnimate, onEnd. */
    public interface OnPreviewShowListener extends PreviewHelper.OnOpenListener {
        void onAnimate();

        @Override
        default void onStartPre() {
        }
    }

    /** The fragment's side of the close: onStart, onAnimate, onExit. */
    public interface OnPreviewHideListener extends PreviewHelper.OnExitListener {
        void onAnimate();

        @Override
        default void onStartPre() {
        }
    }

    private final PreviewDialogFragment fragment;
    private int position;

    public PreviewController(PreviewDialogFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
        new Handler(Looper.getMainLooper()).post(this::runOpen);
    }

    public void onPageSelected(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    private void runOpen() {
        if (opened || fragment.controller != this) return;
        PreviewHelper.OnOpenListener own = fragment.state.openListener;
        if (own != null) {
            own.onStart();
            if (own instanceof OnPreviewShowListener) ((OnPreviewShowListener) own).onAnimate();
        }
        open();
        if (own != null) own.onEnd();
    }

    /** Closes with the exit phases; false when the viewer is not open (the caller dismisses it). */
    public boolean startExitAnimation() {
        if (!opened) return false;
        PreviewHelper.OnExitListener own = fragment.state.exitListener;
        if (own != null) {
            own.onStart();
            if (own instanceof OnPreviewHideListener) ((OnPreviewHideListener) own).onAnimate();
        }
        super.exit();
        if (own != null) own.onExit();
        return true;
    }

    @Override
    public boolean exit() {
        return startExitAnimation();
    }
}
