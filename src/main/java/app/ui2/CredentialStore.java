/*
 * Reads saved printer login strings from a private SharedPreferences file, keyed by each printer's
 * local id, and turns them into Credentials objects.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrinterId;

import org.calnolin.printlibrary.Credentials;

/**
 * 以键值对的形式（Perference:名称为org.calnolin.printplugin_authentication_preferences）保存登录过的打印机的登录信息
 * */
public final class CredentialStore
{
    public final SharedPreferences prefs;

    public CredentialStore(Context context)
    {
        prefs = context.getSharedPreferences(
                "org.calnolin.printplugin_authentication_preferences",
                Context.MODE_PRIVATE
        );
    }

    public Credentials getCredentials(PrinterId printerId)
    {
        // A printer with no saved entry yields an empty string rather than null, so a Credentials
        // object is always returned.
        String credentialsString = prefs.getString(printerId.getLocalId(), "");
        return new Credentials(credentialsString);
    }
}
