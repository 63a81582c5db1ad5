/*
 * Logs any error reaching a throttled-click subscription, so RxJava does not treat it as
 * unhandled.
 */
package app.util3

import io.reactivex.rxjava3.functions.Consumer
import app.logging.Logger

object ThrottleErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Logger.error("throttleClick subscribe error", t)
    }
}
