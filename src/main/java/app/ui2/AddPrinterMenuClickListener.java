/*
 * Shows the home screen's add-printer popup when its button is clicked. Each click builds a new
 * IconPopupMenu anchored on the add button and inflates R.menu.home_add_printer_menu into it. It
 * then attaches an object built from the activity, the number 2 and the printer list, and shows
 * the popup.
 */
package app.ui2;

import android.app.Activity;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.R;

public final class AddPrinterMenuClickListener implements View.OnClickListener {
    public final FloatingActionButton addButton;

    public final Activity activity;
    /**
     * Kept by reference and passed on at every click, so each popup gets the caller's current
     * list.
     */
    public final List printers;

    public AddPrinterMenuClickListener(Activity activity, FloatingActionButton floatingActionButton, ArrayList arrayList) {
        this.activity = activity;
        this.addButton = floatingActionButton;
        this.printers = arrayList;
    }

    @Override
    public final void onClick(View view) {
        int i = HomeActivity.NONE;
        IconPopupMenu iconPopupMenu = new IconPopupMenu(this.activity, this.addButton);
        new j.f_2(iconPopupMenu.a).inflate(R.menu.home_add_printer_menu, iconPopupMenu.b);
        iconPopupMenu.d = new k2.j_2(this.activity, 2, this.printers);
        // The popup is shown only through this branch, and the throw, as its message says, stops
        // it from being used without an anchor.
        if (!iconPopupMenu.c.b()) {
            if (iconPopupMenu.c.f == null) {
                throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
            }
            iconPopupMenu.c.d(0, 0, false, false);
        }
    }
}
