package org.calnolin.printplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Calnolin Info Activity that handles the display of Calnolin Informational data.
 * When needed it also asks the user for the EULA and analytics approvals
 * in a single dialog.
 */
public class CalnolinInfoActivity extends Activity {

    /** Key used to launch the CalnolinInfoActivity in dialog only mode. */
    public static final String EXTRA_DIALOG_ONLY = "dialog-only";

    /** Specifies if the activity was launched only to show the approvals dialog. */
    private boolean mDialogOnly;

    private ApprovalsDialog mApprovalsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calnolin_info);

        // Reported on every creation, including dialog-only launches.
        Analytics.getInstance(getApplication()).logScreen(this, "calnolinInfoActivity");

        Button close = (Button) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Dialog-only mode never loads the web content, so only the approvals dialog is shown to
        // the user.
        mDialogOnly = getIntent().getBooleanExtra(EXTRA_DIALOG_ONLY, false);
        if (mDialogOnly) {
            // In Dialog mode we hide the close button.  The user can exit by 
            // either denying or accepting the TOS.
            close.setVisibility(View.GONE);
        } else {
            loadWebviewContent();
        }
    }

    private void loadWebviewContent() {
        WebView calnolinInfoWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = calnolinInfoWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);

        // Large and extra-large screens get one and a half times the font size, so a default of 16
        // becomes 24.
        if(isTablet())
            settings.setDefaultFontSize((int)(settings.getDefaultFontSize()*1.5));

        String calnolinAllianceDescription = getString(R.string.calnolin_info_description,
                getString(R.string.calnolin_alliance_title));
        String calnolinInfo = getString(R.string.calnolin_info, getReleaseName(), calnolinAllianceDescription);
        // An empty resource string leaves the web view blank instead of loading empty HTML.
        if(!TextUtils.isEmpty(calnolinInfo))
            calnolinInfoWebView.loadDataWithBaseURL(null, calnolinInfo, "text/html", "utf-8", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final CalnolinApplication app = (CalnolinApplication) getApplication();
        final boolean needEula = app.shouldShowEula();
        // Built on every resume, because onStop closes the dialog; it reappears until both
        // approvals are recorded.
        if (!app.isAnalyticsOptInKnown() || needEula) {
            mApprovalsDialog = new ApprovalsDialog(this, needEula, new ApprovalsDialog.ApprovalListener() {
                @Override
                public void onComplete(boolean eulaApproved) {
                    // Analytics decision is recorded unless the Eula was rejected.
                    if (!needEula || eulaApproved) {
                        app.setAnalyticsKnown();
                    }
                    if (needEula) {
                        app.setEulaAccepted(eulaApproved);
                        if (!eulaApproved) {
                            // A rejected EULA finishes the activity in either mode.
                            finish();
                        }
                    }

                    if (mDialogOnly) {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing here and clearing the field lets onResume build a fresh dialog if approvals are
        // still pending.
        if (mApprovalsDialog != null) {
            mApprovalsDialog.close();
            mApprovalsDialog = null;
        }
    }

    private String getReleaseName() {
        // Keeps the text before the first '-', so "2.1.10-rc1" gives "2.1.10"; without a '-' the
        // name is returned as is.
        String versionName = "2.1.10";
        int index=versionName.indexOf("-");
        return (index == -1 ? versionName : versionName.substring(0, index));
    }

    private boolean isTablet() {
        Configuration config = getResources().getConfiguration();
        // True for the large and extra-large screen size buckets.
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Starts this activity.
     * @param fromDialog Specifies if only the dialog for the user to give his approvals should be shown.
     */
    public static void start(Context context, boolean fromDialog) {
        // NEW_TASK is required when the context is not an Activity.
        context.startActivity(new Intent(context, CalnolinInfoActivity.class)
                .putExtra(EXTRA_DIALOG_ONLY, fromDialog)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
