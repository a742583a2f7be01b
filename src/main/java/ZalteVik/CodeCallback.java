/*
 * Receives either a failure or a resolved URL with its tag.
 */
package ZalteVik;

public interface CodeCallback {
    void onFailure(Exception e);

    void onSuccess(String realURL, Object tag);
}
