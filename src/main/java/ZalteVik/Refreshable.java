/*
 * Declares a single refresh callback with no arguments or result.
 */
package ZalteVik;

public interface Refreshable {
    void refresh();
}
