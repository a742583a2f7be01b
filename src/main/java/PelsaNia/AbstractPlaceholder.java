/*
 * Empty abstract class with no members or behaviour of its own.
 */
package PelsaNia;

public abstract class AbstractPlaceholder {
}
