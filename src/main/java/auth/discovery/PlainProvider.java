/*
 * An access method that carries nothing beyond the links and scopes read by ProviderBase.
 */
package auth.discovery;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlainProvider extends ProviderBase {

    public PlainProvider(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
