/*
 * Opens the legal notice screen for a link clicked in the agreement texts, passing which notice to
 * show as the notice-type extra and logging the choice under the eula event.
 */
package app.printui;

import android.content.Intent;

import org.calnolin.printplugin.LegalNoticeActivity;
import org.calnolin.printplugin.R;
import org.calnolin.printplugin.PrintServiceUtils;

public final class LegalLinkListener implements PrintServiceUtils.LinkClickListener {
    public final AgreementFragment fragment;

    public LegalLinkListener(AgreementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onUrlClicked(String url) {
        AgreementFragment fragment = this.fragment;
        // If getActivity() returns null the click does nothing.
        if (fragment.getActivity() == null)
            return;

        Intent intent = new Intent(fragment.getActivity(), LegalNoticeActivity.class);
        // Matching is exact string equality with the link resources; any other URL opens the
        // analytics notice.
        if (fragment.getString(R.string.link_license).equals(url)) {
            intent.putExtra("notice-type", "eula");
            fragment.analytics.logEventWithParam("eula", "action", "licenseAgreement");
        } else if (fragment.getString(R.string.link_privacy).equals(url)) {
            intent.putExtra("notice-type", "privacy");
            fragment.analytics.logEventWithParam("eula", "action", "privacyPolicy");
        } else {
            intent.putExtra("notice-type", "analytics");
            fragment.analytics.logEventWithParam("eula", "action", "analyticsPolicy");
        }

        // Starts from the fragment's activity, looked up again after the null check.
        fragment.getActivity().startActivity(intent);
    }
}
