/*
 * Declares an empty abstract type with no fields or methods.
 */
package app.download.item;

public abstract class SnifferBase {
}
