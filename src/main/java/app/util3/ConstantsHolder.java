/*
 * Declares an empty abstract class with no members.
 */
package app.util3;

public abstract class ConstantsHolder {
}
