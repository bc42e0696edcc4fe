package app.ui2;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.calnolin.printplugin.R;

/**
 * The managed configuration an administrator sets for the app (res/xml/app_restrictions.xml),
 * read from RestrictionsManager into bundle. Boolean keys (Duplex, PinPrinting, Borderless, Color,
 * Ssl) are in force when true, text keys (AccountingUserId, AccountId) when not empty, and list
 * keys (MediaType, MediaSize) name the values taken away.
 */
public final class AppRestrictions {
    /** A printer that can't honour a restriction in force: the codes of the two maps below. */
    public static final int UNSUPPORTED_DUPLEX = 1;
    public static final int UNSUPPORTED_PIN_PRINTING = 2;
    public static final int UNSUPPORTED_ACCOUNTING = 3;
    public static final int UNSUPPORTED_SSL = 4;

    /** Message for each code, shown when such a printer is listed. */
    public static final HashMap<Integer, Integer> MESSAGE_RES_IDS = new HashMap<Integer, Integer>() {{
        put(UNSUPPORTED_DUPLEX, R.string.calnolin_restriction_duplex_unsupported);
        put(UNSUPPORTED_PIN_PRINTING, R.string.calnolin_restriction_pin_printing_unsupported);
        put(UNSUPPORTED_ACCOUNTING, R.string.calnolin_restriction_accounting_unsupported);
        put(UNSUPPORTED_SSL, R.string.calnolin_restriction_ssl_unsupported);
    }};

    /** The same messages, for the printer info screen's error panel. */
    public static final HashMap<Integer, Integer> errorMessages = MESSAGE_RES_IDS;

    public Bundle bundle;

    public boolean hasRestriction(String key) {
        Object value = bundle == null ? null : bundle.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return !TextUtils.isEmpty((String) value);
        }
        if (value instanceof String[]) {
            return ((String[]) value).length > 0;
        }
        return value != null;
    }

    public boolean isRestricted(String key) {
        return hasRestriction(key);
    }

    /** The values a list key takes away, or null when the key is not set. */
    public ArrayList<String> getStringList(String key) {
        String[] values = bundle == null ? null : bundle.getStringArray(key);
        return values == null ? null : new ArrayList<>(Arrays.asList(values));
    }

    public ArrayList<String> getRestrictedValues(String key) {
        return getStringList(key);
    }
}
