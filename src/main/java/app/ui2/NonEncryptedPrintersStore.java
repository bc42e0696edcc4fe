/*
 * Keeps a list of printer keys in a private preferences file as one string joined by a backspace
 * character. addPrinter appends to the stored string, and removePrinter splits it, drops the key
 * and joins the rest again.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;

public final class NonEncryptedPrintersStore {
    private static final String PRINTERS_PREF_FILE = "NonEncryptedPrintersPrefFile";
    private static final String PREF_NON_ENCRYPTED_PRINTERS = "prefNonEncryptedPrinters";
    private static final String PREF_NON_ENCRYPTED_PRINTERS_DELIMITER = "\b"; // backspace
    public final android.content.SharedPreferences prefs;

    public NonEncryptedPrintersStore(Context context) {
        prefs = context.getSharedPreferences(PRINTERS_PREF_FILE, android.content.Context.MODE_PRIVATE);
    }

    public final void addPrinter(String key) {
        if (TextUtils.isEmpty(key))
            return;

        timber.log.Timber.d("Adding %s to non-encrypted printers list", key);

        // A null or empty stored string counts as no list, so the first key is stored alone with
        // no leading delimiter. Duplicates are not checked.
        String prefString = prefs.getString(PREF_NON_ENCRYPTED_PRINTERS, null);
        if (!TextUtils.isEmpty(prefString)) {
            prefString += PREF_NON_ENCRYPTED_PRINTERS_DELIMITER + key;
        } else {
            prefString = key;
        }

        prefs.edit()
                .putString(PREF_NON_ENCRYPTED_PRINTERS, prefString)
                .apply();
    }


    public final void removePrinter(String key) {
        if (TextUtils.isEmpty(key))
            return;

        String prefString = prefs.getString(PREF_NON_ENCRYPTED_PRINTERS, null);
        if (TextUtils.isEmpty(prefString))
            return;

        // split discards trailing empty strings, so the trailing delimiter left by the rejoin
        // below does not produce an empty token.
        java.util.ArrayList<String> tokens =
                new java.util.ArrayList<>(java.util.Arrays.asList(prefString.split(PREF_NON_ENCRYPTED_PRINTERS_DELIMITER)));
        if (tokens.contains(key)) {
            timber.log.Timber.d("Removing %s from non-encrypted printers list", key);
            // Only the first match is removed, so a key that was added twice stays listed once.
            tokens.remove(key);
            StringBuilder appended = new StringBuilder();
            // Every kept token is followed by the delimiter, so keeping "a" and "c" stores a,
            // backspace, c, backspace. Removing the only key stores an empty string, which
            // addPrinter treats as no list.
            for (String token : tokens) {
                appended.append(token);
                appended.append(PREF_NON_ENCRYPTED_PRINTERS_DELIMITER);
            }

            prefs.edit().putString(PREF_NON_ENCRYPTED_PRINTERS, appended.toString()).apply();
        }
    }
}
