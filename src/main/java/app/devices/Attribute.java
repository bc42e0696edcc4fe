package app.devices;

public abstract class Attribute<T> {
    // used when the category name matches no known category
    public int categoryId = 17;
    public final T value;

    /**
     * Keeps the first category whose key equals category. No match, or a null category, leaves
     * 17.
     */
    public Attribute(Object value, String category) {
        LocationCategory[] categories = LocationCategory.values();
        int count = categories.length;

        for(int index = 0; index < count; ++index) {
            LocationCategory c = categories[index];
            if (c.key.equals(category)) {
                this.categoryId = c.ordinal() + 1;
                break;
            }
        }

        // Unchecked cast, so a wrong value type fails only where the value is used as T.
        this.value = (T) value;
    }
}
