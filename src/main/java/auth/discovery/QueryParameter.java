package auth.discovery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query descriptor of a service document. A descriptor with "allowed_values" or "range" is read
 * by its subclass; any other is kept as it is.
 */
public class QueryParameter {
    public QueryParameter(JSONObject q) throws JSONException {
    }

    public static QueryParameter parse(JSONObject q) throws JSONException {
        if (q.has("allowed_values")) {
            return new AllowedValuesParameter(q);
        }
        if (q.has("range")) {
            return new RangeParameter(q);
        }
        return new QueryParameter(q);
    }
}
