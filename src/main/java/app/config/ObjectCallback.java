package app.config;

/**
 * Receives a named config that is a JSON object (ConfigManager, SubscribeManager), or why it could
 * not be had. Called on the main thread.
 */
public interface ObjectCallback<T> {

    void onSuccess(T result);

    void onFailure(String error);
}
