/*
 * Declares callbacks for a sniff result, an error message and completion.
 */
package app.download.item;

public interface SnifferCallback {

    void onResponse(SniffResponse response);

    void onError(String error);

    void onComplete();
}
