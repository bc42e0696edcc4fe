/*
 * Reads a query parameter description from JSON and also collects every entry of its required
 * "allowed_values" array as a string, in array order.
 */
package auth.discovery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AllowedValuesParameter extends QueryParameter {
    public final ArrayList<String> allowedValues = new ArrayList<>();

    public AllowedValuesParameter(JSONObject q) throws JSONException {
        super(q);
        JSONArray alloweValuesArray = q.getJSONArray("allowed_values");
        for (int i = 0; i < alloweValuesArray.length(); i++) {
            // Non-string entries are kept through toString, so the number 5 is stored as "5".
            allowedValues.add(alloweValuesArray.get(i).toString());
        }

    }

}
