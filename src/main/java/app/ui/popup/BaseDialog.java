/*
 * Abstract class with no members; it adds no behaviour to subclasses.
 */
package app.ui.popup;

public abstract class BaseDialog {
}
