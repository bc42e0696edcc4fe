/*
 * Shows an error screen whose message depends on the error-state string in u: disable and
 * wifi-disable each get their own text with an embedded settings link. Any other value, or a null
 * u, leaves the text view as inflated. Every creation also logs the error screen to analytics.
 */
package app.printui;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.PrintServiceUtils;

public class ErrorFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(org.calnolin.printplugin.R.layout.fragment_error_screen, container, false);
    final TextView textView = view.findViewById(org.calnolin.printplugin.R.id.textView);

    BaseBundle bundle = u;
    if (bundle != null) {
      String errorState = u.getString("error-state");
      // Both link strings also go to PrintSettingsLinkListener, which compares clicked URLs with
      // them.
      String settings = getString(org.calnolin.printplugin.R.string.mps_settings);
      String wifiSettingsKey = getString(org.calnolin.printplugin.R.string.wifi_settings);
      String errorDetailMessage = "";

      if ("disable".equals(errorState)) {
        errorDetailMessage = getString(org.calnolin.printplugin.R.string.calnolin_error_app_disabled, settings);
      } else if ("wifi-disable".equals(errorState)) {
        errorDetailMessage = getString(org.calnolin.printplugin.R.string.calnolin_error_wifi_disabled, wifiSettingsKey);
      }

      // An empty message means an unrecognised state, so neither text nor links are set.
      if (!TextUtils.isEmpty(errorDetailMessage)) {
        textView.setText(errorDetailMessage);
        // Links stay inactive when nothing can open the print settings
        if ("disable".equals(errorState)
            && new Intent(Settings.ACTION_PRINT_SETTINGS).resolveActivity(o().getPackageManager()) == null)
          PrintServiceUtils.setupClickableLinks(textView, null);
        else
          PrintServiceUtils.setupClickableLinks(textView, new PrintSettingsLinkListener(this, settings, wifiSettingsKey));
      }
    }
    // Runs whether or not u is set.
    Analytics.getInstanceFromApplication(l().getApplication()).logScreen(l(), "screen_errorScreen");
    return view;
  }
}
