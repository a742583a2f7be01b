/*
 * Declares an empty abstract type with no fields or methods.
 */
package app.prefs;

public abstract class PrefsBase {}
