/*
 * Payload variant that adds a public String text field to BasePayload.
 */
package app.json2;

public class TextPayload extends BasePayload {
    public String text;
}
