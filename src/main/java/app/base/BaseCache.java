/*
 * Declares an empty abstract base class that holds no state and no behavior.
 */
package app.base;

public abstract class BaseCache {
}
