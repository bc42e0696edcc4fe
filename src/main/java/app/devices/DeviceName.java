/*
 * Reads a device's display name and language from JSON.
 */
package app.devices;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceName {
    public String name;
    public String language;

    public DeviceName(JSONObject json) throws JSONException {
        // The manufacturer and model keys are required, since get throws JSONException when either
        // is absent, but their values are discarded. The comment value is also discarded.
        json.get("manufacturer").toString();
        json.get("model").toString();
        if (json.has("comment"))
            json.get("comment").toString();
        // The name and language fields stay null when their keys are absent.
        if (json.has("name")) {
            this.name = json.get("name").toString();
        }

        if (json.has("lang")) {
            this.language = json.get("lang").toString();
        }

    }
}
