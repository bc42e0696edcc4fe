/*
 * Button handler inside a EULA bottom sheet that dismisses the sheet and then passes its stored
 * index to the activity's showNextStep.
 */
package app.ui2;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.calnolin.printplugin.EulaActivity;

public final class EulaDismissListener implements View.OnClickListener {
    public final EulaActivity activity;
    public final BottomSheetDialog dialog;
    public final int index;

    public EulaDismissListener(EulaActivity eulaActivity, BottomSheetDialog dialog, int index) {
        this.activity = eulaActivity;
        this.dialog = dialog;
        // The index is fixed at construction, so each sheet's button always reports the step it
        // was built for.
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        EulaActivity eulaActivity = this.activity;
        eulaActivity.getClass();
        this.dialog.dismiss();
        this.activity.showNextStep(this.index);
    }
}
