/*
 * Parses the whole services document from a JSON string, requiring "version" and "services" keys.
 * It builds one ServiceInfo per array entry, all with the same locale. A JSONException from any
 * entry aborts the whole parse.
 */
package auth.discovery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServicesConfig {
    public final ArrayList<ServiceInfo> services;
    public ServicesConfig(String json, String selected_locale) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        String version = jsonObject.getString("version");
        JSONArray servicesArray = jsonObject.getJSONArray("services");
        services = new ArrayList<>();
        for (int i = 0; i < servicesArray.length(); i++){
            services.add(new ServiceInfo(servicesArray.getJSONObject(i), selected_locale));
        }
    }
}
