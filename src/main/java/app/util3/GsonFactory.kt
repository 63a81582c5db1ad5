/*
 * Builds a new default Gson on each call; GsonUtils uses it as its lazy initializer.
 */
package app.util3

import com.google.gson.Gson

object GsonFactory : () -> Gson {
    override fun invoke(): Gson {
        return Gson()
    }
}
