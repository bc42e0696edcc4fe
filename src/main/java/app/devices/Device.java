/*
 * Builds one device from a JSON object. The keys uuid, device_types and permissions are required,
 * so a missing one throws JSONException and the device is not built. The keys device_names,
 * details and locations are optional.
 */
package app.devices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import printing.PrinterInfo;

public final class Device {
    public final ArrayList deviceTypes;
    public final ArrayList deviceNames;
    public final ArrayList permissions;
    public final String uuid;
    /**
     * This stays null when no details entry carries a printer.
     */
    public PrinterInfo printer;
    /**
     * This stays null when the JSON has no locations key.
     */
    public LocationAttributes locations;

    public Device(JSONObject json) throws JSONException {
        this.deviceTypes = new ArrayList();
        this.deviceNames = new ArrayList();
        this.permissions = new ArrayList();
        // Using get and toString accepts uuid as either a string or a number.
        this.uuid = json.get("uuid").toString();
        JSONArray deviceTypesArray = json.getJSONArray("device_types");
        int i;
        for(i = 0; i < deviceTypesArray.length(); ++i) {
            this.deviceTypes.add(deviceTypesArray.getString(i));
        }

        if (json.has("device_names")) {
            // The array variable is reused here, now holding the device names rather than the
            // types.
            deviceTypesArray = json.getJSONArray("device_names");
            for(i = 0; i < deviceTypesArray.length(); ++i) {
                this.deviceNames.add(new DeviceName(deviceTypesArray.getJSONObject(i)));
            }
        }

        deviceTypesArray = json.getJSONArray("permissions");
        for(i = 0; i < deviceTypesArray.length(); ++i) {
            this.permissions.add(deviceTypesArray.getString(i));
        }

        if (json.has("details")) {
            // The details array is fetched again on each pass. Every entry with a printer
            // overwrites the previous one, so the last such entry wins.
            for(i = 0; i < json.getJSONArray("details").length(); ++i) {
                JSONObject detail = json.getJSONArray("details").getJSONObject(i);
                if (detail.has("printer")) {
                    this.printer = new PrinterInfo(detail.getJSONObject("printer"));
                }
            }
        }

        if (json.has("locations")) {
            this.locations = new LocationAttributes(json.getJSONObject("locations"));
        }

    }
}
