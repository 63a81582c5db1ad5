/*
 * Receives integer value changes and inherits the hide() call from HideControl.
 */
package app.ui.listener;

public interface HideAwareListener extends HideControl {
    void onValueChanged(int value);
}
