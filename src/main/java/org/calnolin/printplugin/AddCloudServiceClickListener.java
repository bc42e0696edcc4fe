/*
 * Click handler for the private services screen that opens AddPrivateCloudServiceActivity, using
 * that screen's activity both as the Intent's context and to start it.
 */
package org.calnolin.printplugin;

import android.content.Intent;
import android.view.View;

final class AddCloudServiceClickListener implements View.OnClickListener {

    private final ManagePrivateServicesActivity activity;

    AddCloudServiceClickListener(ManagePrivateServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(activity, AddPrivateCloudServiceActivity.class);
        activity.startActivity(intent);
    }

}
