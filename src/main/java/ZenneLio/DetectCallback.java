/*
 * Reports a detection's outcome: a typed result or a failure message.
 */
package ZenneLio;

public interface DetectCallback {
    void onDetected(DetectResult detectResult);

    void onFailure(String msg);
}
