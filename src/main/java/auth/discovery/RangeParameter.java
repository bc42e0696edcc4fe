/*
 * Validates a query parameter's required "range" object. "max" must be an int, and so must "min"
 * and "step" when present, otherwise JSONException is thrown; none of the values are kept.
 */
package auth.discovery;

import org.json.JSONException;
import org.json.JSONObject;

public final class RangeParameter extends QueryParameter {
    public RangeParameter(JSONObject q) throws JSONException {
        super(q);
        JSONObject range = q.getJSONObject("range");
        if(range.has("min"))
            range.getInt("min");

        if(range.has("step"))
            range.getInt("step");

        range.getInt("max");

    }

}
