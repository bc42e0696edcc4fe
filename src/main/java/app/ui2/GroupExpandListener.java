package app.ui2;

import android.widget.ExpandableListView;

import org.calnolin.printplugin.ActivityAndroidPrintSettings;

/**
 * When a group is expanded we remember its position so that if another group is expanded
 * we can then collapse this one, so that only one group is expanded at a time.
 */
public final class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
  public final ActivityAndroidPrintSettings activity;

  public GroupExpandListener(ActivityAndroidPrintSettings activity) {
    this.activity = activity;
  }

  @Override
  public final void onGroupExpand(int groupPosition) {
    // -1 means no group is expanded yet. Re-expanding the group already recorded collapses
    // nothing.
    if ((activity.expandedGroupPosition != -1) && (groupPosition != activity.expandedGroupPosition)) {
      activity.expandableListView.collapseGroup(activity.expandedGroupPosition);
    }
    activity.expandedGroupPosition = groupPosition;
  }
}
