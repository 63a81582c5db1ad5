/*
 * Marker type with no members beyond what Kotlin's Function provides.
 */
package functional;

import kotlin.Function;

public interface Function16 extends Function {}
