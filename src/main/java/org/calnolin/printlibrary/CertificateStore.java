package org.calnolin.printlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Keeps one printer certificate per printer local id across restarts, so a later certificate
 * can be compared with the first one seen.
 */
public class CertificateStore {
    private static final String PREFS_NAME = "printer_certificates";

    private final SharedPreferences preferences;

    public CertificateStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored certificate, or null when none is stored for this id.
     */
    public byte[] get(String localId) {
        String encoded = localId == null ? null : preferences.getString(localId, null);
        return encoded == null ? null : Base64.decode(encoded, Base64.NO_WRAP);
    }

    /**
     * A null certificate removes the stored one.
     */
    public void put(String localId, byte[] certificate) {
        if (certificate == null) {
            preferences.edit().remove(localId).apply();
        } else {
            preferences.edit().putString(localId, Base64.encodeToString(certificate, Base64.NO_WRAP)).apply();
        }
    }
}
