/*
 * Builds an OAuth access description from a provider JSON object. The parent constructor first
 * reads links and scopes, then this class keeps only the "implicit" and "authorization_code" grant
 * types and takes the authorization and token URLs from the parsed links. Construction fails with
 * InvalidOAuthException when an authorization link has a null href, or when "implicit" is declared
 * but no token link was found.
 */
package auth.discovery;

import app.endpoint.EndpointType;
import app.endpoint.LinkEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OAuthProvider extends ProviderBase {

    public final ArrayList<String> grantTypes = new ArrayList<>();

    public String authorizationUrl;
    public final String tokenUrl;

    public OAuthProvider(JSONObject jsonObject) throws JSONException, InvalidOAuthException {
        super(jsonObject);

        if (jsonObject.has("grant_types_supported")) {
            JSONArray grantTypesArray = jsonObject.getJSONArray("grant_types_supported");
            for (int i = 0; i < grantTypesArray.length(); i++) {
                // Any other grant type string is dropped, and a repeated entry is added again.
                if (grantTypesArray.get(i).toString().equals("implicit")) {
                    grantTypes.add("implicit");
                } else if (grantTypesArray.get(i).toString().equals("authorization_code")) {
                    grantTypes.add("authorization_code");
                }
            }
        }

        // With no authorization link the URL stays empty, while a missing token link leaves null;
        // a later link of the same type overwrites an earlier one.
        String authUrl = "";
        String tokUrl = null;

        for (LinkEntry l : links) {
            if (l.rel == EndpointType.OAUTH_AUTHORIZATION_URL) {
                authUrl = l.href;
                if(authUrl==null)
                    throw new InvalidOAuthException();
            } else if (l.rel == EndpointType.OAUTH_TOKEN_URL) {
                tokUrl = l.href;
            }
        }

        this.authorizationUrl = authUrl;
        this.tokenUrl = tokUrl;

        if(grantTypes.contains("implicit") && this.tokenUrl==null) {
            throw new InvalidOAuthException();
        }



    }

    public final class InvalidOAuthException extends Exception{}
}
