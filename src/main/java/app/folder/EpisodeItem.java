/*
 * Declares an empty abstract base type that has no members or behavior.
 */
package app.folder;

public abstract class EpisodeItem {}
