/*
 * Click handler that opens AddPrivateCloudServiceActivity from the private cloud printers screen
 * and then finishes that screen, so the back key will not return to it.
 */
package org.calnolin.printplugin;

import android.content.Intent;
import android.view.View;

final class AddServiceClickListener
        implements View.OnClickListener {
    private final PrivateCloudPrintersActivity activity;

    AddServiceClickListener(PrivateCloudPrintersActivity privateCloudPrintersActivity) {
        this.activity = privateCloudPrintersActivity;
    }

    @Override
    public final void onClick(View view) {
        PrivateCloudPrintersActivity privateCloudPrintersActivity = this.activity;
        privateCloudPrintersActivity.startActivity(new Intent(privateCloudPrintersActivity, AddPrivateCloudServiceActivity.class));
        this.activity.finish();
    }
}
