package app.ui2;

import android.content.DialogInterface;

/**
 * Dialog button handler that cancels the dialog for type 0 and does nothing otherwise.
 */
public final class DialogButtonHandler implements DialogInterface.OnClickListener {
  public final int type;

  public DialogButtonHandler(int type) {
    this.type = type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch(type) {
      case 0:
        // Type 0 falls through to the return after cancelling. Other types ignore the click.
        dialog.cancel();
      default:
        return;
    }
  }
}
