/*
 * Turns a scope JSON object into an endpoint type by passing its "name" to EndpointType.fromUrl.
 * Both "name" and "description" strings are required, or JSONException is thrown.
 */
package auth.discovery;

import app.endpoint.EndpointType;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScopeInfo {
    public final EndpointType name;

    public ScopeInfo(JSONObject jsonObject) throws JSONException {
        String scopeName = jsonObject.getString("name");

        name = EndpointType.fromUrl(scopeName);

        String scopeDescription = jsonObject.getString("description");
    }

}
