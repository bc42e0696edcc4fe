package app.dialogs;

import android.view.View;

import app.ui2.FinishingOptionsDialog;

/**
 * A dialog button's click; action selects the target's type. Action 2: OK of the finishing dialog
 * marks its options changed before dismissing, so onDismiss writes them back.
 */
public final class DialogButtonAction implements View.OnClickListener {
    public final int action;
    public final Object target;

    public DialogButtonAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        FinishingOptionsDialog target = (FinishingOptionsDialog) this.target;
        target.optionsChanged = true;
        target.dismiss();
    }
}
