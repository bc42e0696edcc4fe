/*
 * Shows a dialog of finishing options (staple, punch, fold, bind, saddle stitch, jog offset) built
 * from the fragment arguments, and writes the chosen values back to the hosting options activity
 * if optionsChanged is true when it is dismissed. onCreateDialog reads the support flags, option
 * codes and initial selections, turns codes into string-resource labels through PrintOptionMaps,
 * and hides unsupported options. Staple, punch and fold each appear as a spinner when more than
 * one code is offered and as an on/off switch otherwise. Every spinner or switch change calls
 * applyOptionChange, which rebuilds all label lists from the full codes and then strips or
 * disables choices that conflict with the current selections. The fields carry that state between
 * calls, and listeners are detached during each rebuild.
 */
package app.ui2;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dialogs.DialogButtonAction;
import app.ui.ClickAction;
import org.calnolin.printplugin.AdvancedPrintOptionsActivity;
import org.calnolin.printplugin.FinishingCompatibility;
import org.calnolin.printplugin.R;

public final class FinishingOptionsDialog extends DialogFragment
        implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * View references found in onCreateDialog; the other methods all use them, so none may run
     * before it.
     */
    public Spinner stapleSpinner;
    public SwitchCompat stapleSwitch;
    public Spinner punchSpinner;
    public SwitchCompat punchSwitch;
    public Spinner foldSpinner;
    public SwitchCompat foldSwitch;
    public SwitchCompat bindSwitch;
    public SwitchCompat saddleStitchSwitch;
    public SwitchCompat jogOffsetSwitch;
    /**
     * Text shown beside each switch, set from PrintOptionMaps.onOffLabels by updateSwitchStates.
     */
    public TextView stapleSwitchState;
    public TextView punchSwitchState;
    public TextView foldSwitchState;
    public TextView bindState;
    public TextView saddleStitchState;
    public TextView jogOffsetState;
    /**
     * Containers hidden in onCreateDialog so that an unsupported option disappears and a supported
     * one shows only its spinner or only its switch.
     */
    public LinearLayout stapleSpinnerLayout;
    public FrameLayout stapleSwitchLayout;
    public LinearLayout punchSpinnerLayout;
    public FrameLayout punchSwitchLayout;
    public LinearLayout foldSpinnerLayout;
    public FrameLayout foldSwitchLayout;
    public FrameLayout bindLayout;
    public FrameLayout saddleStitchLayout;
    public FrameLayout jogOffsetLayout;

    /**
     * stapleOptions holds the option codes from the arguments and never changes; stapleLabels is
     * rebuilt from it on every change and may be narrowed; stapleValue is the label last chosen,
     * which each refill tries to select again. The punch and fold fields below follow the same
     * pattern.
     */
    public ArrayList<String> stapleLabels;
    public ArrayList<Integer> stapleOptions;
    /**
     * Code-to-string-resource map chosen by the media_orientation argument; fold has no such field
     * because it always uses PrintOptionMaps.fold.
     */
    public HashMap stapleMap;
    public String stapleValue;
    /**
     * Switch state used when only one code is offered and the switch replaces the spinner; in
     * onDismiss it takes priority over the spinner label.
     */
    public boolean stapleSwitchOn = false;

    public ArrayList<String> punchLabels;
    public ArrayList<Integer> punchOptions;
    public HashMap punchMap;
    public String punchValue;
    public boolean punchSwitchOn = false;

    public ArrayList<String> foldLabels;
    public ArrayList<Integer> foldOptions;
    public String foldValue;
    public boolean foldSwitchOn = false;

    public boolean bindOn = false;
    public boolean saddleStitchOn = false;
    public boolean jogOffsetOn = false;

    /**
     * Support flags from the arguments; they only decide which layouts are hidden, not what
     * applyOptionChange allows.
     */
    public boolean stapleSupported = false;
    public boolean punchSupported = false;
    public boolean foldSupported = false;
    public boolean bindSupported = false;
    public boolean saddleStitchSupported = false;
    public boolean jogOffsetSupported = false;

    /**
     * Created once in onCreateDialog and refilled in place by populateSpinner on every change.
     */
    public ArrayAdapter<String> stapleAdapter;
    public ArrayAdapter<String> punchAdapter;
    public ArrayAdapter<String> foldAdapter;
    /**
     * Read only in onDismiss; while it is false, dismissing writes nothing back to the activity.
     */
    public boolean optionsChanged = false;

    // Update option availability after a choice changes.
    public final void applyOptionChange(int id, boolean value) {
        // Listeners come off first because setChecked fires onCheckedChanged, and the adapter and
        // selection changes below can fire onItemSelected; either would re-enter this method
        // mid-rebuild. attachListeners at the end puts them back.
        punchSpinner .setOnItemSelectedListener (null);
        punchSwitch  .setOnCheckedChangeListener(null);
        stapleSpinner.setOnItemSelectedListener (null);
        stapleSwitch .setOnCheckedChangeListener(null);
        foldSpinner  .setOnItemSelectedListener (null);
        foldSwitch   .setOnCheckedChangeListener(null);
        bindSwitch.setOnCheckedChangeListener(null);
        saddleStitchSwitch.setOnCheckedChangeListener(null);
        jogOffsetSwitch.setOnCheckedChangeListener(null);

        // set the current selection of the changed option
        if (id == R.id.staple_spinner) {
            // A spinner id stores its selected label and ignores value; a switch id stores value.
            stapleValue = stapleSpinner.getSelectedItem().toString();
        }
        else if (id == R.id.staple_switch) {
            stapleSwitchOn = value;
        }
        else if (id == R.id.punch_spinner) {
            punchValue = punchSpinner.getSelectedItem().toString();
        }
        else if (id == R.id.punch_switch) {
            punchSwitchOn = value;
        }
        else if (id == R.id.fold_spinner) {
            foldValue = foldSpinner.getSelectedItem().toString();
        }
        else if (id == R.id.fold_switch) {
            foldSwitchOn = value;
        }
        else if (id == R.id.bind_switch) {
            bindOn = value;
        }
        else if (id == R.id.saddle_stitch_switch) {
            saddleStitchOn = value;
        }
        else if (id == R.id.jog_offset_switch) {
            jogOffsetOn = value;
        }
        else {
            // An id that matches none of the controls turns every switch-type option off, while
            // the spinner labels keep their last values.
            stapleSwitchOn = false;
            punchSwitchOn = false;
            foldSwitchOn = false;
            bindOn = false;
            saddleStitchOn = false;
            jogOffsetOn = false;
        }

        // reset all options to be available
        stapleLabels = toLabels(stapleOptions, stapleMap);
        // Because the lists are rebuilt from the full option codes, an option removed by an
        // earlier conflicting choice comes back once that choice is undone.
        punchLabels = toLabels(punchOptions, punchMap);
        foldLabels = toLabels(foldOptions, PrintOptionMaps.fold);

        // Every switch starts enabled, and the rules below only turn switches off. The one
        // exception is the staple rule re-enabling bind, which happens before any rule has
        // disabled it. So a switch ends enabled only when no active rule disables it.
        stapleSwitch.setEnabled(true);
        punchSwitch.setEnabled(true);
        foldSwitch.setEnabled(true);
        bindSwitch.setEnabled(true);
        saddleStitchSwitch.setEnabled(true);
        jogOffsetSwitch.setEnabled(true);

        // enable/disable combinations/types of staple/punch/fold/bind according to option availability:
        // staple removes conflicting punch and fold options
        if (stapleSpinner.getSelectedItemPosition() > 0) {
            // This rule applies only to a staple selection past position 0. Compatibility keys and
            // values are string resources compared by their text: if the selected label equals the
            // text of a stapleCompatibility key, each resource in that key's list is removed from
            // the punch and fold labels. A label that is not present is skipped, because
            // ArrayList.remove returns false.
            String selectedStaple = stapleSpinner.getSelectedItem().toString();
            for (Map.Entry<Integer, List<Integer>> entry :
                    FinishingCompatibility.stapleCompatibility.entrySet()) {
                if (getString(entry.getKey()).equals(selectedStaple)) {
                    for (Integer f : entry.getValue()) {
                        punchLabels.remove(getString(f));
                        foldLabels.remove(getString(f));
                    }
                }
            }

            // The four corner staples disable bind, matching the bind rule below that strips those
            // same four labels; any other chosen staple leaves bind enabled.
            if (selectedStaple.equals(getString(R.string.calnolin_staple_top_left)) ||
                    selectedStaple.equals(getString(R.string.calnolin_staple_top_right)) ||
                    selectedStaple.equals(getString(R.string.calnolin_staple_bottom_left)) ||
                    selectedStaple.equals(getString(R.string.calnolin_staple_bottom_right)))
                bindSwitch.setEnabled(false);
            else
                bindSwitch.setEnabled(true);

            // Any chosen staple also disables the staple, punch, fold and saddle-stitch switches,
            // leaving jog offset alone.
            stapleSwitch.setEnabled(false);
            punchSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
        }

        // Punch and fold are refilled now so the punch rule below reads its selection from lists
        // already narrowed by the staple choice.
        populateSpinner(punchAdapter, punchLabels, punchSpinner, punchValue);
        populateSpinner(foldAdapter, foldLabels, foldSpinner, foldValue);

        // staple on/off removes all staple, punch and fold options
        if (stapleSwitchOn) {
            // With the staple switch on, every spinner collapses to the single off label.
            stapleLabels.clear();
            stapleLabels.add(getString(R.string.calnolin_off));
            punchLabels.clear();
            punchLabels.add(getString(R.string.calnolin_off));
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));

            // The staple switch itself stays enabled so it can be turned off again, which undoes
            // this rule on the next rebuild.
            punchSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
            bindSwitch.setEnabled(false);
        }

        // All spinners are refilled after each rule so that the next rule reads the narrowed
        // lists. The rules run in a fixed order: staple, staple switch, punch, punch switch, fold,
        // fold switch, bind, saddle stitch, jog offset. A later rule can only narrow what earlier
        // ones left.
        populateSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleValue);
        populateSpinner(punchAdapter, punchLabels, punchSpinner, punchValue);
        populateSpinner(foldAdapter, foldLabels, foldSpinner, foldValue);

        // punch removes conflicting staple and fold options
        if (punchSpinner.getSelectedItemPosition() != 0) {
            for (Map.Entry<Integer, List<Integer>> entry :
                    FinishingCompatibility.punchCompatibility.entrySet()) {

                // This uses the same text comparison as the staple rule: a punch label matching a
                // punchCompatibility key removes that key's resources from the staple and fold
                // labels.
                if (getString(entry.getKey()).equals(punchSpinner.getSelectedItem())) {
                    for (Integer f : entry.getValue()) {
                        stapleLabels.remove(getString(f));
                        foldLabels.remove(getString(f));
                    }
                }
            }

            // A chosen punch disables the staple, punch and fold switches but leaves bind, saddle
            // stitch and jog offset as earlier rules set them.
            stapleSwitch.setEnabled(false);
            punchSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
        }

        populateSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleValue);
        populateSpinner(foldAdapter, foldLabels, foldSpinner, foldValue);

        // punch on/off removes all staple, punch and fold options
        if (punchSwitchOn) {
            // With the punch switch on, all spinners collapse to off. The punch switch and bind
            // stay enabled, unlike the staple switch rule, which also disables bind.
            stapleLabels.clear();
            stapleLabels.add(getString(R.string.calnolin_off));
            punchLabels.clear();
            punchLabels.add(getString(R.string.calnolin_off));
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));

            stapleSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
        }

        populateSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleValue);
        populateSpinner(punchAdapter, punchLabels, punchSpinner, punchValue);
        populateSpinner(foldAdapter, foldLabels, foldSpinner, foldValue);

        // fold removes all staple and punch options
        if (foldSpinner.getSelectedItemPosition() != 0) {
            // A chosen fold keeps the fold list but collapses staple and punch to off and disables
            // all six switches.
            stapleLabels.clear();
            stapleLabels.add(getString(R.string.calnolin_off));
            punchLabels.clear();
            punchLabels.add(getString(R.string.calnolin_off));

            stapleSwitch.setEnabled(false);
            punchSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            bindSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
            jogOffsetSwitch.setEnabled(false);
        }

        // This rule leaves the fold labels intact, so only staple and punch are refilled.
        populateSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleValue);
        populateSpinner(punchAdapter, punchLabels, punchSpinner, punchValue);

        // fold on/off removes all staple, punch and fold options
        if (foldSwitchOn) {
            // With the fold switch on, all three spinners collapse and every switch except the
            // fold switch is disabled.
            stapleLabels.clear();
            stapleLabels.add(getString(R.string.calnolin_off));
            punchLabels.clear();
            punchLabels.add(getString(R.string.calnolin_off));
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));

            stapleSwitch.setEnabled(false);
            punchSwitch.setEnabled(false);
            bindSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
            jogOffsetSwitch.setEnabled(false);
        }

        // The fold list cleared above reaches its spinner at the refill after the bind rule.
        populateSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleValue);
        populateSpinner(punchAdapter, punchLabels, punchSpinner, punchValue);

        // bind removes the corner staple options and all fold options
        List<Integer> bindingStaples = Arrays.asList(
                R.string.calnolin_staple_top_left,
                R.string.calnolin_staple_top_right,
                R.string.calnolin_staple_bottom_left,
                R.string.calnolin_staple_bottom_right);
        // Bind removes only the four corner labels from staple, so bind and a corner staple never
        // appear together; fold collapses to off.
        if (bindOn) {
            for (Integer b : bindingStaples) {
                stapleLabels.remove(getString(b));
            }
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));
            stapleSwitch.setEnabled(false);
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
        }

        populateSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleValue);
        populateSpinner(foldAdapter, foldLabels, foldSpinner, foldValue);

        // saddle stitch on/off removes all staple, punch and fold options
        if (saddleStitchOn) {
            // Saddle stitch collapses all three spinners and disables every switch except its own.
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

        populateSpinner(stapleAdapter, stapleLabels, stapleSpinner, stapleValue);
        populateSpinner(punchAdapter, punchLabels, punchSpinner, punchValue);
        populateSpinner(foldAdapter, foldLabels, foldSpinner, foldValue);

        // jog offset on/off removes all fold options and disables fold and saddle stitching
        if (jogOffsetOn) {
            // Jog offset only touches fold: its list collapses to off and the fold and
            // saddle-stitch switches are disabled, while staple and punch stay as the earlier
            // rules left them.
            foldLabels.clear();
            foldLabels.add(getString(R.string.calnolin_off));
            foldSwitch.setEnabled(false);
            saddleStitchSwitch.setEnabled(false);
        }

        populateSpinner(foldAdapter, foldLabels, foldSpinner, foldValue);

        // Switch states and their texts are pushed after every rule has run. Listeners return
        // last, so those setChecked calls do not start another rebuild.
        updateSwitchStates();
        attachListeners();
    }

    /**
     * Refills the adapter with labels and selects, without animation, the entry equal to
     * selection. labels must not be the adapter's own backing list, because clear() would empty it
     * before addAll copies it. applyOptionChange meets this because toLabels builds a new list
     * each time.
     */
    public static void populateSpinner(ArrayAdapter adapter, ArrayList labels,
                                       Spinner spinner, String selection) {
        adapter.clear();
        adapter.addAll(labels);
        spinner.setAdapter(adapter);
        spinner.setSelection(labels.indexOf(selection), false);
    }

    /**
     * Builds the view and reads every setting from getArguments(), so the arguments must hold all
     * the keys read below. Each option list must be non-null, and each code in it must be a key of
     * its map, or toLabels throws. media_orientation true picks stapleLeft and punchLeft; false
     * picks stapleRight and punchTop.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.calnolin_finishing_dialog, null);

        stapleSpinnerLayout = view.findViewById(R.id.staple_spinner_layout);
        stapleSwitchLayout = view.findViewById(R.id.staple_switch_layout);
        punchSpinnerLayout = view.findViewById(R.id.punch_spinner_layout);
        punchSwitchLayout = view.findViewById(R.id.punch_switch_layout);
        foldSpinnerLayout = view.findViewById(R.id.fold_spinner_layout);
        foldSwitchLayout = view.findViewById(R.id.fold_switch_layout);
        bindLayout = view.findViewById(R.id.bind_layout);
        saddleStitchLayout = view.findViewById(R.id.saddle_stitch_layout);
        jogOffsetLayout = view.findViewById(R.id.jog_offset_layout);

        // instantiate the views
        stapleSpinner = view.findViewById(R.id.staple_spinner);
        stapleSwitch = view.findViewById(R.id.staple_switch);
        punchSpinner = view.findViewById(R.id.punch_spinner);
        punchSwitch = view.findViewById(R.id.punch_switch);
        foldSpinner = view.findViewById(R.id.fold_spinner);
        foldSwitch = view.findViewById(R.id.fold_switch);
        bindSwitch = view.findViewById(R.id.bind_switch);
        saddleStitchSwitch = view.findViewById(R.id.saddle_stitch_switch);
        jogOffsetSwitch = view.findViewById(R.id.jog_offset_switch);
        stapleSwitchState = view.findViewById(R.id.staple_switch_state);
        punchSwitchState = view.findViewById(R.id.punch_switch_state);
        foldSwitchState = view.findViewById(R.id.fold_switch_state);
        bindState = view.findViewById(R.id.bind_state);
        saddleStitchState = view.findViewById(R.id.saddle_stitch_state);
        jogOffsetState = view.findViewById(R.id.jog_offset_state);

        attachListeners();

        stapleSupported = getArguments().getBoolean("staple_supported");
        punchSupported = getArguments().getBoolean("punch_supported");
        foldSupported = getArguments().getBoolean("fold_supported");
        bindSupported = getArguments().getBoolean("bind_supported");
        saddleStitchSupported = getArguments().getBoolean("saddle_stitch_supported");
        jogOffsetSupported = getArguments().getBoolean("jog_offset_supported");

        boolean isLeft = getArguments().getBoolean("media_orientation");
        if (isLeft) {
            stapleMap = PrintOptionMaps.stapleLeft;
            punchMap = PrintOptionMaps.punchLeft;
        } else {
            stapleMap = PrintOptionMaps.stapleRight;
            punchMap = PrintOptionMaps.punchTop;
        }

        // get all staple options and initial selection
        stapleOptions = getArguments().getIntegerArrayList("staple_options");
        stapleLabels = toLabels(stapleOptions, stapleMap);
        stapleAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.common_spinner_item, stapleLabels);
        stapleSpinner.setAdapter(stapleAdapter);
        // With several options, the stored selection code is looked up in the map. With one
        // option, the label for key 3 is selected instead, and the switch carries the on/off
        // state. Either way the code must be a map key, since unboxing a null from get throws.
        if (stapleOptions.size() > 1)
            stapleValue = getString((int) stapleMap.get(getArguments().
                    getInt("staple_selection")));
        else
            stapleValue = getString((int) stapleMap.get(3));
        stapleSpinner.setSelection(stapleLabels.indexOf(stapleValue));

        // Read separately from the spinner value; in onDismiss the switch state wins.
        stapleSwitchOn = getArguments().getBoolean("staple_switch_selection");

        // get all punch options and initial selection
        punchOptions = getArguments().getIntegerArrayList("punch_options");
        punchLabels = toLabels(punchOptions, punchMap);
        punchAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.common_spinner_item, punchLabels);
        punchSpinner.setAdapter(punchAdapter);
        if (punchOptions.size() > 1)
            punchValue = getString((int) punchMap.get(getArguments().
                    getInt("punch_selection")));
        else
            punchValue = getString((int) punchMap.get(3));
        punchSpinner.setSelection(punchLabels.indexOf(punchValue));

        punchSwitchOn = getArguments().getBoolean("punch_switch_selection");

        // get all fold options and initial selection
        foldOptions = getArguments().getIntegerArrayList("fold_options");
        foldLabels = toLabels(foldOptions, PrintOptionMaps.fold);
        foldAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.common_spinner_item, foldLabels);
        foldSpinner.setAdapter(foldAdapter);
        if (foldOptions.size() > 1)
            foldValue = getString((int) PrintOptionMaps.fold.get(getArguments().
                    getInt("fold_selection")));
        else
            foldValue = getString((int) PrintOptionMaps.fold.get(3));
        foldSpinner.setSelection(foldLabels.indexOf(foldValue));

        foldSwitchOn = getArguments().getBoolean("fold_switch_selection");

        bindOn = getArguments().getBoolean("bind_selection");
        saddleStitchOn = getArguments().getBoolean("saddle_stitch_selection");
        jogOffsetOn = getArguments().getBoolean("jog_offset_selection");

        // set initial switch status
        updateSwitchStates();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.calnolin_finishing));
        builder.setView(view);
        // Both buttons get null listeners here and real ones after show(), because getButton only
        // returns the buttons once the dialog is shown. A listener set on the button view replaces
        // the default handling, so neither button dismisses the dialog on its own.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener
                (new DialogButtonAction(2, this));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener
                (new ClickAction(2, this));

        // hide any options that are not supported
        if (!stapleSupported) {
            stapleSpinnerLayout.setVisibility(View.GONE);
            stapleSwitchLayout.setVisibility(View.GONE);
        } else {
            // A supported option keeps its spinner when more than one code is offered and its
            // switch otherwise, the same size test used when choosing its initial value.
            if (stapleOptions.size() > 1) {
                stapleSwitchLayout.setVisibility(View.GONE);
            }
            else {
                stapleSpinnerLayout.setVisibility(View.GONE);
            }
        }
        if (!punchSupported) {
            punchSpinnerLayout.setVisibility(View.GONE);
            punchSwitchLayout.setVisibility(View.GONE);
        } else {
            if (punchOptions.size() > 1) {
                punchSwitchLayout.setVisibility(View.GONE);
            }
            else {
                punchSpinnerLayout.setVisibility(View.GONE);
            }
        }
        if (!foldSupported) {
            foldSpinnerLayout.setVisibility(View.GONE);
            foldSwitchLayout.setVisibility(View.GONE);
        } else {
            if (foldOptions.size() > 1) {
                foldSwitchLayout.setVisibility(View.GONE);
            }
            else {
                foldSpinnerLayout.setVisibility(View.GONE);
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

    /**
     * Turns a selected label back into its option code. It returns key when switched is true,
     * otherwise the first map entry whose string-resource text equals value, otherwise 3. If two
     * codes share a label, HashMap iteration order decides. For example, onDismiss passes 4 for
     * staple, so a checked staple switch returns 4 whatever the spinner shows.
     */
    public final int findSelectionValue(String value, HashMap map,
                                        boolean switched, int key) {
        if (switched) return key;
        for (Map.Entry entry : ((Map<Integer, Integer>) map).entrySet()) {
            if ((value).equals(getString((Integer) entry.getValue()))) return (int) entry.getKey();
        }
        return 3;
    }

    /**
     * Registers this fragment on all nine controls; called after the view lookup in onCreateDialog
     * and at the end of each applyOptionChange.
     */
    public final void attachListeners() {
        stapleSpinner.setOnItemSelectedListener(FinishingOptionsDialog.this);
        stapleSwitch.setOnCheckedChangeListener(FinishingOptionsDialog.this);
        punchSpinner.setOnItemSelectedListener(FinishingOptionsDialog.this);
        punchSwitch.setOnCheckedChangeListener(FinishingOptionsDialog.this);
        foldSpinner.setOnItemSelectedListener(FinishingOptionsDialog.this);
        foldSwitch.setOnCheckedChangeListener(FinishingOptionsDialog.this);
        bindSwitch.setOnCheckedChangeListener(FinishingOptionsDialog.this);
        saddleStitchSwitch.setOnCheckedChangeListener(FinishingOptionsDialog.this);
        jogOffsetSwitch.setOnCheckedChangeListener(FinishingOptionsDialog.this);
    }

    /**
     * Returns a new list with the label text of each code, in option order. A code missing from
     * map makes get return null, and unboxing it for getString throws NullPointerException.
     */
    public final ArrayList<String> toLabels(ArrayList<Integer> options, Map<Integer, Integer> map) {
        ArrayList<String> labels = new ArrayList<>();
        for (Integer s : options) {
            labels.add(getString(map.get(s)));
        }
        return labels;
    }

    public final void updateSwitchStates() {
        // onOffLabels is keyed by the Boolean state and yields the string resource shown beside
        // each switch. setChecked here fires onCheckedChanged if listeners are attached.
        HashMap onOffValues = PrintOptionMaps.onOffLabels;

        stapleSwitch.setChecked(stapleSwitchOn);
        stapleSwitchState.setText((int) onOffValues.get(stapleSwitchOn));

        punchSwitch.setChecked(punchSwitchOn);
        punchSwitchState.setText((int) onOffValues.get(punchSwitchOn));

        foldSwitch.setChecked(foldSwitchOn);
        foldSwitchState.setText((int) onOffValues.get(foldSwitchOn));

        bindSwitch.setChecked(bindOn);
        bindState.setText(getString((int) onOffValues.get(bindOn)));
        saddleStitchSwitch.setChecked(saddleStitchOn);
        saddleStitchState.setText(getString((int) onOffValues.get(saddleStitchOn)));
        jogOffsetSwitch.setChecked(jogOffsetOn);
        jogOffsetState.setText(getString((int) onOffValues.get(jogOffsetOn)));
    }

    // When the dialog closes with changed options,
    // set the values of all the finishing options to what was selected.
    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The host activity must be an AdvancedPrintOptionsActivity, as it is cast unconditionally
        // below.
        if (optionsChanged) {
            // get the options activity
            AdvancedPrintOptionsActivity activity = (AdvancedPrintOptionsActivity) getActivity();

            // Each spinner's label is turned back into a code, with a sentinel (4 staple, 5 punch,
            // 10 fold) returned when that option's switch is on. For example, punch switch on
            // gives 5, which is stored as punch switch true with list value 3; otherwise the
            // label's code is stored with the switch false.
            int currentStaple = findSelectionValue(stapleSpinner.getSelectedItem().toString(),
                    stapleMap, stapleSwitchOn, 4);
            int currentPunch = findSelectionValue(punchSpinner.getSelectedItem().toString(),
                    punchMap, punchSwitchOn, 5);
            int currentFold = findSelectionValue(foldSpinner.getSelectedItem().toString(),
                    PrintOptionMaps.fold, foldSwitchOn, 10);
            boolean currentBind = bindOn;
            boolean currentSaddleStitch = saddleStitchOn;
            boolean currentJogOffset = jogOffsetOn;

            if (currentStaple == 4) {
                activity.currentOptions.setStapleSwitchValue(true);
                activity.currentOptions.setStapleListValue(3);
            } else {
                activity.currentOptions.setStapleSwitchValue(false);
                activity.currentOptions.setStapleListValue(currentStaple);
            }

            if (currentPunch == 5) {
                activity.currentOptions.setPunchSwitchValue(true);
                activity.currentOptions.setPunchListValue(3);
            } else {
                activity.currentOptions.setPunchSwitchValue(false);
                activity.currentOptions.setPunchListValue(currentPunch);
            }

            if (currentFold == 10) {
                activity.currentOptions.setFoldSwitchValue(true);
                activity.currentOptions.setFoldListValue(3);
            } else {
                activity.currentOptions.setFoldSwitchValue(false);
                activity.currentOptions.setFoldListValue(currentFold);
            }

            activity.currentOptions.setBindValue(currentBind);
            activity.currentOptions.setSaddleStitchValue(currentSaddleStitch);
            activity.currentOptions.setJogOffsetValue(currentJogOffset);

            // The option views are refreshed only after all nine values are set, so they show the
            // new selection at once.
            activity.analytics.logEventWithParam("option_selection", "action", "optionsFinishing");
            activity.refreshOptionViews();
        }
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinners pass position != 0 as value, but applyOptionChange takes a spinner's value from
        // its selected label, so only the id matters here.
        applyOptionChange(parent.getId(), position!=0);
    }

    /**
     * No rebuild runs when the selection clears; the stored values stay as they were.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switches pass their id and new checked state straight into the rebuild.
        applyOptionChange(buttonView.getId(), isChecked);
    }
}
