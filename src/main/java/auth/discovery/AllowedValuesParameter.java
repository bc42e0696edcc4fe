package auth.discovery;

import com.google.android.gms.internal.measurement.v_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AllowedValuesParameter extends v_2 {
    public final ArrayList<String> allowedValues = new ArrayList<>();

    public AllowedValuesParameter(JSONObject q) throws JSONException {
        super(q);
        // "allowed_values" is required. Each entry is stored as its string form, so numbers become
        // text.
        JSONArray alloweValuesArray = q.getJSONArray("allowed_values");
        for (int i = 0; i < alloweValuesArray.length(); i++) {
            allowedValues.add(alloweValuesArray.get(i).toString());
        }

    }

}
