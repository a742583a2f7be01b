/*
 * Declares an empty abstract base type with no fields or methods.
 */
package app.dns;

public abstract class AbstractHolder {
}
