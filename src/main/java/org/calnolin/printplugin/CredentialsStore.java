/*
 * Reads and deletes per-printer credentials in a private SharedPreferences file, keyed by the
 * printer's local id. A missing entry is read as the empty-string default. apply() updates the
 * in-memory preferences at once and writes to disk in the background.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrinterId;

import org.calnolin.printlibrary.Credentials;

public final class CredentialsStore {

    SharedPreferences preferences;

    public CredentialsStore(Context context) {
        preferences = context.getSharedPreferences(
                        "org.calnolin.printplugin_authentication_preferences", Context.MODE_PRIVATE);
    }

    public final void removeCredentials(PrinterId printerId) {
        preferences.edit().remove(printerId.getLocalId()).apply();
    }

    public final Credentials getCredentials(PrinterId printerId) {
        return new Credentials(preferences.getString(printerId.getLocalId(), ""));
    }
}
