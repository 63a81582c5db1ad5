package com.torrator.qingyan.core.widget.photoview.preview;

import java.util.ArrayList;
import java.util.List;

/**
 * The open / close of the viewer as its pages see it: pages register for the open and exit
 * phases (onStartPre, onStart, then onEnd / onExit) and a tap on a page asks for the exit.
 */
public class PreviewHelper implements PhotoView.OnScaleValueChangeListener {

    public interface OnOpenListener {
        void onStartPre();

        void onStart();

        void onEnd();
    }

    public interface OnExitListener {
        void onStartPre();

        void onStart();

        void onExit();
    }

    protected final List<OnOpenListener> openListeners = new ArrayList<>();
    protected final List<OnExitListener> exitListeners = new ArrayList<>();
    protected boolean opened;
    protected float scale = 1f;

    public void addOnOpenListener(OnOpenListener listener) {
        if (listener != null) openListeners.add(listener);
    }

    public void removeOnOpenListener(OnOpenListener listener) {
        openListeners.remove(listener);
    }

    public void addOnExitListener(OnExitListener listener) {
        if (listener != null) exitListeners.add(listener);
    }

    public void removeOnExitListener(OnExitListener listener) {
        exitListeners.remove(listener);
    }

    public boolean isOpened() {
        return opened;
    }

    /** Runs the open phases: every page listener, then marks the viewer open. */
    protected void open() {
        for (OnOpenListener l : new ArrayList<>(openListeners)) l.onStartPre();
        for (OnOpenListener l : new ArrayList<>(openListeners)) l.onStart();
        opened = true;
        for (OnOpenListener l : new ArrayList<>(openListeners)) l.onEnd();
    }

    /** Asks for the viewer to close; true when the close was started. */
    public boolean exit() {
        if (!opened) return false;
        opened = false;
        for (OnExitListener l : new ArrayList<>(exitListeners)) l.onStartPre();
        for (OnExitListener l : new ArrayList<>(exitListeners)) l.onStart();
        for (OnExitListener l : new ArrayList<>(exitListeners)) l.onExit();
        return true;
    }

    @Override
    public void onScaleValueChange(float scale) {
        this.scale = scale;
    }
}
