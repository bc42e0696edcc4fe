/*
 * Fills steps 1, 2 and 5 and the contact line by inserting settings labels, page names and a mail
 * label into string templates. It then linkifies all six texts so that one shared callback can act
 * on whichever label is clicked. The callback picks an action by exact text match: print settings,
 * wifi settings, a web page through buildUrl, or the feedback mail. When arguments are present,
 * the wifi and print service indicators show a check or cancel icon; without them, a no-printers
 * message is shown instead.
 */
package org.calnolin.printplugin.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.PrintServiceUtil2;
import org.calnolin.printplugin.R;

/**
 * Shows the troubleshooting steps with links to the related settings, web pages and feedback mail.
 */
public final class TroubleshootingFragment extends Fragment {

    //Handles redirecting actions on URL clicks.
    private PrintServiceUtil2.UrlCallback urlCallback = new PrintServiceUtil2.UrlCallback() {

        @Override
        public void onUrlClick(String linkText) {
            final String pageName = getString(R.string.troubleshooting_page_name);
            // Labels are resolved with getString at click time, so the fragment must still be
            // attached. A label must equal its resource string exactly, and one that matches no
            // branch is ignored.
            if (getString(R.string.mps_settings).equals(linkText)) {
                //Redirects to the "Print Settings".
                PrintServiceUtil2.openPrintSettings(getContext());
            } else if (getString(R.string.wifi_settings).equals(linkText)) {
                //Redirects to the Wifi Settings.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else if (getString(R.string.calnolin_certified_products).equals(linkText)) {
                //Redirects to the Calnolin Certified Products page.
                String url = CalnolinApplication.buildUrl(getString(R.string.calnolin_certified_products),
                        pageName);
                Intent calnolinCertifiedProducts =
                        new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                PrintServiceUtil2.startActivitySafely(calnolinCertifiedProducts, getActivity());
            } else if (getString(R.string.calnolin_faq).equals(linkText)) {
                //Redirects to the FAQ web site.
                String url = CalnolinApplication.buildUrl(getString(R.string.calnolin_faq), pageName);
                Intent calnolinFaq = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                PrintServiceUtil2.startActivitySafely(calnolinFaq, getActivity());
            } else if (getString(R.string.mail_to).equals(linkText)) {
                //Redirects to the mail client.
                PrintServiceUtil2.sendFeedbackEmail(getContext());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_troubleshooting, container, false);

        // The lookups are cast without null checks, so the layout must contain each of these ids.
        TextView step1TextView = (TextView) view.findViewById(R.id.step1);
        TextView step2TextView = (TextView) view.findViewById(R.id.step2);
        TextView step3TextView = (TextView) view.findViewById(R.id.step3);
        TextView step4TextView = (TextView) view.findViewById(R.id.step4);
        TextView step5TextView = (TextView) view.findViewById(R.id.step5);
        TextView noPrintersTextView = (TextView) view.findViewById(R.id.no_printers);
        TextView contactUsTextView = (TextView) view.findViewById(R.id.contactUs);

        // Labels are inserted into the templates so that the linkify step finds the same text that
        // the callback later compares against the resource strings.
        step1TextView.setText(
                getString(R.string.troubleshooting_step1, getString(R.string.wifi_settings)));
        step2TextView.setText(
                getString(R.string.troubleshooting_step2, getString(R.string.mps_settings)));
        step5TextView.setText(
                getString(R.string.troubleshooting_step5,
                        getString(R.string.calnolin_certified_products)));
        contactUsTextView.setText(
                getString(R.string.troubleshooting_contact_us,
                        getString(R.string.calnolin_faq),
                        getString(R.string.mail_to)));

        Bundle args = getArguments();
        // Any arguments bundle, even an empty one, switches to indicator mode. With an empty
        // bundle both indicators show the red cancel icon, because both keys default to false.
        if (args != null) {
            noPrintersTextView.setVisibility(View.GONE);

            ImageView wifiIndicatorImageView = (ImageView) view.findViewById(R.id.wifi_indicator);
            ImageView mpsIndicatorImageView = (ImageView) view.findViewById(R.id.mps_indicator);

            //Sets the icon of the Wifi indicator depending on the "wifi-disable" argument.
            boolean wifiOn = args.getBoolean("wifi-disable", false);
            // A true value under the "wifi-disable" key shows the green check, and a false or
            // absent value shows the red cancel icon.
            if (wifiOn) {
                wifiIndicatorImageView.
                        setImageResource(R.drawable.ic_check_circle_green_24dp);
            } else {
                wifiIndicatorImageView.
                        setImageResource(R.drawable.ic_cancel_red_24dp);
            }

            //Sets the icon of the Print Service indicator depending if the service is enabled.
            boolean mpsOn = args.getBoolean("enable", false);
            // The "enable" key uses the same mapping for the print service indicator.
            if (mpsOn) {
                mpsIndicatorImageView.
                        setImageResource(R.drawable.ic_check_circle_green_24dp);
            } else {
                mpsIndicatorImageView.
                        setImageResource(R.drawable.ic_cancel_red_24dp);
            }
        } else {
            noPrintersTextView.setVisibility(View.VISIBLE);
        }

        //Links the urls inside each step of the troubleshooting.
        PrintServiceUtil2.linkifyUrls(step1TextView, urlCallback);
        //Activates the url only if the phone has activity for it.
        if ((new Intent(Settings.ACTION_PRINT_SETTINGS).resolveActivity(
                getContext().getPackageManager())) == null) {
            // No printer settings available, don't link
            PrintServiceUtil2.linkifyUrls(step2TextView, null);
        } else {
            // Printer settings available, create links
            PrintServiceUtil2.linkifyUrls(step2TextView, urlCallback);
        }
        // Steps 3 and 4 keep the text from the layout, but they get the same callback, so any
        // label there must match one of the callback's strings to do anything.
        PrintServiceUtil2.linkifyUrls(step3TextView, urlCallback);
        PrintServiceUtil2.linkifyUrls(step4TextView, urlCallback);
        PrintServiceUtil2.linkifyUrls(step5TextView, urlCallback);
        PrintServiceUtil2.linkifyUrls(contactUsTextView, urlCallback);

        // Logged on every view creation, including recreation after a configuration change.
        Analytics.getInstance(getActivity().getApplication()).logScreen(getActivity(), "troubleshootingFragment");
        return view;
    }
}
