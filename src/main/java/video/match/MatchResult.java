/*
 * The outcome VideoMatcher records on each task: match, mismatch or undecided.
 */
package video.match;

public enum MatchResult {
    CORRECT,INCORRECT,UNKNOWN;
}
