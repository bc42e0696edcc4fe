package app.ui2;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.calnolin.printplugin.R;

/**
 * PopupMenu with icons
 */

public final class IconPopupMenu extends PopupMenu {

  public IconPopupMenu(Activity activity, FloatingActionButton anchor) {
    super(new ContextThemeWrapper(activity, R.style.PopupTheme), anchor);
    android.view.Menu menu = getMenu();
    // The instanceof test is true for any non-null menu, so it only guards against null.
    if (menu instanceof MenuBuilder) ((MenuBuilder)menu).setOptionalIconsVisible(true);
  }
}
