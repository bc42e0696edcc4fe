/*
 * Click handler for the floating action button that opens the add-printer menu through
 * HomeActivity.showAddPrinterMenu, passing the stored activity, the button and the services list
 * it was built with.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

final class FabClickListener implements View.OnClickListener {

    private final Activity activity;
    private final FloatingActionButton fab;
    private final List services;

    FabClickListener(Activity activity, FloatingActionButton fab, List services) {
        this.activity = activity;
        this.fab = fab;
        this.services = services;
    }

    @Override
    public final void onClick(View view) {
        HomeActivity.showAddPrinterMenu(activity, fab, services);
    }

}
