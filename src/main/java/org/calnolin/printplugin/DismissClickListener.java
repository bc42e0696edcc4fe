/*
 * Dialog button listener whose only action is dismissing the dialog that was clicked.
 */
package org.calnolin.printplugin;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
