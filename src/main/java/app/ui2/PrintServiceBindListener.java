/*
 * Callback that ServiceBinding runs once the print service is bound; it rewrites a row of the
 * settings screen's About section in place.
 */
package app.ui2;

import java.util.List;

import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.R;
import org.calnolin.util.ServiceBinding;

/**
 * Once bound to CalnolinPrintService, shows the default job's requesting user as the first item of
 * the About section.
 */
public final class PrintServiceBindListener implements ServiceBinding.BindListener {
    public final ActivityAndroidPrintSettings settings;

    public PrintServiceBindListener(ActivityAndroidPrintSettings settings) {
        this.settings = settings;
    }

    @Override 
    public void onBound(Object instance) {
        CalnolinPrintService printService = (CalnolinPrintService) instance;
        final CalnolinJobOptions options = printService.core.getDefaultJobOptions();

        ActivityAndroidPrintSettings settings = this.settings;
        // Row 0 is replaced, not inserted, so the About list must already hold at least one item
        // or set throws. The same list object is then put back under the About title key.
        final List<EditableSetting> list = settings.sectionItems.get(settings.getString(R.string.menu_about));
        list.set(0, new EditableSetting(settings.getString(R.string.calnolin_job_originating_user_name), options.getRequestingUser()));
        settings.sectionItems.put(settings.getString(R.string.menu_about), list);
    }
}
