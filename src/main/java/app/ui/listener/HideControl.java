/*
 * A single hide() call that returns a boolean; HideAwareListener extends it.
 */
package app.ui.listener;

public interface HideControl {
    boolean hide();
}
