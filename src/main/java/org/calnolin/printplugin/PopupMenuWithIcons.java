/*
 * Popup menu themed with PopupTheme that turns on item icons when its menu is backed by a
 * MenuBuilder; with any other menu type the icons stay hidden.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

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
