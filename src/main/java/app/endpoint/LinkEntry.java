/*
 * Parses one JSON link object into an EndpointType relation and an href.
 */
package app.endpoint;

import org.json.JSONException;
import org.json.JSONObject;

public final class LinkEntry {

  public final EndpointType rel;
  public String href;

  public LinkEntry(JSONObject linkObject) throws JSONException {
    // rel is read through toString, so any JSON value is compared as text; a missing rel makes get
    // throw JSONException.
    rel = EndpointType.fromUrl(linkObject.get("rel").toString());
    if (linkObject.has("type")) {
      linkObject.get("type").toString();
    }
    // href is filled only when there is no "value" key; then "href" is required, and get throws
    // JSONException if it is absent.
    if (linkObject.has("value")) {
      linkObject.get("value").toString();
    } else {
      href = linkObject.get("href").toString();
    }
    if (linkObject.has("description")) {
      linkObject.get("description").toString();
    }
  }
}
