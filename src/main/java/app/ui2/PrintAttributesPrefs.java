/*
 * Saves print attributes to a SharedPreferences instance under fixed keys and rebuilds a
 * PrintAttributes from them. Margins, resolution and media size are written by the two save
 * methods and read back under the same keys. color_mode must already be present for anything to
 * load.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import org.calnolin.printplugin.R;
import org.calnolin.printplugin.ShareToPrintActivity;

public final class PrintAttributesPrefs {
    /**
     * Returns null when color_mode is missing, before any other key is read. Otherwise each part
     * is set only when its marker key is present, and absent parts stay unset on the builder.
     */
    public static PrintAttributes loadPrintAttributes(SharedPreferences sharedPreferences, Context context) {
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        if (!sharedPreferences.contains("color_mode")) {
            return null;
        }
        boolean isMonochrome = false;
        // A stored color_mode of 1 means monochrome; any other value, such as 0 or 2, gives color.
        if (sharedPreferences.getInt("color_mode", 0) == 1) {
            isMonochrome = true;
        }
        builder.setColorMode(!isMonochrome ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Duplex is read from the default preferences, not from the
        // sharedPreferences argument.
        String string = preferences.getString(context.getString(R.string.calnolin_preference_key__duplex), null);
        // The stored duplex string is compared with entries 1 and 2 of calnolin_duplexPrefsValues
        // for long edge and short edge. A missing value or any other entry, including entry 0,
        // gives no duplex.
        if (TextUtils.equals(context.getResources().getStringArray(R.array.calnolin_duplexPrefsValues)[1], string)) {
            builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE);
        } else if (TextUtils.equals(context.getResources().getStringArray(R.array.calnolin_duplexPrefsValues)[2], string)) {
            builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_SHORT_EDGE);
        } else {
            builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE);
        }
        // Only left_margin is checked, and the other three sides fall back to 0 if absent. The
        // save method writes all four together.
        if (sharedPreferences.contains("left_margin")) {
            builder.setMinMargins(new PrintAttributes.Margins(sharedPreferences.getInt("left_margin", 0), sharedPreferences.getInt("top_margin", 0), sharedPreferences.getInt("right_margin", 0), sharedPreferences.getInt("bottom_margin", 0)));
        }
        // Media size and resolution likewise depend on their id key; labels default to an empty
        // string and sizes to 0.
        if (sharedPreferences.contains("media_size_id")) {
            builder.setMediaSize(new PrintAttributes.MediaSize(sharedPreferences.getString("media_size_id", ""), sharedPreferences.getString("media_size_label", ""), sharedPreferences.getInt("media_size_width", 0), sharedPreferences.getInt("media_size_height", 0)));
        }
        if (sharedPreferences.contains("resolution_id")) {
            builder.setResolution(new PrintAttributes.Resolution(sharedPreferences.getString("resolution_id", ""), sharedPreferences.getString("resolution_label", ""), sharedPreferences.getInt("horizontal_dpi", 0), sharedPreferences.getInt("vertical_dpi", 0)));
        }
        return builder.build();
    }

    /**
     * Writes margins in mils and resolution only when the attributes carry them, so a null part
     * leaves its previously stored keys in place. Nothing here writes color_mode or media size.
     */
    public static void saveMarginsAndResolution(SharedPreferences sharedPreferences, PrintAttributes printAttributes) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        PrintAttributes.Margins minMargins = printAttributes.getMinMargins();
        if (minMargins != null) {
            edit.putInt("bottom_margin", minMargins.getBottomMils());
            edit.putInt("left_margin", minMargins.getLeftMils());
            edit.putInt("right_margin", minMargins.getRightMils());
            edit.putInt("top_margin", minMargins.getTopMils());
        }
        PrintAttributes.Resolution resolution = printAttributes.getResolution();
        if (resolution != null) {
            edit.putString("resolution_id", resolution.getId());
            edit.putString("resolution_label", resolution.getLabel());
            edit.putInt("horizontal_dpi", resolution.getHorizontalDpi());
            edit.putInt("vertical_dpi", resolution.getVerticalDpi());
        }
        edit.apply();
    }

    /**
     * The label is resolved with the activity's PackageManager and stored as text, which the load
     * then uses as a plain label. A null media size still calls apply with no changes.
     */
    public static void saveMediaSize(ShareToPrintActivity shareToPrintActivity, SharedPreferences sharedPreferences, PrintAttributes.MediaSize mediaSize) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (mediaSize != null) {
            edit.putString("media_size_id", mediaSize.getId());
            edit.putString("media_size_label", mediaSize.getLabel(shareToPrintActivity.getPackageManager()));
            edit.putInt("media_size_width", mediaSize.getWidthMils());
            edit.putInt("media_size_height", mediaSize.getHeightMils());
        }
        edit.apply();
    }
}
