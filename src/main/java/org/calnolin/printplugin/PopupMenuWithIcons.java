package org.calnolin.printplugin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.View;

/**
 * A PopupMenu that shows icons on its items.
 */

public final class PopupMenuWithIcons extends PopupMenu {

    public PopupMenuWithIcons(@NonNull Context context, @NonNull View anchor) {
        super(new ContextThemeWrapper(context, R.style.PopupTheme), anchor);

        if (getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) getMenu()).setOptionalIconsVisible(true);
        }
    }

}
