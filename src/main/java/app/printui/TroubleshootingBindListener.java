package app.printui;

import android.view.View;
import android.widget.TextView;

import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.PrintStatistics;
import org.calnolin.printplugin.R;
import org.calnolin.util.ServiceBinding;

/**
 * What the {@link TroubleshootingFragment} does after binding with the {@link CalnolinPrintService}.
 */
public final class TroubleshootingBindListener implements ServiceBinding.BindListener {

    public final TroubleshootingFragment owner;

    public final TextView view;

    public TroubleshootingBindListener(TroubleshootingFragment owner, TextView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onBound(Object service) {
        CalnolinPrintService printService = (CalnolinPrintService) service;
        // When SSL is required, show the extra step with its links; otherwise hide it
        if (printService.jobOptionsProvider.getDefaultJobOptions().getSslRequired() == 1) {
            // The step text's placeholder is filled with the literal "general_settings". The
            // owner's clickListener handles the resulting links.
            String general_settings = "general_settings";
            view.setText(owner.x(R.string.troubleshooting_step7, general_settings));
            PrintStatistics.setupClickableLinks(view, owner.clickListener);
        } else {
            // Without the SSL requirement the step is hidden entirely, not left empty.
            view.setVisibility(View.GONE);
        }
    }
}
