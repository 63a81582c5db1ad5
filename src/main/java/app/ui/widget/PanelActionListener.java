/*
 * Callbacks for a panel's start, stop, submit, cancel and reset actions.
 */
package app.ui.widget;

public interface PanelActionListener {

    void onStart();
    void onStop();
    void onSubmit(String content, boolean auto);
    void onCancel();
    void onReset();
}
