/*
 * Routes link clicks on the error screen: the print settings link opens the system print settings
 * with the print service component attached, the Wi-Fi link opens Wi-Fi settings, and any other
 * URL is ignored.
 */
package app.printui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.PrintServiceUtils;

public final class PrintSettingsLinkListener implements PrintServiceUtils.LinkClickListener {
    public final ErrorFragment fragment;
    public final String printSettingsKey;
    public final String wifiSettingsKey;

    public PrintSettingsLinkListener(ErrorFragment fragment, String settings, String wifiSettingsKey) {
        this.fragment = fragment;
        this.printSettingsKey = settings;
        this.wifiSettingsKey = wifiSettingsKey;
    }

    @Override
    public final void onUrlClicked(String url) {
        // Matching is by exact equality, so these keys must equal the link strings inserted into
        // the message.
        if (printSettingsKey.equals(url)) {
            Context context = fragment.o();
            ComponentName component = new ComponentName(context, CalnolinPrintService.class);
            String action = Settings.ACTION_PRINT_SETTINGS;
            Intent intent = new Intent(action);
            String name = component.flattenToString();
            // The component travels as its flattened package and class string.
            intent.putExtra("EXTRA_PRINT_SERVICE_COMPONENT_NAME", name);
            context.startActivity(intent);
        } else if (wifiSettingsKey.equals(url)) {
            Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            fragment.startActivity(wifiIntent);
        }
    }
}
