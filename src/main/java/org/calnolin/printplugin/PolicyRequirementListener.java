package org.calnolin.printplugin;

import android.os.Bundle;

import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.PrintPolicyListener;

/**
 * PrintPolicyListener that shows a policy dialog when a print policy
 * requirement is reported.
 */
public final class PolicyRequirementListener implements PrintPolicyListener {

    /**
     * Taken from the service once at construction and used for every later accept or cancel.
     */
    private CalnolinCore printCore;
    private CalnolinPrintService printService;
    private PolicyDialog policyDialog;

    /**
     * Create new PolicyRequirementListener using CalnolinCore and CalnolinPrintService
     * @param printService Reference to the CalnolinPrintService in use
     */
    public PolicyRequirementListener(CalnolinPrintService printService) {
        this.printService = printService;
        this.printCore = printService.core;
    }

    /**
     * Method called when the CalnolinCore is notifying us we have a print policy
     * requirement to process
     * @param bundle print policy bundle created by CalnolinCore
     */
    @Override
    public void onPolicyRequirement(final Bundle bundle) {

        // A null bundle is ignored and any dialog already showing stays up.
        if (bundle != null) {

            // dismiss prior dialog instance if one already exists
            if (policyDialog != null) {
                // Dismissing the old dialog fires its dismiss listener, which cancels that earlier
                // requirement before the new dialog is created.
                policyDialog.dialog.dismiss();
                policyDialog = null;
            }

            policyDialog = new PolicyDialog(printService, bundle, new PolicyDialog.PolicyDialogListener() {

                @Override
                public void onAccepted() {
                    // accept print policy
                    printCore.acceptPrintPolicy();
                }

                @Override
                public void onCancelled() {
                    // cancel print policy
                    printCore.cancelPrintPolicy();
                }
            });
        }
    }
}
