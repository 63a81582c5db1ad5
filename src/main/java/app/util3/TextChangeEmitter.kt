/*
 * Forwards each text change into a coroutine producer's channel as a String, with null text sent
 * as an empty string. The before and after callbacks do nothing.
 */
package app.util3

import android.text.Editable
import android.text.TextWatcher
import kotlinx.coroutines.channels.ProducerScope

class TextChangeEmitter(
    private val scope: ProducerScope<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // trySend does not suspend the UI thread; if the channel cannot take the value, that value
        // is dropped.
        scope.trySend(s?.toString() ?: "")
    }

    override fun afterTextChanged(s: Editable?) {}
}
