/*
 * Shows the license, privacy and analytics consent screen and records the user's choice before
 * handing off to an optional follow-up intent. onCreateView wires every checkbox and both buttons
 * to onClick, and sends taps on the link text of each notice to LegalNoticeActivity with a
 * notice-type extra. The agree button is enabled only while the license and privacy boxes are both
 * checked; the analytics box only sets the tracker's analytics flag. Agreeing either runs
 * acceptEula at once or, when the application reports that an overlay permission is needed, first
 * shows a dialog leading to the overlay permission settings. Declining shows a warning whose
 * dismissal clears the accepted flag and finishes with RESULT_CANCELED, and onStart skips the
 * screen when acceptance is already stored.
 */
package org.calnolin.printplugin.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import org.calnolin.printplugin.EventLogger;
import org.calnolin.printplugin.IntentHelper;
import org.calnolin.printplugin.LegalNoticeActivity;
import org.calnolin.printplugin.CalnolinApplication;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.R;

/**
 * Class that displays the Calnolin Plugin EULA
 */
public class EulaFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept so onDestroy can dismiss either dialog if it is still open; each stays null until its
     * dialog is first built.
     */
    private AlertDialog overlayPermissionDialog;
    private AlertDialog eulaWarningDialog;

    /**
     * Started by acceptEula when set; read from the "next_intent_key" argument and left null when
     * that argument is missing or is not an Intent.
     */
    private Intent nextIntent;
    /**
     * Enabled only through updateAgreeState, so it follows whether both required boxes are
     * checked.
     */
    private Button agreeButton;

    private CheckBox licenseCheckBox;
    private CheckBox privacyCheckBox;
    /**
     * Optional consent: its state feeds tracker.setAnalyticsEnabled when the user agrees and never
     * affects the agree button.
     */
    private CheckBox analyticsCheckBox;
    /**
     * Mirrors the combined state of the license and privacy boxes, and when clicked pushes its own
     * state to all four boxes.
     */
    private CheckBox selectAllCheckBox;

    EventLogger tracker;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {

        tracker = EventLogger.getInstance(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        tracker.logScreen("eulaFragment");

        View view = inflater.inflate(R.layout.calnolin_agreement_fragment, container, false);
        if (getArguments() != null) {
            // The instanceof check keeps a Parcelable of another type under this key from causing
            // a ClassCastException; such a value yields null, just like a missing key.
            Parcelable extra = getArguments().getParcelable("next_intent_key");
            nextIntent = (extra instanceof Intent) ? (Intent) extra : null;

            // Mirrors the whole layout around the vertical axis when asked; a missing flag reads
            // as false.
            boolean rotateView = getArguments().getBoolean("rotate_view");
            if (rotateView) {
                view.setRotationY(180);
            }
        }

        licenseCheckBox = view.findViewById(R.id.chk_license_agreement);
        privacyCheckBox = view.findViewById(R.id.chk_privacy_policy);
        analyticsCheckBox = view.findViewById(R.id.chk_analytics);
        selectAllCheckBox = view.findViewById(R.id.chk_select_all);
        licenseCheckBox.setOnClickListener(this);
        privacyCheckBox.setOnClickListener(this);
        analyticsCheckBox.setOnClickListener(this);
        selectAllCheckBox.setOnClickListener(this);

        agreeButton = view.findViewById(R.id.btn_agree);
        Button noAgreeButton = view.findViewById(R.id.btn_dont_agree);
        agreeButton.setOnClickListener(this);
        noAgreeButton.setOnClickListener(this);

// Link to the eula and privacy policy
        TextView licenseTextView = view.findViewById(R.id.txt_license_agreement);
        TextView privacyTextView = view.findViewById(R.id.txt_privacy_policy);
        TextView analyticsTextView = view.findViewById(R.id.txt_analytics);
        // Forces the analytics row visible whatever the layout's default is.
        view.findViewById(R.id.layout_analytics).setVisibility(View.VISIBLE);

        // One listener serves all three text views: the clicked link string is compared with the
        // license and privacy link resources, and anything else falls through to the analytics
        // notice. For example, a tap on the link_privacy text opens LegalNoticeActivity with
        // notice-type privacy and logs privacyPolicy.
        IntentHelper.LinkListener licenseListener = new IntentHelper.LinkListener() {
            @Override public final void onLinkClicked(String s) {
                // A click can arrive after the fragment is detached, when there is no activity to
                // start from.
                if (getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), LegalNoticeActivity.class);
                if (getString(R.string.link_license).equals(s)) {
                    intent.putExtra("notice-type", "eula");
                    tracker.logEvent("eula", "licenseAgreement");
                } else if (getString(R.string.link_privacy).equals(s)) {
                    intent.putExtra("notice-type", "privacy");
                    tracker.logEvent("eula", "privacyPolicy");
                } else {
                    intent.putExtra("notice-type", "analytics");
                    tracker.logEvent("eula", "analyticsPolicy");
                }
                getActivity().startActivity(intent);
            }
        };
        // Each notice string takes its link text as a format argument, so the text shown matches
        // the string the listener compares against.
        licenseTextView.setText(getString(R.string.calnolin_license_agreement,
                getString(R.string.link_license)));
        IntentHelper.setLinkListener(licenseTextView, licenseListener);

        privacyTextView.setText(getString(R.string.calnolin_privacy_policy,
                getString(R.string.link_privacy)));
        IntentHelper.setLinkListener(privacyTextView, licenseListener);

        analyticsTextView.setText(getString(R.string.calnolin_app_analytics,
                getString(R.string.link_analytics)));

        IntentHelper.setLinkListener(analyticsTextView, licenseListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-derives the agree button and select-all state from the checkboxes each time the
        // fragment resumes, not only after clicks.
        updateAgreeState();
    }

    @Override
    public void onClick(View v) {
        // A checkbox has already toggled when its click listener runs, so isChecked reads the new
        // state.
        if (v instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) v;

            // Clicks on the analytics box hit the default case and change no button state.
            switch (v.getId()) {
                case R.id.chk_license_agreement:
                case R.id.chk_privacy_policy:
                    updateAgreeState();
                    break;
                case R.id.chk_select_all:

                    // Select-all copies its new state to every box; updateAgreeState then
                    // recomputes select-all from license and privacy, which gives the same value
                    // here. Ticking it with all boxes clear turns all four on and enables agree.
                    boolean isChecked = checkBox.isChecked();
                    selectAllCheckBox.setChecked(isChecked);
                    privacyCheckBox.setChecked(isChecked);
                    licenseCheckBox.setChecked(isChecked);
                    analyticsCheckBox.setChecked(isChecked);
                    updateAgreeState();
                    break;
                default:
                    break;
            }
        } else if (v instanceof Button) {
            switch (v.getId()) {
                case R.id.btn_agree:

                    // Firebase collection is switched on here whatever the analytics box says;
                    // that box only sets the tracker's flag. Both run before the detached check.
                    tracker.logEvent("eula", "eulaAccepted");
                    tracker.setAnalyticsEnabled(analyticsCheckBox.isChecked());
                    firebaseAnalytics.setAnalyticsCollectionEnabled(true);

                    if (getActivity() == null) {
                        return;
                    }

                    // When overlay permission is needed, the permission dialog's listeners take
                    // over instead of acceptEula running directly.
                    if (CalnolinApplication.needsOverlayPermission(getActivity())) {

                        CalnolinPrintService.onOverlayPermissionRequested();

                        overlayPermissionDialog = createOverlayPermissionDialog(getActivity());
                        // Cancelling with back accepts the EULA, which also finishes the activity.
                        overlayPermissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                acceptEula();
                            }
                        });
                        // Dismissal follows a cancel or a button press alike; it marks the EULA
                        // accepted and sets RESULT_OK without finishing the activity.
                        overlayPermissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialogInterface) {
                                if (getActivity() == null) {
                                    return;
                                }
                                CalnolinApplication application = (CalnolinApplication) getActivity()
                                        .getApplication();

                                if (!application.isEulaAccepted()) {
                                    application.setEulaAccepted(true);
                                }
                                getActivity().setResult(Activity.RESULT_OK);
                            }
                        });
                        overlayPermissionDialog.show();
                    } else {
                        acceptEula();
                    }
                    break;
                case R.id.btn_dont_agree:

                    // Declining only shows the warning; the accepted flag is cleared and the
                    // activity finished when that warning is dismissed.
                    tracker.logEvent("eula", "eulaDeclined");
                    showEulaWarning();
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A stored acceptance skips the screen by running acceptEula, which forwards to nextIntent
        // and finishes.
        if (((CalnolinApplication) getActivity().getApplication()).isEulaAccepted()) {
// Already agreed. Go directly to the next activity
            acceptEula();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving the fragment; the null checks cover
        // dialogs that were never built.
        if (overlayPermissionDialog != null) {
            overlayPermissionDialog.dismiss();
        }
        if (eulaWarningDialog != null) {
            eulaWarningDialog.dismiss();
        }
    }

    /**
     * Builds, but does not show, a dialog whose positive button opens the system overlay
     * permission screen for this package; that settings action exists from API 23. The result for
     * request code 1 returns to the given activity, and an ActivityNotFoundException on devices
     * lacking that screen is swallowed, so the dialog simply closes.
     */
    @TargetApi(23)
    public static AlertDialog createOverlayPermissionDialog(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.overlay_permission_title)
                .setMessage(R.string.overlay_permission_message)
                .setPositiveButton(R.string.overlay_permission_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Lowercasing with a fixed locale keeps the URI independent of the
                                // device language.
                                Uri packageUri = Uri.parse("package:" + activity.getPackageName()
                                        .toLowerCase(Locale.US));
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                packageUri);
                                intent.setData(packageUri);
                                try {
                                    activity.startActivityForResult(intent, 1);
                                } catch (ActivityNotFoundException e) {
// ignored
                                }
                            }
                        }).create();
        // Outside touches cannot close it; only back, which cancels, or a button can.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Only license and privacy are required: with both checked, agree is enabled and select-all
     * ticked; otherwise both are cleared, even when analytics is checked.
     */
    private void updateAgreeState() {
        boolean isAllChecked = privacyCheckBox.isChecked() && licenseCheckBox.isChecked();
        selectAllCheckBox.setChecked(isAllChecked);
        agreeButton.setEnabled(isAllChecked);
    }

    /**
     * Whether the warning closes through OK or back, its dismiss listener clears the accepted flag
     * and finishes with RESULT_CANCELED. The activity is captured once, so the listener does not
     * depend on the fragment still being attached.
     */
    public final void showEulaWarning() {
        if (getActivity() == null) {
            return;
        }
        final Activity activity = getActivity();
        eulaWarningDialog = new AlertDialog.Builder(activity)
                .setMessage(
                        getString(R.string.calnolin_eula_warning, getString(R.string.calnolin_app_name)))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialogInterface) {
                        ((CalnolinApplication) activity.getApplication()).setEulaAccepted(false);
                        activity.setResult(Activity.RESULT_CANCELED);
                        activity.finish();
                    }
                })
                .create();
        eulaWarningDialog.setCanceledOnTouchOutside(false);
        eulaWarningDialog.show();
    }

    /**
     * Stores acceptance, starts nextIntent if one was passed, then finishes with RESULT_OK. The
     * null check makes it a no-op once the fragment is detached, which matters because dialog
     * callbacks and onStart can call it.
     */
    final void acceptEula() {
        if (getActivity() == null) {
            return;
        }

        ((CalnolinApplication) getActivity().getApplication()).setEulaAccepted(true);

        if (nextIntent != null) {
            startActivity(nextIntent);
        }

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
