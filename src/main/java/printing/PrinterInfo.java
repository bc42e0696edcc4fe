package printing;

import app.endpoint.LinkEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The printer detail of a cloud device: its links (cloud_print, local_print). Without "links" the
 * list stays empty.
 */
public final class PrinterInfo {
    public final List<LinkEntry> links = new ArrayList<>();

    public PrinterInfo(JSONObject json) throws JSONException {
        if (json.has("links")) {
            JSONArray linkArray = json.getJSONArray("links");
            for (int i = 0; i < linkArray.length(); i++) {
                links.add(new LinkEntry(linkArray.getJSONObject(i)));
            }
        }
    }
}
