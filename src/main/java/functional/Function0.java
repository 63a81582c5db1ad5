package functional;

import base.FunctionMarker;

/**
 * Function taking no arguments; invoke returns a value of type R.
 */
public interface Function0<R> extends FunctionMarker {
    R invoke();
}
