/*
 * Parses the "attrs" array of a locations object into typed attributes, kept in array order. Each
 * entry must have a category, or getString throws. The first value key present decides the type:
 * vs gives a string, vf gives a float, and vn gives an int.
 */
package app.devices;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationAttributes {
    public final ArrayList<Attribute> attributes = new ArrayList();

    public LocationAttributes(JSONObject json) throws JSONException {
        int i;
        // Without an attrs key, the attribute list stays empty.
        if (json.has("attrs")) {
            JSONArray attrsArray = json.getJSONArray("attrs");

            for(i = 0; i < attrsArray.length(); ++i) {
                JSONObject attr = attrsArray.getJSONObject(i);
                String category = attr.getString("category");
                if (attr.has("vs")) {
                    this.attributes.add(new ValueAttribute(category, attr.getString("vs")));
                } else if (attr.has("vf")) {
                    // The number is read as a double and then narrowed to a float through
                    // BigDecimal, so for example 2.25 is stored as 2.25f.
                    this.attributes.add(new ValueAttribute(category, BigDecimal.valueOf(attr.getDouble("vf")).floatValue()));
                } else if (attr.has("vn")) {
                    // An entry with none of the keys vs, vf or vn is skipped without error.
                    this.attributes.add(new IntAttribute(attr.getInt("vn"), category));
                }
            }
        }

    }
}
