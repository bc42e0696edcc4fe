/*
 * Maps link relation strings to known endpoint kinds; each constant holds the exact string it
 * matches.
 */
package app.endpoint;

public enum EndpointType {
  DEVICE_SEARCH("http://calnolin.org/schemas/cloud/discovery/service/endpoint/device_search"),
  LOCATION_SEARCH("http://calnolin.org/schemas/cloud/discovery/service/endpoint/location_search"),
  OAUTH_AUTHORIZATION_URL("authorization"),
  OAUTH_TOKEN_URL("token"),
  CLOUD_PRINT_URL("http://calnolin.org/schemas/cloud/print/endpoint/cloud_print"),
  LOCAL_PRINT_URL("http://calnolin.org/schemas/device/endpoint/local_print"),
  UNKNOWN("");

  public final String url;

  EndpointType(String url) {
    this.url = url;
  }

  /**
   * A linear scan with exact, case-sensitive String.equals; any string that matches no constant,
   * null included, yields UNKNOWN.
   */
  public static EndpointType fromUrl(String url) {
    for (EndpointType v : values()) {
      if (v.url.equals(url)) {
        return v;
      }
    }
    return UNKNOWN;
  }
}
