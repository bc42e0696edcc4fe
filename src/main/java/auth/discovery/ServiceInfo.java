/*
 * Parses one service entry: its name, required top-level links, optional query parameters and
 * optional access methods, all tagged with the caller's chosen locale. Each AccessMethod key
 * present in the "access" object becomes a PlainProvider or OAuthProvider, chosen by the
 * constant's position. An OAuth block that fails validation is logged and skipped rather than
 * failing the whole service.
 */
package auth.discovery;

import app.endpoint.LinkEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class ServiceInfo {

    public final String locale;

    public final String serviceName;


    public final ArrayList<LinkEntry> links = new ArrayList<>();

    public final ArrayList<ProviderBase> accessMethods = new ArrayList<>();

    public final ArrayList<QueryParameter> queries = new ArrayList<>();


    public ServiceInfo(JSONObject jsonObject, String selected_locale) throws JSONException {

        this.locale = selected_locale;

        // get plus toString accepts any JSON value, so a numeric name becomes its text; a missing
        // key throws JSONException.
        this.serviceName = jsonObject.get("service_name").toString();

        JSONArray linkArray = jsonObject.getJSONArray("links");
        for (int i = 0; i < linkArray.length(); i++)
            links.add(new LinkEntry(linkArray.getJSONObject(i)));

        // A "company" value must be present, or JSONException is thrown; it is not stored.
        String company = jsonObject.get("company").toString();

        if (jsonObject.has("queries")) {
            JSONArray queriesArray = jsonObject.getJSONArray("queries");
            for (int i = 0; i < queriesArray.length(); i++) {
                queries.add(QueryParameter.parse(queriesArray.getJSONObject(i)));
            }
        }
        if (jsonObject.has("access")) {
            JSONObject accessObject = jsonObject.getJSONObject("access");


            ArrayList<ProviderBase> providers = new ArrayList<>();

            // Each access method's key is tried, and absent keys are skipped.
            for (AccessMethod method : AccessMethod.values()) {
                // i is the 1-based position of the constant in AccessMethod. A value of 1 builds a
                // PlainProvider and 2 builds an OAuthProvider; a constant beyond the second is
                // looked up but adds no provider.
                int i = method.ordinal() + 1;
                if (!accessObject.has(method.key))
                    continue;

                JSONObject jsonObjectAccSever = accessObject.getJSONObject(method.key);

                if (i == 2) {
                    try {
                        OAuthProvider oAuthProvider = new OAuthProvider(jsonObjectAccSever);
                        providers.add(oAuthProvider);
                    } catch (OAuthProvider.InvalidOAuthException ex) {
                        Timber.i(ex, "OAuth Provided by service incompatible therefore ignoring it");
                    }
                } else if (i == 1){
                    providers.add(new PlainProvider(jsonObjectAccSever));
                }



            }

            accessMethods.addAll(providers);

        }
    }

}
