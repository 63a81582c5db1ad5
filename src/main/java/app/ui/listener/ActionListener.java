/*
 * Callback with no arguments, fired when an action is triggered.
 */
package app.ui.listener;

public interface ActionListener {
    void onTriggered();
}
