/*
 * Marker interface with no methods that only extends Kotlin's Function.
 */
package functional;

import kotlin.Function;

public interface Function14 extends Function {}
