/*
 * Click handler that delegates to HomeActivity.addWifiPrinter with the activity it was built with.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.view.View;

final class HomeButtonClickListener implements View.OnClickListener {

    private final Activity activity;

    HomeButtonClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        HomeActivity.addWifiPrinter(activity);
    }

}
