package functional;

import base.FunctionMarker;

/**
 * One-argument function; invoke maps a P1 value to an R.
 */
public interface Function1<P1,R> extends FunctionMarker {
    R invoke(P1 p1);
}
