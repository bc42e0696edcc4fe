/*
 * Click handler that shows the popup menu it was built with by passing it to
 * ServiceAdapter.showMenu.
 */
package org.calnolin.printplugin;

import android.support.v7.widget.PopupMenu;
import android.view.View;

final class ShowServiceMenuClickListener implements View.OnClickListener {

    private final PopupMenu menu;

    ShowServiceMenuClickListener(PopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {
        ManagePrivateServicesActivity.ServiceAdapter.showMenu(menu);
    }

}
