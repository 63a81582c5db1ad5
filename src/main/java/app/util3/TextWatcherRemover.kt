/*
 * When invoked, detaches its watcher from its EditText; textChangesFlow passes it to awaitClose.
 */
package app.util3

import android.widget.EditText

class TextWatcherRemover(
    private val editText: EditText,
    private val watcher: TextChangeEmitter
) : () -> Unit {
    fun removeWatcher() {
        editText.removeTextChangedListener(watcher)
    }

    override fun invoke() {
        removeWatcher()
    }
}
