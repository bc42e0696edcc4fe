/*
 * Binds a SwitchItem to a separator row: the label goes into the TextView, and the item's value
 * picks one of four states for the search switch. Both views are looked up once in the
 * constructor, so each bind only updates them.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.calnolin.printplugin.R;

import app.printui.PrinterListFragment;

/**
 * View holder for a separator with a search switch.
 */
public final class SeparatorViewHolder extends RecyclerView.ViewHolder implements PrinterListFragment.ListItemListener {
  public final TextView separatorView;
  public final SwitchCompat searchSwitch;

  /**
   * Construct a SeparatorViewHolder.
   *
   * @param itemView View for setting and styling the separator.
   */
  public SeparatorViewHolder(View itemView) {
    super(itemView);
    this.separatorView = (TextView)itemView.findViewById(R.id.separator);
    this.searchSwitch = (SwitchCompat)itemView.findViewById(R.id.switch_search);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void onItemClick(PrinterListFragment.ListItem item) {
    // Only SwitchItem entries can be bound here; any other ListItem fails the cast with
    // ClassCastException.
    SwitchItem switchItem = (SwitchItem) item;

    separatorView.setText(switchItem.label);
    // 0: hidden, 1: shown but disabled, 2: enabled and off, 3: enabled and on.
    switch(switchItem.value) {
      case 1:
        this.searchSwitch.setVisibility(View.VISIBLE);
        this.searchSwitch.setEnabled(false);
        // The listener is removed before setChecked, so forcing the switch off does not reach a
        // listener left over from an earlier bind.
        this.searchSwitch.setOnCheckedChangeListener(null);
        this.searchSwitch.setChecked(false);
        break;
      case 3:
        this.searchSwitch.setVisibility(View.VISIBLE);
        this.searchSwitch.setEnabled(true);
        // The item's listener is attached first, so if setChecked changes the state during
        // binding, that listener is called.
        this.searchSwitch.setOnCheckedChangeListener(switchItem.checkedListener);
        this.searchSwitch.setChecked(true);
        break;
      case 2:
        this.searchSwitch.setVisibility(View.VISIBLE);
        this.searchSwitch.setEnabled(true);
        this.searchSwitch.setOnCheckedChangeListener(switchItem.checkedListener);
        this.searchSwitch.setChecked(false);
        break;
      case 0:
        // A hidden row keeps its earlier listener and checked state, and a value outside 0 to 3
        // leaves the switch exactly as it was.
        this.searchSwitch.setVisibility(View.GONE);
        this.searchSwitch.setEnabled(false);
    }
  }
}
