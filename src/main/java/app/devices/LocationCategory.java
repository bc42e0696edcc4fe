package app.devices;

/**
 * The location attribute categories a device search names; an attribute's categoryId is the
 * ordinal plus one, and 17 stands for a category not listed here.
 */
public enum LocationCategory {
    ADDRESS("address"),
    BUILDING("building"),
    FLOOR("floor"),
    ROOM("room"),
    LATITUDE("latitude"),
    LONGITUDE("longitude");

    public final String key;

    LocationCategory(String key) {
        this.key = key;
    }
}
