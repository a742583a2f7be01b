/*
 * Payload variant that adds a public JSONObject field to BasePayload.
 */
package app.json2;

import org.json.JSONObject;

public class JsonPayload extends BasePayload {
    public JSONObject json;
}
