/*
 * Lets the user choose stapling, punching, folding, binding, saddle stitch and jog offset for a
 * job and writes the choices into the calling activity's jobOptions. onCreateDialog reads
 * supported options, stored selections and orientation from the fragment arguments, builds the
 * three spinner adapters, and for staple, punch and fold shows either a switch or a spinner. Each
 * spinner or switch change enters onOptionChanged, which records it, rebuilds the label lists from
 * the full option lists and reapplies the exclusion rules in a fixed order. The OK and Cancel
 * buttons set accepted before dismissing, and onDismiss converts labels and switch states back to
 * option values with findValue only when accepted.
 */
package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted by an AdvancedPrintOptionsActivity, because onDismiss casts getActivity() to it
 * when accepted. The fragment itself is the listener for every spinner and switch.
 */
public final class FinishingDialogFragment extends DialogFragment implements Spinner.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    private Spinner stapleSpinner; private Switch stapleSwitch; private TextView stapleSwitchState;
    private Spinner punchSpinner; private Switch punchSwitch; private TextView punchSwitchState;
    private Spinner foldSpinner; private Switch foldSwitch; private TextView foldSwitchState;
    private Switch bindSwitch; private TextView bindState;
    private Switch saddleStitchSwitch; private TextView saddleStitchState;
    private Switch jogOffsetSwitch; private TextView jogOffsetState;
    /**
     * Option values from the arguments. The label lists are recomputed from these on every change,
     * so labels removed by one rule come back once that rule no longer applies.
     */
    private ArrayList<Integer> stapleOptions;
    private ArrayList<Integer> punchOptions;
    private ArrayList<Integer> foldOptions;
    private ArrayList<String> stapleLabels;
    private ArrayList<String> punchLabels;
    private ArrayList<String> foldLabels;
    /**
     * Maps from option value to string-resource label, chosen by orientation in onCreateDialog;
     * fold always uses PrintAttributeLabels.foldTypes.
     */
    private Map<Integer, Integer> stapleValues;
    private Map<Integer, Integer> punchValues;
    /**
     * Label text last chosen in each spinner; refreshSpinner uses it to reselect the same entry
     * after the label list is rebuilt.
     */
    private String stapleSelection;
    private String punchSelection;
    private String foldSelection;
    /**
     * Each adapter is created once over the first label list, and refreshSpinner replaces its
     * contents on every change.
     */
    private ArrayAdapter<String> stapleAdapter;
    private ArrayAdapter<String> punchAdapter;
    private ArrayAdapter<String> foldAdapter;
    private LinearLayout stapleSpinnerLayout;
    private FrameLayout stapleSwitchLayout;
    private LinearLayout punchSpinnerLayout;
    private FrameLayout punchSwitchLayout;
    private LinearLayout foldSpinnerLayout;
    private FrameLayout foldSwitchLayout;
    private FrameLayout bindLayout;
    private FrameLayout saddleStitchLayout;
    private FrameLayout jogOffsetLayout;
    /**
     * Read once from the arguments and used only to hide the layouts of unsupported options.
     */
    private boolean stapleSupported = false;
    private boolean punchSupported = false;
    private boolean foldSupported = false;
    private boolean bindSupported = false;
    private boolean saddleStitchSupported = false;
    private boolean jogOffsetSupported = false;
    /**
     * Written by AcceptClickListener and DeclineClickListener just before dismissing; onDismiss
     * reads it. Stays false when the dialog is cancelled by the back key.
     */
    boolean accepted = false;
    /**
     * Switch states kept apart from the widgets, so the rules in onOptionChanged can read them
     * while listeners are detached; updateSwitchStates pushes them to the views.
     */
    private boolean stapleOn = false;
    private boolean punchOn = false;
    private boolean foldOn = false;
    private boolean bindOn = false;
    private boolean saddleStitchOn = false;
    private boolean jogOffsetOn = false;

    // Map the option label, or the switch's on state, back to its option value
    private int findValue(String option, Map<Integer, Integer> labels, boolean isSwitchOn) {
        // Returned when no entry matches. With the switch on, the key labelled calnolin_on wins;
        // otherwise the key whose label text equals the option wins. In both cases the first match
        // in map iteration order is used.
        int value = 3;
        for (Map.Entry<Integer, Integer> e : labels.entrySet()) {
            if (isSwitchOn &&
                    e.getValue().equals(R.string.calnolin_on)) {
                value = e.getKey();
                break;
            }
            if (!isSwitchOn && TextUtils.equals(getString(e.getValue()), option)) {
                value = e.getKey();
                break;
            }
        }
        return value;
    }

    /**
     * Labels come out in option order, so spinner positions follow the order of the option list.
     * Every option needs an entry in labels, since a null resource id cannot be unboxed for
     * getString.
     */
    private ArrayList<String> toLabels(ArrayList<Integer> options, Map<Integer, Integer> labels) {
        ArrayList<String> labelsList = new ArrayList<>();
        for (Integer option : options) {
            labelsList.add(getString(labels.get(option)));
        }
        return labelsList;
    }

    /**
     * Also called at the end of onOptionChanged to reattach the listeners it detached.
     */
    private void bindListeners() {
        stapleSpinner.setOnItemSelectedListener(this);
        stapleSwitch.setOnCheckedChangeListener(this);
        punchSpinner.setOnItemSelectedListener(this);
        punchSwitch.setOnCheckedChangeListener(this);
        foldSpinner.setOnItemSelectedListener(this);
        foldSwitch.setOnCheckedChangeListener(this);
        bindSwitch.setOnCheckedChangeListener(this);
        saddleStitchSwitch.setOnCheckedChangeListener(this);
        jogOffsetSwitch.setOnCheckedChangeListener(this);
    }

    private void onOptionChanged(int id, boolean isChecked) {

        // Every listener is detached first: the setAdapter, setSelection and setChecked calls
        // below would otherwise fire onItemSelected or onCheckedChanged and re-enter this method.
        stapleSpinner.setOnItemSelectedListener(null);
        stapleSwitch.setOnCheckedChangeListener(null);
        punchSpinner.setOnItemSelectedListener(null);
        punchSwitch.setOnCheckedChangeListener(null);
        foldSpinner.setOnItemSelectedListener(null);
        foldSwitch.setOnCheckedChangeListener(null);
        bindSwitch.setOnCheckedChangeListener(null);
        saddleStitchSwitch.setOnCheckedChangeListener(null);
        jogOffsetSwitch.setOnCheckedChangeListener(null);

        // Only the control that changed is recorded. Spinner branches ignore isChecked and store
        // the selected label text instead.
        switch (id) {
            case R.id.staple_switch:
                stapleOn = isChecked;
                break;
            case R.id.staple_spinner:
                stapleSelection = stapleSpinner.getSelectedItem().toString();
                break;
            case R.id.punch_switch:
                punchOn = isChecked;
                break;
            case R.id.punch_spinner:
                punchSelection = punchSpinner.getSelectedItem().toString();
                break;
            case R.id.fold_switch:
                foldOn = isChecked;
                break;
            case R.id.fold_spinner:
                foldSelection = foldSpinner.getSelectedItem().toString();
                break;
            case R.id.bind_switch:
                bindOn = isChecked;
                break;
            case R.id.saddle_stitch_switch:
                saddleStitchOn = isChecked;
                break;
            case R.id.jog_offset_switch:
                jogOffsetOn = isChecked;
                break;
            default:
                // Any id not listed above turns every switch state off.
                stapleOn = false;
                punchOn = false;
                foldOn = false;
                bindOn = false;
                saddleStitchOn = false;
                jogOffsetOn = false;
                break;
        }

        // Rebuilt from the full option lists each time, so the restrictions below start from
        // scratch. These are new lists, not the ones the adapters were created over, which
        // refreshSpinner relies on.
        stapleLabels = toLabels(stapleOptions, stapleValues);
        punchLabels = toLabels(punchOptions, punchValues);
        foldLabels = toLabels(foldOptions, PrintAttributeLabels.foldTypes);

        //init finishing component disable condition

        //staple
        stapleSwitch.setEnabled(true);
        //punch
        punchSwitch.setEnabled(true);
        //fold
        foldSwitch.setEnabled(true);
        //bind
        bindSwitch.setEnabled(true);
        //saddle stitch
        saddleStitchSwitch.setEnabled(true);
        //jog offset
        jogOffsetSwitch.setEnabled(true);

        //processing compatibility on item selection
        if (stapleSpinner.getSelectedItemPosition() > 0) {
            // Runs when any staple entry past the first is chosen. Each label listed under the
            // matching stapleCompatibility key is removed from the punch and fold lists; remove
            // does nothing when the label is already absent.
            String selectedStaple = stapleSpinner.getSelectedItem().toString();
            for (Map.Entry<Integer, List<Integer>> entry : FinishingCompatibility.stapleCompatibility
                    .entrySet()) {
                if (getString(entry.getKey()).equals(selectedStaple)) {
                    for (Integer value : entry.getValue()) {
                        punchLabels.remove(getString(value));
                        foldLabels.remove(getString(value));
                    }
                }
            }
            // Corner staples disable the bind switch, other staple positions leave it enabled.
            // Punch, fold and saddle stitch switches are disabled for any staple choice.
            if (selectedStaple.equals(getString(R.string.calnolin_staple_top_left)) ||
                    selectedStaple.equals(getString(R.string.calnolin_staple_top_right)) ||
                    selectedStaple.equals(getString(R.string.calnolin_staple_bottom_left)) ||
                    selectedStaple.equals(getString(R.string.calnolin_staple_bottom_right))) {
                bindSwitch.setEnabled(false);
            } else {
                bindSwitch.setEnabled(true);
            }
            punchSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
        }

        // Each rule is followed by a refresh, so the next rule reads the spinner positions it
        // produced; reordering these blocks changes which restriction wins.
        refreshSpinner(punchAdapter, punchLabels, punchSpinner, punchSelection);
        refreshSpinner(foldAdapter, foldLabels, foldSpinner, foldSelection);

        // With the staple switch on, punch and fold offer only the off label, and the punch, fold,
        // saddle stitch and bind switches are disabled.
        if (stapleOn) {
            punchLabels.clear();
            punchLabels.add(getString(R.string.calnolin_off));
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));
            punchSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
            bindSwitch.setEnabled(false);
        }

        refreshSpinner(punchAdapter, punchLabels, punchSpinner, punchSelection);
        refreshSpinner(foldAdapter, foldLabels, foldSpinner, foldSelection);

        // Any punch entry but the first removes the labels listed under its punchCompatibility key
        // from the staple and fold lists, and disables the staple and fold switches.
        if (punchSpinner.getSelectedItemPosition() != 0) {
            for (Map.Entry<Integer, List<Integer>> entry : FinishingCompatibility.punchCompatibility
                    .entrySet()) {
                if (getString(entry.getKey()).equals(punchSpinner.getSelectedItem())) {
                    for (Integer value : entry.getValue()) {
                        stapleLabels.remove(getString(value));
                        foldLabels.remove(getString(value));
                    }
                }
            }
            stapleSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
        }
        refreshSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleSelection);
        refreshSpinner(foldAdapter, foldLabels, foldSpinner, foldSelection);

        // With the punch switch on, staple and fold shrink to the off label, and the staple, fold
        // and saddle stitch switches are disabled.
        if (punchOn) {
            stapleLabels.clear();
            stapleLabels.add(getString(R.string.calnolin_off));
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));
            stapleSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
        }

        refreshSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleSelection);
        refreshSpinner(foldAdapter, foldLabels, foldSpinner, foldSelection);

        // A fold entry past the first leaves staple and punch with only the off label and disables
        // every other switch except fold; the fold switch below applies the same restriction.
        if (foldSpinner.getSelectedItemPosition() != 0) {
            stapleLabels.clear();
            stapleLabels.add(getString(R.string.calnolin_off));
            punchLabels.clear();
            punchLabels.add(getString(R.string.calnolin_off));
            stapleSwitch.setEnabled(false);
            punchSwitch.setEnabled(false);
            bindSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
            jogOffsetSwitch.setEnabled(false);
        }

        refreshSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleSelection);
        refreshSpinner(punchAdapter, punchLabels, punchSpinner, punchSelection);

        if (foldOn) {
            stapleLabels.clear();
            stapleLabels.add(getString(R.string.calnolin_off));
            punchLabels.clear();
            punchLabels.add(getString(R.string.calnolin_off));
            stapleSwitch.setEnabled(false);
            punchSwitch.setEnabled(false);
            bindSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
            jogOffsetSwitch.setEnabled(false);
        }

        refreshSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleSelection);
        refreshSpinner(punchAdapter, punchLabels, punchSpinner, punchSelection);

        // Matched by label text, so the removal follows whichever staple map the orientation
        // chose.
        List<Integer> cornerStapleOptions = Arrays.asList(R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_top_right, R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_bottom_right);

        // Binding excludes corner stapling and folding
        if (bindOn) {
            // Only the four corner labels leave the staple list; other staple positions stay
            // selectable while binding.
            for (Integer option : cornerStapleOptions) {
                stapleLabels.remove(getString(option));
            }
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));
            stapleSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
        }
        refreshSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleSelection);
        refreshSpinner(foldAdapter, foldLabels, foldSpinner, foldSelection);

        // Saddle stitch turns off stapling, punching, folding, binding and jog offset
        if (saddleStitchOn) {
            stapleLabels.clear();
            stapleLabels.add(getString(R.string.calnolin_off));
            punchLabels.clear();
            punchLabels.add(getString(R.string.calnolin_off));
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));
            stapleSwitch.setEnabled(false);
            punchSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            bindSwitch.setEnabled(false);
            jogOffsetSwitch.setEnabled(false);
        }

        // All three are refreshed because saddle stitch may have cleared each list.
        refreshSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleSelection);
        refreshSpinner(punchAdapter, punchLabels, punchSpinner, punchSelection);
        refreshSpinner(foldAdapter, foldLabels, foldSpinner, foldSelection);

        // Jog offset excludes folding and saddle stitch
        if (jogOffsetOn) {
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
        }
        refreshSpinner(foldAdapter, foldLabels, foldSpinner, foldSelection);

        // Switch states are pushed while listeners are still detached, so setChecked here does not
        // call back into this method; bindListeners has to stay last.
        updateSwitchStates();
        bindListeners();
    }

    /**
     * Refills the adapter in place and reselects the saved label by its text. labels must not be
     * the adapter's own backing list, or clear() would empty it before addAll. The false argument
     * skips the selection animation.
     */
    private static void refreshSpinner(ArrayAdapter<String> adapter, ArrayList<String> labels, Spinner spinner, String selection) {
        adapter.clear();
        adapter.addAll(labels);
        spinner.setAdapter(adapter);
        spinner.setSelection(labels.indexOf(selection), false);
    }

    /**
     * toggleLabels maps each boolean state to the label shown beside its switch.
     */
    private void updateSwitchStates() {
        stapleSwitch.setChecked(stapleOn);
        stapleSwitchState.setText(PrintAttributeLabels.toggleLabels.get(stapleOn));
        punchSwitch.setChecked(punchOn);
        punchSwitchState.setText(PrintAttributeLabels.toggleLabels.get(punchOn));
        foldSwitch.setChecked(foldOn);
        foldSwitchState.setText(PrintAttributeLabels.toggleLabels.get(foldOn));
        bindSwitch.setChecked(bindOn);
        bindState.setText(getString(PrintAttributeLabels.toggleLabels.get(bindOn)));
        saddleStitchSwitch.setChecked(saddleStitchOn);
        saddleStitchState.setText(getString(PrintAttributeLabels.toggleLabels.get(saddleStitchOn)));
        jogOffsetSwitch.setChecked(jogOffsetOn);
        jogOffsetState.setText(getString(PrintAttributeLabels.toggleLabels.get(jogOffsetOn)));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch changes are routed by view id into onOptionChanged with the new checked state.
        onOptionChanged(buttonView.getId(), isChecked);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.calnolin_finishing_dialog, null);

        stapleSpinnerLayout = dialogView.findViewById(R.id.staple_spinner_layout);
        stapleSwitchLayout = dialogView.findViewById(R.id.staple_switch_layout);
        punchSpinnerLayout = dialogView.findViewById(R.id.punch_spinner_layout);
        punchSwitchLayout = dialogView.findViewById(R.id.punch_switch_layout);
        foldSpinnerLayout = dialogView.findViewById(R.id.fold_spinner_layout);
        foldSwitchLayout = dialogView.findViewById(R.id.fold_switch_layout);
        bindLayout = dialogView.findViewById(R.id.bind_layout);
        saddleStitchLayout = dialogView.findViewById(R.id.saddle_stitch_layout);
        jogOffsetLayout = dialogView.findViewById(R.id.jog_offset_layout);


        stapleSpinner = (Spinner) dialogView.findViewById(R.id.staple_spinner);
        stapleSwitch = (Switch) dialogView.findViewById(R.id.staple_switch);
        punchSpinner = (Spinner) dialogView.findViewById(R.id.punch_spinner);
        punchSwitch = (Switch) dialogView.findViewById(R.id.punch_switch);
        foldSpinner = (Spinner) dialogView.findViewById(R.id.fold_spinner);
        foldSwitch = (Switch) dialogView.findViewById(R.id.fold_switch);
        bindSwitch = (Switch) dialogView.findViewById(R.id.bind_switch);
        saddleStitchSwitch = (Switch) dialogView.findViewById(R.id.saddle_stitch_switch);
        jogOffsetSwitch = (Switch) dialogView.findViewById(R.id.jog_offset_switch);
        stapleSwitchState = (TextView) dialogView.findViewById(R.id.staple_switch_state);
        punchSwitchState = (TextView) dialogView.findViewById(R.id.punch_switch_state);
        foldSwitchState = (TextView) dialogView.findViewById(R.id.fold_switch_state);
        bindState = (TextView) dialogView.findViewById(R.id.bind_state);
        saddleStitchState = (TextView) dialogView.findViewById(R.id.saddle_stitch_state);
        jogOffsetState = (TextView) dialogView.findViewById(R.id.jog_offset_state);

        // Listeners are attached before the adapters and switch states are set, so the
        // updateSwitchStates call below already triggers onOptionChanged for any switch that
        // starts on.
        bindListeners();

        // Read which finishing options are supported
        stapleSupported = getArguments().getBoolean("staple_supported");
        // Keys missing from the arguments read as false, which hides that option's layout further
        // down.
        punchSupported = getArguments().getBoolean("punch_supported");
        foldSupported = getArguments().getBoolean("fold_supported");
        bindSupported = getArguments().getBoolean("bind_supported");
        saddleStitchSupported = getArguments().getBoolean("saddle_stitch_supported");
        jogOffsetSupported = getArguments().getBoolean("jog_offset_supported");

        // true selects the portrait label maps below, false the rotated ones.
        boolean isPortrait = getArguments().getBoolean("media_orientation");

        // Get staple and punch labels based on media orientation selection
        if (isPortrait) {
            stapleValues = PrintAttributeLabels.stapleLocations;
            punchValues = PrintAttributeLabels.punchLocations;
        } else {
            stapleValues = PrintAttributeLabels.stapleLocationsRotated;
            punchValues = PrintAttributeLabels.punchLocationsRotated;
        }

        // Set up the stapling spinner options
        stapleOptions = getArguments().getIntegerArrayList("staple_options");
        stapleLabels = toLabels(stapleOptions, stapleValues);
        stapleAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                stapleLabels
        );
        stapleSpinner.setAdapter(stapleAdapter);
        // The stored selection is kept as label text, so its value needs an entry in stapleValues;
        // indexOf then finds its spinner position.
        stapleSelection = getString(stapleValues.get(getArguments().getInt("staple_selection")));
        stapleSpinner.setSelection(stapleLabels.indexOf(stapleSelection));
        // A stored selection of 4 starts the staple switch on; 4 is also the value whose presence
        // in staple_options shows the switch instead of the spinner.
        if (getArguments().getInt("staple_selection") == 4) {
            stapleOn = true;
        } else {
            stapleOn = false;
        }

        // Set up the punching spinner options
        punchOptions = getArguments().getIntegerArrayList("punch_options");
        punchLabels = toLabels(punchOptions, punchValues);
        punchAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                punchLabels
        );
        punchSpinner.setAdapter(punchAdapter);
        punchSelection = getString(punchValues.get(getArguments().getInt("punch_selection")));
        punchSpinner.setSelection(punchLabels.indexOf(punchSelection));
        // Same pattern as staple, with 5 for punch.
        if (getArguments().getInt("punch_selection") == 5) {
            punchOn = true;
        } else {
            punchOn = false;
        }

        // Set up the fold spinner options
        foldOptions = getArguments().getIntegerArrayList("fold_options");
        foldLabels = toLabels(foldOptions, PrintAttributeLabels.foldTypes);
        foldAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                foldLabels
        );
        foldSpinner.setAdapter(foldAdapter);
        foldSelection = getString(PrintAttributeLabels.foldTypes.get(getArguments().getInt("fold_selection")));
        foldSpinner.setSelection(foldLabels.indexOf(foldSelection));
        // Same pattern as staple, with 10 for fold.
        if (getArguments().getInt("fold_selection") == 10) {
            foldOn = true;
        } else {
            foldOn = false;
        }

        //change popup background to opaque (KitKat only)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            stapleSpinner.setPopupBackgroundResource(R.color.calnolin_common_main_background);
            punchSpinner.setPopupBackgroundResource(R.color.calnolin_common_main_background);
            foldSpinner.setPopupBackgroundResource(R.color.calnolin_common_main_background);
        }

        // Set up the binding switch state
        bindOn = getArguments().getBoolean("bind_selection");

        // Set up the saddle stitch switch state
        saddleStitchOn = getArguments().getBoolean("saddle_stitch_selection");

        // Set up the jog offset switch state
        jogOffsetOn = getArguments().getBoolean("jog_offset_selection");

        // Must follow all three adapter set-ups: a switch that starts on fires onOptionChanged,
        // which refreshes all three spinners.
        updateSwitchStates();

        // Use the Builder class for convenient dialog construction
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.calnolin_finishing))
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The back key still cancels, which dismisses without touching accepted, so it counts as
        // declined.
        dialog.setCanceledOnTouchOutside(false);
        // show() has already created the buttons, so getButton works here. Replacing the buttons'
        // click listeners stops AlertDialog from dismissing on its own; the new listeners set
        // accepted and then dismiss.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new AcceptClickListener(this));
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new DeclineClickListener(this));

        // Hide layouts of unsupported options, and show either the switch or the spinner of supported ones
        if (!stapleSupported) {
            stapleSpinnerLayout.setVisibility(View.GONE);
            stapleSwitchLayout.setVisibility(View.GONE);
        } else {
            // Option 4 in staple_options shows the switch and hides the spinner, otherwise the
            // reverse; punch uses 5 and fold 10 the same way.
            if (stapleOptions.contains(4)) {
                stapleSpinnerLayout.setVisibility(View.GONE);
            } else {
                stapleSwitchLayout.setVisibility(View.GONE);
            }
        }

        if (!punchSupported) {
            punchSpinnerLayout.setVisibility(View.GONE);
            punchSwitchLayout.setVisibility(View.GONE);
        } else {
            if (punchOptions.contains(5)) {
                punchSpinnerLayout.setVisibility(View.GONE);
            } else {
                punchSwitchLayout.setVisibility(View.GONE);
            }
        }
        if (!foldSupported) {
            foldSpinnerLayout.setVisibility(View.GONE);
            foldSwitchLayout.setVisibility(View.GONE);
        } else {
            if (foldOptions.contains(10)) {
                foldSpinnerLayout.setVisibility(View.GONE);
            } else {
                foldSwitchLayout.setVisibility(View.GONE);
            }
        }
        if (!bindSupported) {
            bindLayout.setVisibility(View.GONE);
        }
        if (!saddleStitchSupported) {
            saddleStitchLayout.setVisibility(View.GONE);
        }
        if (!jogOffsetSupported) {
            jogOffsetLayout.setVisibility(View.GONE);
        }


        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for OK, Cancel and the back key alike; only accepted leads to writing back.
        super.onDismiss(dialog);

        if (accepted) {
            AdvancedPrintOptionsActivity caller = (AdvancedPrintOptionsActivity) getActivity();
            // A spinner is read only when its option is not shown as a switch. When a switch is on,
            // the spinner text is ignored.
            int stapleSelection = findValue(stapleOptions.contains(4) ? getString(R.string.calnolin_off)
                    : stapleSpinner.getSelectedItem().toString(), stapleValues, stapleOn);
            // Worked case: punch_options contains 5 and the punch switch is off, so findValue gets
            // the off label text with isSwitchOn false and returns the punchValues key whose label
            // reads off; with the switch on it returns the key labelled on.
            int punchSelection = findValue(punchOptions.contains(5) ? getString(R.string.calnolin_off)
                    : punchSpinner.getSelectedItem().toString(), punchValues, punchOn);
            int foldSelection = findValue(foldOptions.contains(10) ? getString(R.string.calnolin_off)
                    : foldSpinner.getSelectedItem().toString(), PrintAttributeLabels.foldTypes, foldOn);
            // Binding, saddle stitch and jog offset are plain booleans and need no lookup.
            boolean bindSelection = bindOn;
            boolean saddleStitchSelection = saddleStitchOn;
            boolean jogOffsetSelection = jogOffsetOn;

            caller.jobOptions.setStaplingValue(stapleSelection);
            caller.jobOptions.setPunchValue(punchSelection);
            caller.jobOptions.setFoldValue(foldSelection);
            caller.jobOptions.setBindValue(bindSelection);
            caller.jobOptions.setSaddleStitchValue(saddleStitchSelection);
            caller.jobOptions.setJogOffsetValue(jogOffsetSelection);

            // Called after all six setters, so the activity refreshes once with the complete set.
            caller.refreshViews();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position != 0 is passed as the checked flag, but the spinner branches of onOptionChanged
        // read the selected label text instead.
        onOptionChanged(parent.getId(), position != 0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
