/*
 * Declares an empty abstract type with no fields, methods or behavior.
 */
package app.folder;

public abstract class TvTabFragment {}
