/*
 * Saves the last used print attributes to SharedPreferences and builds a PrintAttributes object
 * back from them. savePrintAttributes writes "color_mode" on every call, and loadPrintAttributes
 * treats that key as the sign that anything was saved, returning null without it. Margins, media
 * size and resolution are each written as a group, and on load each group is read only when one of
 * its keys is present. Duplex mode is written and read only on API 23 and later.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.print.PrintAttributes;
import androidx.annotation.NonNull;

/**
 * Helper class to handle the saving and loading of previous PrintAttribute preferences.
 */
final class PrintAttributesPrefs {

    /**
     * Load the saved PrintAttributes.
     * @param preferences Shared preferences.
     * @return Saved PrintAttributes, or null if none were saved.
     */
    static PrintAttributes loadPrintAttributes(SharedPreferences preferences) {
        // Load the last used attributes.
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        // Stays null unless "color_mode" exists.
        PrintAttributes attributes = null;
        if (preferences.contains("color_mode")) {
            int colorMode = preferences.getInt("color_mode", 0);
            // Any stored value other than monochrome is loaded as color.
            switch (colorMode) {
                case PrintAttributes.COLOR_MODE_MONOCHROME:
                    colorMode = PrintAttributes.COLOR_MODE_MONOCHROME;
                    break;
                case PrintAttributes.COLOR_MODE_COLOR:
                default:
                    colorMode = PrintAttributes.COLOR_MODE_COLOR;
                    break;
            }
            builder.setColorMode(colorMode);

            // Duplex mode exists in PrintAttributes only from API 23, so it is neither read nor
            // set below that level.
            if (Build.VERSION.SDK_INT >= 23) {
                // A missing "duplex_mode" key, for example after saving on an older API level,
                // yields 0, which matches no case and becomes DUPLEX_MODE_NONE.
                int duplexMode = preferences.getInt("duplex_mode", 0);
                switch (duplexMode) {
                    case PrintAttributes.DUPLEX_MODE_LONG_EDGE:
                        duplexMode = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
                        break;
                    case PrintAttributes.DUPLEX_MODE_SHORT_EDGE:
                        duplexMode = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
                        break;
                    case PrintAttributes.DUPLEX_MODE_NONE:
                    default:
                        duplexMode = PrintAttributes.DUPLEX_MODE_NONE;
                        break;
                }
                builder.setDuplexMode(duplexMode);
            }

            // Only "left_margin" is checked; save writes all four margin keys together, and any
            // missing one reads as 0.
            if (preferences.contains("left_margin")) {
                builder.setMinMargins(new PrintAttributes.Margins(
                        preferences.getInt("left_margin", 0),
                        preferences.getInt("top_margin", 0),
                        preferences.getInt("right_margin", 0),
                        preferences.getInt("bottom_margin", 0)));
            }

            // The label read back is the resolved text saved by savePrintAttributes, not a
            // resource reference.
            if (preferences.contains("media_size_id")) {
                builder.setMediaSize(new PrintAttributes.MediaSize(
                        preferences.getString("media_size_id", ""),
                        preferences.getString("media_size_label", ""),
                        preferences.getInt("media_size_width", 0),
                        preferences.getInt("media_size_height", 0)));
            }

            if (preferences.contains("resolution_id")) {
                builder.setResolution(new PrintAttributes.Resolution(
                        preferences.getString("resolution_id", ""),
                        preferences.getString("resolution_label", ""),
                        preferences.getInt("horizontal_dpi", 0),
                        preferences.getInt("vertical_dpi", 0)));
            }

            // A group whose keys are absent is never set on the builder, so the built attributes
            // leave it unset.
            attributes = builder.build();
        }

        return attributes;
    }

    /**
     * Save the PrintAttributes the user previously used
     * @param context Android context.
     * @param preferences Shared preferences.
     * @param attributes PrintAttributes used.
     */
    static void savePrintAttributes(Context context, SharedPreferences preferences, @NonNull PrintAttributes attributes) {
        // Save the attributes the user chose.
        SharedPreferences.Editor editor = preferences.edit();

        // Written on every save, which is what makes loadPrintAttributes return a result.
        editor.putInt("color_mode", attributes.getColorMode());
        if (Build.VERSION.SDK_INT >= 23) {
            editor.putInt("duplex_mode", attributes.getDuplexMode());
        }

        PrintAttributes.Margins margins = attributes.getMinMargins();
        if (margins != null) {
            editor.putInt("bottom_margin", margins.getBottomMils());
            editor.putInt("left_margin", margins.getLeftMils());
            editor.putInt("right_margin", margins.getRightMils());
            editor.putInt("top_margin", margins.getTopMils());
        }

        PrintAttributes.MediaSize mediaSize = attributes.getMediaSize();
        if (mediaSize != null) {
            editor.putString("media_size_id", mediaSize.getId());
            // getLabel with the PackageManager resolves the media size's display text, and that
            // text is what gets stored.
            editor.putString("media_size_label", mediaSize.getLabel(context.getPackageManager()));
            editor.putInt("media_size_width", mediaSize.getWidthMils());
            editor.putInt("media_size_height", mediaSize.getHeightMils());
        }

        PrintAttributes.Resolution resolution = attributes.getResolution();
        if (resolution != null) {
            editor.putString("resolution_id", resolution.getId());
            editor.putString("resolution_label", resolution.getLabel());
            editor.putInt("horizontal_dpi", resolution.getHorizontalDpi());
            editor.putInt("vertical_dpi", resolution.getVerticalDpi());
        }

        // apply() queues the write and returns at once, without reporting whether it succeeded.
        editor.apply();
    }
}
