package app.media;

/**
 * Supplier of a single String value, computed when get() is called.
 */
public interface StringSupplier {
    String get();
}
