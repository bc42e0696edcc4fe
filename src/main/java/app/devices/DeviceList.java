/*
 * A list of devices parsed from the "devices" array of a JSON object; the no-argument constructor
 * gives an empty list.
 */
package app.devices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceList extends ArrayList<Device> {
    public DeviceList() {
    }

    public DeviceList(JSONObject json) throws JSONException {
        JSONArray devices = json.getJSONArray("devices");

        for(int i = 0; i < devices.length(); ++i) {
            // One malformed device throws and aborts the whole constructor, so no partly filled
            // list is returned.
            this.add(new Device(devices.getJSONObject(i)));
        }

    }
}
