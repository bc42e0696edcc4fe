/*
 * Shows the agreement screen with license, privacy and analytics checkboxes, a select-all box, and
 * agree and disagree buttons. Agreeing is enabled only while both the license and privacy boxes
 * are checked; the analytics box only records the opt-in choice. Agreeing marks the agreement
 * accepted on the application object, sets RESULT_OK and reports 100 to the listener; disagreeing
 * shows a warning whose dismissal clears acceptance, sets RESULT_CANCELED and finishes the
 * activity. When acceptance is already recorded, onStart accepts again without any user input.
 */
package app.printui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.PrintServiceUtils;

/**
 * Show agreement
 */
public class AgreementFragment extends CallbackFragment implements View.OnClickListener {
    public CheckBox licenseCheck;
    public CheckBox privacyCheck;
    public CheckBox analyticsCheck;
    public CheckBox selectAllCheck;
    /**
     * Kept so onDestroy can dismiss the exit warning if it is still showing.
     */
    public AlertDialog dialog;
    public Button agreeButton;
    /**
     * Set in onCreateView; LegalLinkListener also logs its link clicks through it.
     */
    public Analytics analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analytics = Analytics.getInstance(getActivity());
        FirebaseAnalytics.getInstance(getActivity());
        // track all EULA screen
        analytics.logScreen(getActivity(), "screen_eula");

        final View view = inflater.inflate(org.calnolin.printplugin.R.layout.calnolin_agreement_fragment, container, false);
        // With rotate_view true the layout is mirrored by a 180 degree Y rotation; missing
        // arguments or key leave it unrotated.
        if (getArguments() != null && getArguments().getBoolean("rotate_view")) {
            view.setRotationY(180);
        }

        licenseCheck = (CheckBox) view.findViewById(org.calnolin.printplugin.R.id.chk_license_agreement);
        privacyCheck = (CheckBox) view.findViewById(org.calnolin.printplugin.R.id.chk_privacy_policy);
        analyticsCheck = (CheckBox) view.findViewById(org.calnolin.printplugin.R.id.chk_analytics);
        selectAllCheck = (CheckBox) view.findViewById(org.calnolin.printplugin.R.id.chk_select_all);

        licenseCheck.setOnClickListener(this);
        privacyCheck.setOnClickListener(this);
        analyticsCheck.setOnClickListener(this);
        selectAllCheck.setOnClickListener(this);

        agreeButton = (Button) view.findViewById(org.calnolin.printplugin.R.id.btn_agree);
        final Button disagreeButton = (Button) view.findViewById(org.calnolin.printplugin.R.id.btn_dont_agree);

        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);

        // Otherwise the title description keeps the visibility it was inflated with.
        if (((CalnolinApplication) getActivity().getApplication()).isLegacyEulaAccepted()) {
            view.findViewById(org.calnolin.printplugin.R.id.calnolin_title_description).setVisibility(View.VISIBLE);
        }

        final TextView licenseAgreementText = (TextView) view.findViewById(org.calnolin.printplugin.R.id.txt_license_agreement);
        final TextView privacyPolicyText = (TextView) view.findViewById(org.calnolin.printplugin.R.id.txt_privacy_policy);
        final TextView analyticsText = (TextView) view.findViewById(org.calnolin.printplugin.R.id.txt_analytics);
        final View analyticsLayout = view.findViewById(org.calnolin.printplugin.R.id.layout_analytics);
        analyticsLayout.setVisibility(View.VISIBLE);

        // One listener serves all three texts and tells the links apart by the clicked URL.
        final LegalLinkListener legalPageHandler = new LegalLinkListener(this);
        String formattedLinkText =
            getString(org.calnolin.printplugin.R.string.calnolin_license_agreement, getString(org.calnolin.printplugin.R.string.link_license));
        licenseAgreementText.setText(formattedLinkText);
        PrintServiceUtils.setupClickableLinks(licenseAgreementText, legalPageHandler);
        formattedLinkText = getString(org.calnolin.printplugin.R.string.calnolin_privacy_policy, getString(org.calnolin.printplugin.R.string.link_privacy));
        privacyPolicyText.setText(formattedLinkText);
        PrintServiceUtils.setupClickableLinks(privacyPolicyText, legalPageHandler);
        formattedLinkText = getString(org.calnolin.printplugin.R.string.calnolin_app_analytics, getString(org.calnolin.printplugin.R.string.link_analytics));
        analyticsText.setText(formattedLinkText);
        PrintServiceUtils.setupClickableLinks(analyticsText, legalPageHandler);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAgreeState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Runs on every start, so an already accepted agreement reports 100 again each time the
     * fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (((CalnolinApplication) getActivity().getApplication()).isEulaAccepted()) {
            acceptAgreement();
        }
    }

    /**
     * The activity is captured in a local, so the dismiss callback still acts on it after the
     * fragment detaches. OK has no click handler and outside touches can't cancel, so OK and back
     * both reach onDismiss.
     */
    public final void showExitWarning() {
        if (getActivity() == null)
            return;

        final FragmentActivity activity = getActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        final String title = getString(org.calnolin.printplugin.R.string.calnolin_app_name);
        final String message = getString(org.calnolin.printplugin.R.string.calnolin_eula_warning, title);
        b.setMessage(message);
        b.setPositiveButton(android.R.string.ok, null);
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                ((CalnolinApplication) activity.getApplication()).setEulaAccepted(false);
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });
        dialog = b.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The flag and RESULT_OK are set even with no listener attached; only the 100 report needs
     * one.
     */
    public final void acceptAgreement() {
        if (getActivity() == null)
            return;

        ((CalnolinApplication) getActivity().getApplication()).setEulaAccepted(true);
        getActivity().setResult(Activity.RESULT_OK);
        if (listener != null) {
            listener.onResult(100);
        }
    }

    public final void updateAgreeState() {
        // The analytics box plays no part: license and privacy checked with analytics unchecked
        // still enables agreeing and checks select-all.
        final boolean isChecked = privacyCheck.isChecked() && licenseCheck.isChecked();
        selectAllCheck.setChecked(isChecked);
        agreeButton.setEnabled(isChecked);
    }

    @Override
    public void onClick(final View view) {
        // CheckBox is itself a Button subclass, so this test must come first or checkbox clicks
        // would fall into the button branch.
        if (view instanceof CheckBox) {
            CheckBox cb = (CheckBox) view;
            int id = view.getId();
            if (id == org.calnolin.printplugin.R.id.chk_select_all) {
                // Select-all pushes its new state to all three boxes, analytics included, then
                // updateAgreeState sets it again from license and privacy.
                boolean isChecked = cb.isChecked();
                selectAllCheck.setChecked(isChecked);
                privacyCheck.setChecked(isChecked);
                licenseCheck.setChecked(isChecked);
                analyticsCheck.setChecked(isChecked);
                updateAgreeState();
            } else if (view.getId() == org.calnolin.printplugin.R.id.chk_license_agreement || view.getId() == org.calnolin.printplugin.R.id.chk_privacy_policy) {
                updateAgreeState();
            }
        } else if (view instanceof Button) {
            int id = view.getId();
            if (id == org.calnolin.printplugin.R.id.btn_agree) {
                // log analytics opt in/opt out
                analytics.saveOptIn(analyticsCheck.isChecked());
                acceptAgreement();
            } else if (view.getId() == org.calnolin.printplugin.R.id.btn_dont_agree) {
                showExitWarning();
            }
        }
    }
}
