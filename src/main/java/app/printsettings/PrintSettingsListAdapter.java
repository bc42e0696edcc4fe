/*
 * Shows grouped print settings in an expandable list, with group titles taken from groups and each
 * group's rows from childrenByGroup under that title. getChildType picks a row layout from fixed
 * group and child positions, and getChildView fills the row to match: a title with its value, a
 * title and value with a checkbox, or a title alone with extra padding. Toggling a checkbox row
 * flips the setting's checked flag in the activity's settings collections, reached through the
 * handler passed in. The change is saved to shared preferences when the row sits at one of two
 * known positions.
 */
package app.printsettings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.Analytics;
import org.calnolin.printplugin.R;

import app.ui2.DialogButtonListener;
import app.ui2.EditableSetting;

public final class PrintSettingsListAdapter extends BaseExpandableListAdapter {

    public final List<String> groups;
    /**
     * Every key in groups needs an entry here, because the count and child lookups read it without
     * a null check.
     */
    public final Map<String, List<EditableSetting>> childrenByGroup;
    /**
     * Holds the SettingsChangeHandler given to the constructor; the checkbox click casts it back
     * to that type to reach the activity.
     */
    public final SettingsChangeListener listener;

    public PrintSettingsListAdapter(List<String> groups, Map<String,
            List<EditableSetting>> childrenByGroup,
            ActivityAndroidPrintSettings.SettingsChangeHandler listener) {

        this.childrenByGroup = childrenByGroup;
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String groupKey = groups.get(groupPosition);
        return childrenByGroup.get(groupKey).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String groupKey = groups.get(groupPosition);
        return childrenByGroup.get(groupKey).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        String title = (String) getGroup(groupPosition);

        convertView = convertView == null ? inflater.inflate(R.layout
                        .settings_expandable_list_group_item, null) : convertView;
        TextView titleView = (TextView) convertView.findViewById(R.id.txt_title);
        // Group titles are set bold on every bind, whether the view was reused or freshly
        // inflated.
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(title);

        return convertView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        String groupKey = groups.get(groupPosition);
        EditableSetting setting = childrenByGroup.get(groupKey).get(childPosition);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The type is stored as the row's tag and decides which views below are shown; type 3
        // matches no case and leaves the layout as inflated.
        Integer type = getChildType(groupPosition, childPosition);
        // Inflating a fresh row on each call means no view hidden by an earlier bind is still
        // hidden when the type switch below runs.
        convertView = inflater.inflate(R.layout.view_custom_settings_item,
                null);
        convertView.setTag(type);

        TextView titleView = (TextView) convertView.findViewById(R.id.txt_title);
        TextView selectionView = (TextView) convertView.findViewById(R.id
                .txt_selection);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cbx_content);

        switch (type) {
            case 0:
                checkBox.setVisibility(View.GONE);
                titleView.setText(setting.key);
                selectionView.setText(setting.value);
                break;
            case 1:
                titleView.setText(setting.key);
                selectionView.setText(setting.value);
                checkBox.setChecked(setting.checked);
                // The tag encodes the row as "group,child", for example "3,8" for the analytics
                // row.
                checkBox.setTag(String.valueOf(groupPosition) + "," + String.valueOf
                        (childPosition));

                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityAndroidPrintSettings.SettingsChangeHandler handler =
                                (ActivityAndroidPrintSettings.SettingsChangeHandler) listener;
                        ActivityAndroidPrintSettings settings = handler.activity;
                        HashMap settingsMap = settings.settingsMap;
                        ArrayList settingsGroups = settings.settingsGroups;
                        // The setting is looked up again at click time from the activity's
                        // settingsMap, using the group name found at
                        // settingsGroups[groupPosition].
                        List groupSettings = (List) settingsMap.get(settingsGroups.get(groupPosition));
                        EditableSetting changed = (EditableSetting) groupSettings.get(childPosition);
                        // The new value is the stored flag inverted, not a value read from the
                        // checkbox.
                        boolean checked = !changed.checked;
                        changed.checked = checked;
                        SharedPreferences preferences = h1.a.a(settings);
                        String key;
                        // Only two positions are saved: (0,5) under the stay-connected key and
                        // (3,8) under the analytics key. These must match the positions
                        // getChildType reports as type 1, so moving a row means changing both
                        // places.
                        if (groupPosition == 0 && childPosition == 5) {
                            key = settings.getString(R.string.preference_key_stay_connected);
                        } else if (groupPosition == 3 && childPosition == 8) {
                            key = settings.getString(R.string.calnolin_preference_key__analytics_enabled);
                            // The tracking call runs on each toggle of this row, in either
                            // direction, before the preference is written.
                            Analytics.getInstance(settings).track("settingsScreen", true);
                            if (!checked) {
                                // non-cancelable message shown when analytics is turned off
                                androidx.appcompat.app.d_2.a builder =
                                        new androidx.appcompat.app.d_2.a(settings);
                                AlertController.b_2 params = builder.a;
                                params.m = false;
                                params.f = settings.getString(R.string.exit_app_message,
                                        settings.getString(R.string.calnolin_analytics_title),
                                        settings.getString(R.string.calnolin_app_name));
                                builder.d(android.R.string.ok, new DialogButtonListener(0, handler));
                                builder.g();
                            }
                        } else {
                            // Other checkbox rows get an empty key, which the check below uses to
                            // skip the write, so their change stays only in the setting object.
                            key = "";
                        }
                        if (!key.isEmpty()) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(key, checked);
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background, without returning a result.
                            editor.apply();
                        }
                    }
                });
                break;
            case 2:
                // Type 2 rows show only the title, with extra top and bottom padding given in
                // pixels.
                convertView.setPadding(0, 25, 0, 30);
                titleView.setText(setting.key);
                selectionView.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupTypeCount() {
        return 5;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildTypeCount() {
        return 3;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Maps fixed positions to row types: 0 is a title with its value, 1 is a checkbox row and
        // 2 is a title alone. For example, group 0 child 5 gives 1, group 3 child 4 gives 2 and
        // group 4 child 0 gives 2, while positions not listed, such as group 1 child 3, give 3.
        switch (groupPosition) {
            case 0:
                switch (childPosition) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return 0;

                    case 5:
                        return 1;
                }
                break;
            case 1:
            case 2:
                switch (childPosition) {
                    case 0:
                    case 1:
                    case 2:
                        return 0;
                }
                break;
            case 3:
                switch (childPosition) {
                    case 0:
                    case 1:
                        return 0;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return 2;

                    case 8:
                        return 1;
                }
            case 4:
            case 5:
                switch (childPosition) {
                    case 0:
                        return 2;
                }
                break;
        }
        return 3;
    }
    public interface SettingsChangeListener {

    }
}
