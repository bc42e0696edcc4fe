/*
 * Parses the parts shared by every access method: optional "links" and "scopes" arrays become
 * LinkEntry and ScopeInfo lists in array order.
 */
package auth.discovery;

import app.endpoint.LinkEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProviderBase {

    public final ArrayList<LinkEntry> links = new ArrayList<>();

    public final ArrayList<ScopeInfo> scopes = new ArrayList<>();

    public ProviderBase(JSONObject jsonObject) throws JSONException {
        // The object must carry an "issuer" string; if it does not, getString throws JSONException
        // and construction fails.
        String issuer = jsonObject.getString("issuer");

        if (jsonObject.has("links"))
            for (int i = 0; i < jsonObject.getJSONArray("links").length(); i++) {
                // Each entry must be a JSON object, or getJSONObject throws JSONException.
                links.add(new LinkEntry(jsonObject.getJSONArray("links").getJSONObject(i)));
            }

        if (jsonObject.has("scopes")) {
            JSONArray scopeArray = jsonObject.getJSONArray("scopes");
            for (int i = 0; i < scopeArray.length(); i++)
                scopes.add(new ScopeInfo(scopeArray.getJSONObject(i)));
        }
    }

}
