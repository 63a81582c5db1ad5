/*
 * Kotlin-typed callable that maps one P1 argument to R.
 */
package functional;

import kotlin.Function;

public interface Function1<P1,R> extends Function {
    R invoke(P1 p1);
}
