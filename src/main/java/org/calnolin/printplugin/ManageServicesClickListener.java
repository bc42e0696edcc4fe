/*
 * Click handler that opens ManagePrivateServicesActivity from the private cloud printers screen.
 * Unlike the add-service handler, it keeps the current screen open, so the back key returns to it.
 */
package org.calnolin.printplugin;

import android.content.Intent;
import android.view.View;

final class ManageServicesClickListener
        implements View.OnClickListener {
    private final PrivateCloudPrintersActivity activity;

    ManageServicesClickListener(PrivateCloudPrintersActivity privateCloudPrintersActivity) {
        this.activity = privateCloudPrintersActivity;
    }

    @Override
    public final void onClick(View view) {
        PrivateCloudPrintersActivity privateCloudPrintersActivity = this.activity;
        privateCloudPrintersActivity.startActivity(new Intent(privateCloudPrintersActivity, ManagePrivateServicesActivity.class));
    }
}
