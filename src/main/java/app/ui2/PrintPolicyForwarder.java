/*
 * Shows print-policy requirements reported by the print library to the user as a notification. It
 * tells CalnolinCore to accept the policy when the notification's broadcast arrives.
 */
package app.ui2;

import android.os.Bundle;
import android.print.PrinterId;

import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.PrintPolicyListener;
import org.calnolin.printplugin.CalnolinPrintService;

public final class PrintPolicyForwarder implements PrintPolicyListener {
    public final CalnolinCore core;
    public final CalnolinPrintService printService;

    public PrintPolicyForwarder(CalnolinPrintService service) {
        this.printService = service;
        this.core = service.core;
    }

    /**
     * A null bundle is ignored. Otherwise a PrintPolicyNotifier is built, which registers its
     * receiver and shows the notification in its constructor. Its listener forwards acceptance to
     * the core captured at construction.
     */
    @Override
    public final void onPolicyRequirement(Bundle bundle, PrinterId printerId, String jobName) {
        if (bundle != null) {
            new PrintPolicyNotifier(printService, bundle, printerId, jobName, new PrintPolicyNotifier.PolicyListener() {
                @Override // app.ui2.PrintPolicyNotifier.PolicyListener
                public void acceptPrintPolicy() {
                    core.acceptPrintPolicy();
                }
            });
        }
    }
}
