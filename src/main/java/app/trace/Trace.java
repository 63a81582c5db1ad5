/*
 * Wraps androidx tracing with name truncation. Constructing a Trace opens a section and close ends
 * it, so try-with-resources pairs the two calls. Async sections pair begin and end through a
 * cookie.
 */
package app.trace;


public final class Trace implements AutoCloseable {
    public Trace(String name) {
        beginSection(name);
    }

    public static void endAsyncSection(String name, int cookie) {
        androidx.tracing.Trace.endAsyncSection(truncateName(name), cookie);
    }

    public static void beginAsyncSection(String name, int cookie) {
        androidx.tracing.Trace.beginAsyncSection(truncateName(name), cookie);
    }

    public static void beginSection(String name) {
        androidx.tracing.Trace.beginSection(truncateName(name));
    }

    public static Trace begin(String name) {
        return new Trace(name);
    }

    public static String truncateName(String name) {
        // Names longer than 127 characters keep 124 and gain "...": 130 characters become 127. A
        // null name throws.
        if (name.length() > 127) {
            return name.substring(0, 124) + "...";
        } else {
            return name;
        }
    }

    @Override
    public void close() {
        // Ends the most recently opened section on this thread, so nested sections must close in
        // reverse order.
        endSection();
    }

    public static void endSection() {
        androidx.tracing.Trace.endSection();
    }
}
