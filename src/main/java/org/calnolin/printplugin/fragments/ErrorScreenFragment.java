/*
 * Builds the error screen from the "error-state" argument. "disable" and "wifi-disable" each pick
 * a message that contains a settings label, and that label is turned into a link that opens the
 * matching system settings. Any other state, or no arguments at all, leaves the layout's own text
 * in place and adds no links. The screen is logged to analytics each time the view is created,
 * whatever the state.
 */
package org.calnolin.printplugin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.PrintServiceUtil2;
import org.calnolin.printplugin.R;

/**
 * Show different error messages based on the error state.
 */
public final class ErrorScreenFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_error_screen, container, false);

        TextView mainMessage = (TextView) view.findViewById(R.id.textView);

        if (getArguments() != null) {
            String errorState = getArguments().getString("error-state");
            // Starts empty so that an unknown or missing state fails the isEmpty check below and
            // skips both the message and the linkify step.
            String errorMessage = "";

            // Both labels are read once and kept final because they are inserted into the message
            // here and compared with the clicked text inside the callback.
            final String mpsSettings = getString(R.string.mps_settings);
            final String wifiSettings = getString(R.string.wifi_settings);

            if ("disable".equals(errorState)) {
                // app is disabled
                errorMessage = getString(R.string.calnolin_error_app_disabled, mpsSettings);
            } else if ("wifi-disable".equals(errorState)) {
                // wifi is not enabled
                errorMessage = getString(R.string.calnolin_error_wifi_disabled, wifiSettings);
            }

            // Set error message
            if (!TextUtils.isEmpty(errorMessage)) {
                mainMessage.setText(errorMessage);
                // For "disable", the print-settings label is linkified with a null callback when
                // no activity resolves the print-settings action, instead of the callback that
                // would try to open it. "wifi-disable" always gets the callback.
                if ("disable".equals(errorState) &&
                        new Intent(Settings.ACTION_PRINT_SETTINGS)
                                .resolveActivity(getContext().getPackageManager()) == null) {
                    // No print settings on device, no url
                    PrintServiceUtil2.linkifyUrls(mainMessage, null);
                } else { // Create hyperlinks for text
                    PrintServiceUtil2.linkifyUrls(mainMessage, new PrintServiceUtil2.UrlCallback() {
                        @Override
                        public void onUrlClick(String urlText) {
                            // Matching is by exact label text, so the link text produced from the
                            // message must equal the resource string; a click on any other text
                            // does nothing.
                            if (mpsSettings.equals(urlText)) {
                                // Redirects to the "Print Settings".
                                PrintServiceUtil2.openPrintSettings(getContext());
                            } else if (wifiSettings.equals(urlText)) {
                                // Redirects to the Wifi Settings.
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        }
                    });
                }
            }
        }

        Analytics.getInstance(getActivity().getApplication()).logScreen(getActivity(), "errorScreenFragment");
        return view;
    }
}
