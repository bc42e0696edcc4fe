package app.devices;

public abstract class Attribute<T> {
    // used when the category name matches no known category
    public int categoryId = 17;
    public final T value;

    /**
     * Keeps the first value whose h() text equals category. No match, or a null category, leaves
     * 17.
     */
    public Attribute(Object value, String category) {
        int[] categories = android.support.v4.media.a._values();
        int count = categories.length;

        for(int index = 0; index < count; ++index) {
            int c = categories[index];
            if (android.support.v4.media.a.h(c).equals(category)) {
                this.categoryId = c;
                break;
            }
        }

        // Unchecked cast, so a wrong value type fails only where the value is used as T.
        this.value = (T) value;
    }
}
