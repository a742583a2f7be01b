package app.json2;

/**
 * Common base of the payload variants (JsonPayload, TextPayload).
 */
public abstract class BasePayload {
}
