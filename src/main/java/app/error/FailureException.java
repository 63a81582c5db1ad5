/*
 * Checked exception with no fields or constructors of its own.
 */
package app.error;

public final class FailureException extends Exception {
}
