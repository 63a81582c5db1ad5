/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package app.util3;

public abstract class ConstructorTag {
}
