/*
 * Throws IllegalStateException carrying the message's string form when the condition is false.
 */
package app.trace;

public abstract class Preconditions {
    public static void checkState(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }
}
