/*
 * Button handler for a DialogHost's dialog: it sets owner.dismissedByButton before dismissing
 * owner.dialog, so the flag is already true when the dismissal happens.
 */
package app.ui2;

import android.content.DialogInterface;

import org.calnolin.printplugin.DialogHost;

public final class DismissClickListener2 implements DialogInterface.OnClickListener {
    public final DialogHost owner;

    public DismissClickListener2(DialogHost owner
    ) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.dismissedByButton = true;
        owner.dialog.dismiss();
    }
}
