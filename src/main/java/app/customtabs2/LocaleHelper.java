/*
 * Returns the language tag of the first adjusted default locale, for example "en-US", or null when
 * the list is empty.
 */
package app.customtabs2;

import android.os.LocaleList;

public final class LocaleHelper {
    public static String getDefaultLanguageTag() {
        LocaleList list = LocaleList.getAdjustedDefault();
        return list.size() > 0 ? list.get(0).toLanguageTag() : null;
    }
}
