package callback;

import java.util.ArrayList;

import org.calnolin.printplugin.AdditionalMediaDialog;
import org.calnolin.printplugin.AdvancedPrintOptionsActivity;

/**
 * One callback class for several screens; kind selects the target's type. Kind 9: the print
 * options screen shows the additional media sizes chosen in AdditionalMediaDialog.
 */
public final class PrintServiceCallback implements AdditionalMediaDialog.MediaSelectionListener {
    public final int kind;
    public final Object target;

    public PrintServiceCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMediaSizesSelected(ArrayList<String> sizes) {
        ((AdvancedPrintOptionsActivity) target).setAdditionalMediaSummary(sizes);
    }
}
