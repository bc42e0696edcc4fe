/*
 * An advanced print options screen for one print job. onCreate reads the job and document info
 * from the launching intent, creates the option rows and binds to the print service, whose bind
 * callback opens a printer connection. When job options arrive in onOptions, a snapshot is kept in
 * initialOptions and the live object in currentOptions. Every switch, dialog choice and
 * options-change callback edits currentOptions and then calls refreshOptionViews, which normalizes
 * the options and redraws each row's visibility and summary. On back, changed options are logged
 * to analytics, written into a rebuilt PrintJobInfo and returned as the activity result.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnolin.printlibrary.MediaSizeMappings;
import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.Options;
import org.calnolin.util.SafeCloseable;
import org.calnolin.util.ServiceBinding;

import timber.log.Timber;

import callback.PrintServiceCallback;
import ui.AccountingCancelClickListener;
import ui.AccountingConfirmClickListener;
import app.ui2.AppRestrictions;
import app.ui2.CancelClickListener;
import app.ui2.ConfirmClickListener;
import app.ui2.FinishingOptionsDialog;
import app.ui2.InputTrayDialogFragment;
import app.ui2.MediaTypeClickListener;
import app.ui2.MediaTypeLabels;
import app.ui2.MediaTypeLabels2;
import app.ui2.NumberUpDialog;
import app.ui2.OutputTrayClickListener;
import app.ui2.PinOptionsDialog;
import app.ui2.PinOptionsHost;
import app.ui2.PrintOptionMaps;

/**
 * Options arrive through onOptions and later edits through onOptionsChanged. The accounting dialog
 * reports back through onAccountingConfirmed and onCancelled. Each of these paths ends in
 * refreshOptionViews except onCancelled, which does nothing.
 */
public class AdvancedPrintOptionsActivity extends AppCompatActivity implements CalnolinCore.OnOptionsListener,
        AccountingDialog.AccountingDialogListener, PinOptionsHost, CalnolinJobOptions.CalnolinJobOptionsListener {

    /**
     * These label tables are indexed directly by the option value, not by list position, and a 0
     * entry marks a value that has no label. Here quality values 3, 4 and 5 map to draft, normal
     * and high. Duplex value 1 maps to simplex, 2 to long edge and 4 to short edge.
     */
    public static final int[] qualityLabels = {0, 0, 0, R.string.calnolin_print_quality_draft, R.string.calnolin_print_quality_normal, R.string.calnolin_print_quality_high};
    public static final int[] duplexLabels = {0, R.string.calnolin_simplex, R.string.calnolin_duplex_long, 0, R.string.calnolin_duplex_short};
    /**
     * The index is the number of pages per sheet. For example, a number-up selection of 4 reads
     * index 4 and gets the 4-in-1 label.
     */
    public static final int[] pagesPerSheetLabels = {0, R.string.calnolin_none, R.string.calnolin_2in1, 0, R.string.calnolin_4in1, 0, R.string.calnolin_6in1,
            0, R.string.calnolin_8in1, R.string.calnolin_9in1, 0, 0, R.string.calnolin_12in1, 0, 0, 0, R.string.calnolin_16in1};
    /**
     * Indexed by the print order selection, 0 through 7. refreshOptionViews reads it only when
     * more than one page goes on a sheet.
     */
    public static final int[] printOrderLabels = {R.string.calnolin_horizontally_from_top_left, R.string.calnolin_vertically_from_top_left,
            R.string.calnolin_horizontally_from_top_right, R.string.calnolin_vertically_from_top_right,
            R.string.calnolin_horizontally_from_bottom_left, R.string.calnolin_vertically_from_bottom_left,
            R.string.calnolin_horizontally_from_bottom_right, R.string.calnolin_vertically_from_bottom_right};

    /**
     * Created in the service bind callback and closed in onDestroy if it was ever created.
     */
    public CloudPrinterConnection printerConnection;
    /**
     * Rebuilt in onCreate as a PrintJobInfo.Builder copy of the intent extra. Its media size
     * orientation drives the finishing remapping, and it is the base of the job returned on back.
     */
    public PrintJobInfo printJobInfo;

    /**
     * Rows without their own control. Each constructor looks up its views and hides the container
     * until refreshOptionViews decides to show it.
     */
    public OptionRow numberUpRow,
                        finishingRow,
                        inputTrayRow,
                        outputTrayRow,
                        accountingRow,
                        pinRow;

    /**
     * Rows that also hold a switch. Their listeners are attached in onCreate.
     */
    public SwitchRow preventScalingRow,
                        borderlessRow,
                        collateRow;

    /**
     * Rows whose summary comes from a label table indexed by option value. Tapping one opens
     * showOptionDialog.
     */
    public ListRow mediaTypeRow,
                    qualityRow,
                    duplexRow;

    /**
     * currentOptions is the live object that every control edits. initialOptions is a copy taken
     * in onOptions, used only to detect changes on back. Both stay null until onOptions runs, and
     * the back handler checks for that.
     */
    public CalnolinJobOptions currentOptions, initialOptions;

    /**
     * Set in the bind callback and cleared in onDestroy. Its lastPrinterCount carries the chosen
     * quality from the back handler to a later onOptions for the same job id.
     */
    public CalnolinPrintService mPrintService;
    public CalnolinPrintService.PrintServiceBinding serviceBinding;
    /**
     * Closed in onDestroy if non-null. onOptions resets it to null.
     */
    public SafeCloseable closeable;
    /**
     * Converts between media size ids, names and PrintAttributes.MediaSize values. It is obtained
     * in onCreate before any options can arrive.
     */
    public MediaSizeMappings mapping;
    public Analytics analytics;
    /**
     * Maps each advanced media type key to its display label, kept in insertion order so the media
     * type dialog lists them the same way. It is created lazily by refreshOptionViews, and clicked
     * reads it when advanced types exist.
     */
    public LinkedHashMap advancedMediaTypes;
    /**
     * Comes from the application object. It is consulted for restricted media types in onOptions
     * and for accounting restrictions in the row summary and dialog.
     */
    public AppRestrictions appRestrictions;
    /**
     * Handed to the additional media dialog opened from clicked.
     */
    public final PrintServiceCallback dialogCallback = new PrintServiceCallback(9, this);

    /**
     * Scans the map linearly and returns the first key whose value equals the given value, or 3
     * when none does. Because HashMap order is unspecified, a value held by several keys yields
     * any one of them. The staple and punch remapping uses this to find the key in one table that
     * carries the same label resource as a key in the other.
     */
    public static int findKeyByValue(Integer value, HashMap map) {
        Set<java.util.Map.Entry<Integer, Integer>> set = map.entrySet();
        for (java.util.Map.Entry<Integer, Integer> entry : set) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 3;
    }

    /**
     * Read from the intent on every call. It may be null, so every caller checks for null before
     * reading the content type.
     */
    public final PrintDocumentInfo getPrintDocumentInfo() {
        return getIntent().getParcelableExtra("android.printservice.extra.PRINT_DOCUMENT_INFO");
    }

    /**
     * Unlike the String and boolean variants, this one takes the event name last. Callers must
     * keep that order.
     */
    public final void reportIntOptionChange(int oldvalue, int newvalue, String name) {
        Bundle params = new Bundle();
        params.putInt("option_old_selection", oldvalue);
        params.putInt("option_new_selection", newvalue);
        analytics.logEvent(params, name);
    }

    public final void reportStringOptionChange(String name, String oldvalue, String newvalue) {
        Bundle params = new Bundle();
        params.putString("option_old_selection", oldvalue);
        params.putString("option_new_selection", newvalue);
        analytics.logEvent(params, name);
    }

    public final void reportBooleanOptionChange(String name, boolean oldvalue, boolean newvalue) {
        Bundle params = new Bundle();
        params.putBoolean("option_old_selection", oldvalue);
        params.putBoolean("option_new_selection", newvalue);
        analytics.logEvent(params, name);
    }

    /**
     * Each entry is cut at its last underscore, so "a_b_c" is shown as "a_b". Every entry must
     * therefore contain an underscore, because substring(0, -1) would throw. A null or empty list
     * shows the "none" text instead.
     */
    public final void setAdditionalMediaSummary(ArrayList<String> arraylist) {
        TextView addedMediaTextView = findViewById(R.id.top01_textview_print_additional_media);
        if (arraylist != null && arraylist.size() > 0) {
            StringBuilder activeCustomMedia =  new StringBuilder();
            for (String activeCustomMedia1 : arraylist) {
                // The builder is still empty before the first entry, so the separator only goes
                // between entries.
                if (!TextUtils.isEmpty(activeCustomMedia)) {
                    activeCustomMedia.append(", ");
                }
                activeCustomMedia.append(activeCustomMedia1.substring(0, activeCustomMedia1.lastIndexOf("_")));
            }
            addedMediaTextView.setText(activeCustomMedia);
        } else {
            addedMediaTextView.setText(getResources().getString(R.string.calnolin_custom_media_none));
        }
    }


    /**
     * Normalizes currentOptions and then redraws every row from it. It runs after onOptions, after
     * each switch change and dialog choice, and on onOptionsChanged. It writes back into the
     * options: it clears finishing for some media types, picks a default advanced media type,
     * remaps staple and punch positions when the orientation changed, and records the orientation.
     * currentOptions must be set before it is called.
     */
    public final void refreshOptionViews() {
        final int mediaType = currentOptions.getMediaType().getValidSelection();
        // Media types 9 and 10 turn off all finishing: the switches go off, the staple, punch and
        // fold lists go to 3, and bind goes off. Duplex is forced to 1, the simplex entry in
        // duplexLabels.
        if (mediaType == 9 || mediaType == 10) {
            currentOptions.setStapleSwitchValue(false);
            currentOptions.setStapleListValue(3);
            currentOptions.setPunchSwitchValue(false);
            currentOptions.setPunchListValue(3);
            currentOptions.setFoldSwitchValue(false);
            currentOptions.setFoldListValue(3);
            currentOptions.setBindValue(false);
            currentOptions.getDuplex().setSelection(1);
        }
        Timber.d("Refreshing views with %s", currentOptions);
        // bindSwitch hides the row when the option offers fewer than two choices. The
        // prevent-scaling visibility set here is overridden further down.
        preventScalingRow.bindSwitch(currentOptions.getPreventPrintScaling(), getString(R.string.calnolin_preventPrintScaling_on), getString(R.string.calnolin_preventPrintScaling_off));
        borderlessRow.bindSwitch(currentOptions.getBorderless(), getString(R.string.calnolin_on), getString(R.string.calnolin_off));
        // The printer reports either named advanced media types, shown through advancedMediaTypes,
        // or a plain integer media type list, shown through the row's label table.
        if (!currentOptions.getAdvancedMediaTypeMap().isEmpty()) {
            if (!currentOptions.getAdvancedMediaTypeMap().isEmpty()) {
                if (advancedMediaTypes == null) {
                    advancedMediaTypes = new LinkedHashMap<>();
                }

                // A key known to MEDIA_TYPE_MAPPING is labelled from MediaTypeLabels using its
                // mapped integer, falling back to MediaTypeLabels2. msgId -1 marks a key found in
                // neither table. A key unknown to the mapping keeps the printer-supplied text as
                // its label.
                for (Map.Entry<String, String> stringStringEntry : currentOptions.getAdvancedMediaTypeMap().entrySet()) {
                    if (CalnolinJobOptions.MEDIA_TYPE_MAPPING.containsKey(stringStringEntry.getKey())) {
                        int msgId;
                        int value = CalnolinJobOptions.MEDIA_TYPE_MAPPING.get(stringStringEntry.getKey());
                        MediaTypeLabels mediaTypeLabels = new MediaTypeLabels();
                        new MediaTypeLabels2();
                        Iterator<Map.Entry<Integer, Integer>> it = mediaTypeLabels.entrySet().iterator();
                        // Look the label up in the first table, then fall back to the second one
                        while (true) {
                            if (!it.hasNext()) {
                                new MediaTypeLabels();
                                Iterator<Map.Entry<Integer, Integer>> it2 = new MediaTypeLabels2().entrySet().iterator();
                                while (true) {
                                    if (!it2.hasNext()) {
                                        msgId = -1;
                                        break;
                                    }
                                    Map.Entry<Integer, Integer> integerIntegerEntry = it2.next();
                                    if (integerIntegerEntry.getKey() == value) {
                                        msgId = integerIntegerEntry.getValue();
                                        break;
                                    }
                                }
                                break;
                            } else {
                                Map.Entry<Integer, Integer> rezAlternativ = it.next();
                                if (rezAlternativ.getKey() == value) {
                                    msgId = rezAlternativ.getValue();
                                    break;
                                }
                            }
                        }
                        advancedMediaTypes.put(stringStringEntry.getKey(), getString(msgId));
                    } else {
                        advancedMediaTypes.put(stringStringEntry.getKey(), stringStringEntry.getValue());
                    }
                }
                // The map is non-empty at this point, because the source map was non-empty and
                // every key was put. If the stored selection is not one of its keys, the first key
                // in insertion order becomes the selection.
                if (!advancedMediaTypes.containsKey(currentOptions.getSelectedAdvancedMediaType())) {
                    currentOptions.setSelectedAdvancedMediaType((String) advancedMediaTypes.keySet().iterator().next());
                }
                mediaTypeRow.setSummaryHtml((String) advancedMediaTypes.get(currentOptions.getSelectedAdvancedMediaType()));
                mediaTypeRow.setVisible(true);
            } else {
                mediaTypeRow.setVisible(false);
            }
        } else {
            // labelIds position i holds the label of the i-th smallest MediaTypeLabels key, while
            // bindList indexes by option value. The two line up when the keys run 0, 1, 2 and so
            // on.
            mediaTypeRow.bindList(currentOptions.getMediaType());
        }
        PrintDocumentInfo documentInfo = getPrintDocumentInfo();
        // For photo content, setPhotoPrintQuality runs before the quality row is bound, so the row
        // shows whatever it leaves selected.
        if (documentInfo != null && documentInfo.getContentType() == PrintDocumentInfo.CONTENT_TYPE_PHOTO) {
            currentOptions.setPhotoPrintQuality(currentOptions);
        }
        duplexRow.bindList(currentOptions.getDuplex());
        qualityRow.bindList(currentOptions.getPrintQuality());
        collateRow.bindSwitch(currentOptions.getCollate(), getString(R.string.calnolin_on), getString(R.string.calnolin_off));
        PrintDocumentInfo printDocumentInfo = getPrintDocumentInfo();
        // The prevent-scaling row stays hidden for photo documents and for printers without
        // support, even when bindSwitch showed it above.
        if (!(printDocumentInfo != null && printDocumentInfo.getContentType() == PrintDocumentInfo.CONTENT_TYPE_PHOTO) && currentOptions.isPreventPrintScalingSupported()) {
            preventScalingRow.setVisible(true);
        } else {
            preventScalingRow.setVisible(false);
        }
        // The summary reads On only when PIN printing is selected and a PIN is present if one is
        // required. A selection without a required PIN shows Off.
        if (currentOptions.getPinPrinting().getAvailable().size() > 1) {
            pinRow.setVisible(true);
            boolean selectionPin = currentOptions.getPinPrinting().getSelection().booleanValue();
            if ((TextUtils.isEmpty(currentOptions.getPin()) && currentOptions.isJobPasswordRequired()) ||
                    !selectionPin) {
                selectionPin = false;
            }
            if (selectionPin) {
                if (currentOptions.getPinPrinting().getSelection()) {
                    pinRow.setSummaryRes(R.string.calnolin_on);
                } else {
                    pinRow.setSummaryRes(R.string.calnolin_off);
                }
            } else {
                pinRow.setSummaryRes(R.string.calnolin_off);
            }
        } else {
            pinRow.setVisible(false);
        }
        // The row counts as configured only when accounting is on and every required field
        // (account id, user id) is non-empty. When both accounting restrictions apply, the
        // restriction message replaces "configured".
        if (currentOptions.getAccounting().getAvailable().size() > 1) {
            accountingRow.setVisible(true);
            boolean selectionAccounting = currentOptions.getAccounting().getSelection().booleanValue();
            if ((TextUtils.isEmpty(currentOptions.getAccountingId()) && currentOptions.isAccountingIdRequired()) ||
                    (TextUtils.isEmpty(currentOptions.getAccountingUser()) && currentOptions.isAccountingUserRequired()) ||
                    !selectionAccounting) {
                selectionAccounting = false;
            }
            if (selectionAccounting) {
                if (appRestrictions.isRestricted("AccountingUserId") && appRestrictions.isRestricted("AccountId")) {
                    accountingRow.setSummaryRes(R.string.accounting_restriction_msg);
                } else {
                    accountingRow.setSummaryRes(R.string.calnolin_configured);
                }
            } else {
                accountingRow.setSummaryRes(R.string.calnolin_notconfigured);
            }
        } else {
            accountingRow.setVisible(false);
        }
        // The summary uses getSelection rather than getValidSelection. For example, selection 4
        // with print order 0 gives the summary format filled with the 4-in-1 label and the
        // "horizontally from top left" label, while selection 1 shows only the "none" label.
        if (currentOptions.isNumberUpSupported()) {
            numberUpRow.setVisible(true);
            int nUpSelection = currentOptions.getNumberUp().getSelection().intValue();

            String labelNUp = getString(pagesPerSheetLabels[nUpSelection]);
            final String summary = (nUpSelection > 1 && currentOptions.isPrintOrderSupported())
                    ? getString(R.string.calnolin_number_up_summary, labelNUp,
                    getString(printOrderLabels[currentOptions.getPrintOrder().getSelection()]))
                    : labelNUp;
                numberUpRow.setSummaryHtml(summary);
        } else {
            numberUpRow.setVisible(false);
        }
        // landscapeOption comes from the orientation flag that this method stores further down
        // (true means portrait). A mismatch with the job's media size means the orientation
        // changed since the last refresh, so the stored staple and punch positions must be
        // translated.
        boolean landscapeMediaSize = !printJobInfo.getAttributes().getMediaSize().isPortrait();
        boolean landscapeOption = !currentOptions.getMediaOrientation();
        // Collects one summary fragment per active finishing feature, in the order staple, punch,
        // fold, bind, saddle stitch, jog offset.
        ArrayList allOptions = new ArrayList();
        if (currentOptions.getFinishing().getAvailable().size() > 1) {
            finishingRow.setVisible(true);
            // List value 3 adds no fragment. Any other value is remapped if needed and then kept
            // only if it is still available and stapling is supported. Otherwise the list is reset
            // to 3.
            int optionValue = currentOptions.getStapleList().getValidSelection();
            if (optionValue != 3) {
                // The media orientation changed since the option was chosen: map it to the matching position
                if (landscapeMediaSize != landscapeOption) {
                    if (landscapeMediaSize) {
                        // The label stored at this key in stapleRight is looked up, and the
                        // stapleLeft key carrying the same label becomes the new value. If no key
                        // carries it, findKeyByValue yields 3.
                        optionValue = findKeyByValue(PrintOptionMaps.stapleRight.get(optionValue), PrintOptionMaps.stapleLeft);
                    } else {
                        optionValue = findKeyByValue(PrintOptionMaps.stapleLeft.get(optionValue), PrintOptionMaps.stapleRight);
                    }
                }
                if (currentOptions.getStapleList().getAvailable().contains(optionValue) && currentOptions.isStapleSupported()) {
                    currentOptions.setStapleListValue(optionValue);
                    // Landscape sizes take their label from stapleRight and portrait sizes from
                    // stapleLeft.
                    allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_staple), getString((landscapeMediaSize ? PrintOptionMaps.stapleRight : PrintOptionMaps.stapleLeft).get(optionValue).intValue())));
                } else {
                    currentOptions.setStapleListValue(3);
                }
            }
            // The staple switch adds its own "On" fragment, independent of the staple list.
            if (currentOptions.getStapleSwitch().getValidSelection().booleanValue()) {
                allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_staple), getString(R.string.calnolin_on)));
            }
            // Punch follows the same remapping as staple, with punchTop for landscape and
            // punchLeft for portrait. Unlike staple, it only checks that the value is available,
            // with no separate support flag.
            optionValue = currentOptions.getPunchList().getValidSelection();
            if (optionValue != 3) {
                if (landscapeMediaSize != landscapeOption) {
                    if (landscapeMediaSize) {
                        optionValue = findKeyByValue(PrintOptionMaps.punchTop.get(optionValue), PrintOptionMaps.punchLeft);
                    } else {
                        optionValue = findKeyByValue(PrintOptionMaps.punchLeft.get(optionValue), PrintOptionMaps.punchTop);
                    }
                }
                if (currentOptions.getPunchList().getAvailable().contains(optionValue)) {
                    currentOptions.setPunchListValue(optionValue);
                    allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_punch), getString((landscapeMediaSize ? PrintOptionMaps.punchTop : PrintOptionMaps.punchLeft).get(optionValue).intValue())));
                } else {
                    currentOptions.setPunchListValue(3);
                }
            }
            if (currentOptions.getPunchSwitch().getValidSelection().booleanValue()) {
                allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_punch), getString(R.string.calnolin_on)));
            }
            // Fold positions are not orientation-dependent, so the fold value is shown as
            // selected, without remapping or an availability check.
            optionValue = currentOptions.getFoldList().getValidSelection();
            if (optionValue != 3) {
                allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_fold), getString(PrintOptionMaps.fold.get(optionValue))));
            }
            if (currentOptions.getFoldSwitch().getValidSelection().booleanValue()) {
                allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_fold), getString(R.string.calnolin_on)));
            }
            if (currentOptions.getBind().getValidSelection().booleanValue()) {
                allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_bind), getString(R.string.calnolin_on)));
            }
            if (currentOptions.getSaddleStitch().getValidSelection().booleanValue()) {
                allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_saddle_stitch), getString(R.string.calnolin_on)));
            }
            if (currentOptions.getJogOffset().getValidSelection().booleanValue()) {
                allOptions.add(getString(R.string.calnolin_finishing_summary, getString(R.string.calnolin_jog_offset), getString(R.string.calnolin_on)));
            }
            // The current orientation is recorded so that the next refresh does not remap again.
            // This happens only while the finishing row is shown.
            currentOptions.setMediaOrientation(!landscapeMediaSize);
            if (allOptions.isEmpty()) {
                finishingRow.setSummaryHtml(getString(R.string.calnolin_off));
            } else {
                // A comma separator follows each fragment whose text differs from the last
                // fragment's text.
                String cumulated = "";
                for (java.util.Iterator it4 = allOptions.iterator(); it4.hasNext(); ) {
                    Object next = it4.next();
                    cumulated = cumulated + (String) next;
                    if (!next.equals(allOptions.get(allOptions.size() - 1))) {
                        cumulated = cumulated + ", ";
                    }
                }
                finishingRow.setSummaryHtml(cumulated);
            }
        } else {
            finishingRow.setVisible(false);
        }
        // With more than one duplex choice, the row shows only while media type 0 is selected.
        // This overrides the visibility set by bindList above. With one choice or none, bindList
        // has already hidden it.
        if (currentOptions.getDuplex().getAvailable().size() > 1) {
            duplexRow.setVisible(currentOptions.getMediaType().getValidSelection() == 0);
        }
        // The tray name is localized when PrintOptionMaps knows it and shown raw otherwise. "auto"
        // shows only the name. Other trays append a media size text: unknown if the tray is
        // missing from the tray map, the mapped size label if its value is not "UNKNOWN", the roll
        // text for an "UNKNOWN" tray whose name contains "roll", and unsupported for the rest.
        if (currentOptions.getSupportedInputTrays().size() > 1) {
            inputTrayRow.setVisible(true);
            String inputTray = currentOptions.getSelectedInputTray();
            if (PrintOptionMaps.inputTray.containsKey(currentOptions.getSelectedInputTray())) {
                inputTray = getString(PrintOptionMaps.inputTray.get(currentOptions.getSelectedInputTray()).intValue());
            }
            if (currentOptions.getSelectedInputTray().equals("auto")) {
                inputTrayRow.setSummaryHtml(inputTray);
            } else {
                String inputTraySummary = getString(R.string.calnolin_unsupported_media_size);
                    if (!currentOptions.getInputTrayMap().containsKey(currentOptions.getSelectedInputTray())) {
                        inputTraySummary = getString(R.string.calnolin_unknown_media_size);
                    } else if (!currentOptions.getInputTrayMap().get(currentOptions.getSelectedInputTray()).equals("UNKNOWN")) {
                        inputTraySummary = mapping.getMediaSize(currentOptions.getInputTrayMap().get(currentOptions.getSelectedInputTray())).getLabel(getPackageManager());
                    } else if (currentOptions.getSelectedInputTray().contains("roll")) {
                        inputTraySummary = getString(R.string.calnolin_roll_media_size);
                    }
                inputTrayRow.setSummaryHtml(getString(R.string.calnolin_input_tray_summary, inputTray, inputTraySummary));
            }
        } else {
            inputTrayRow.setVisible(false);
        }
        // The output tray row needs more than two trays, whereas the input tray row needs more
        // than one.
        if (currentOptions.getSupportedOutputTrays().size() > 2) {
            String outputTray = currentOptions.getSelectedOutputTray();
            if (PrintOptionMaps.outputTray.containsKey(currentOptions.getSelectedOutputTray())) {
                outputTray = getString(PrintOptionMaps.outputTray.get(currentOptions.getSelectedOutputTray()).intValue());
            }
            outputTrayRow.setSummaryHtml(outputTray);
            outputTrayRow.setVisible(true);
        } else {
            outputTrayRow.setVisible(false);
        }
    }

    /**
     * Builds parallel arrays of option values and labels from the available list, with labels
     * looked up in the row's table by value. The dialog preselects the position of the valid
     * selection, or position 0 when that selection is not in the list. The click handler maps the
     * chosen position back through values, stores it and refreshes.
     */
    public final void showOptionDialog(final int titleRes, final ListRow row, final Options<Integer> options) {
        List<Integer> available = options.getAvailable();
        final int[] values = new int[available.size()];
        int selected = 0;
        final String[] labels = new String[available.size()];
        for (int i = 0; i < available.size(); i++) {
            values[i] = available.get(i);
            if (available.get(i).equals(options.getValidSelection())) {
                selected = i;
            }
            labels[i] = getString(row.labelIds[available.get(i)]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleRes);
        DialogInterface.OnClickListener cc = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                // A media type choice records this job id as "changed by user", but only when a
                // default media type preference for the document's content type is set (non-null
                // and not "-1"). onOptions then stops applying that default to this job.
                if (R.string.calnolin_media_type == titleRes) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AdvancedPrintOptionsActivity.this);
                    String photoMediaType = pref.getString(AdvancedPrintOptionsActivity.this.getString(R.string.calnolin_preference_key__photo_media_type), null);
                    String documentMediaType = pref.getString(AdvancedPrintOptionsActivity.this.getString(R.string.calnolin_preference_key__document_media_type), null);

                    if (AdvancedPrintOptionsActivity.this.getPrintDocumentInfo() != null
                            && ((photoMediaType != null && !photoMediaType.equals("-1") && AdvancedPrintOptionsActivity.this.getPrintDocumentInfo().getContentType() == PrintDocumentInfo.CONTENT_TYPE_PHOTO) ||
                            (documentMediaType != null && !documentMediaType.equals("-1")) && AdvancedPrintOptionsActivity.this.getPrintDocumentInfo().getContentType() == PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)) {
                        pref.edit().putString(AdvancedPrintOptionsActivity.this.getString(R.string.calnolin_preference_key__media_type_changed_by_user), AdvancedPrintOptionsActivity.this.printJobInfo.getId().toString()).apply();
                    }
                    AdvancedPrintOptionsActivity.this.analytics.logEventWithParam("option_selection", "action", "optionsMediaType");
                }
                if (R.string.calnolin_duplex == titleRes) {
                    AdvancedPrintOptionsActivity.this.analytics.logEventWithParam("option_selection", "action", "optionsDuplex");
                }
                // Choosing a quality also calls setPreventPrintQualityChange(true) on the options.
                if (R.string.calnolin_print_quality == titleRes) {
                    currentOptions.setPreventPrintQualityChange(true);
                    AdvancedPrintOptionsActivity.this.analytics.logEventWithParam("option_selection", "action", "optionsQuality");
                }
                // choice is a list position. values turns it back into the option value, for
                // example position 1 in a duplex list of [1, 2] stores 2.
                options.setSelection(values[choice]);
                dialog.dismiss();
                AdvancedPrintOptionsActivity.this.refreshOptionViews();
            }
        };
        builder.setSingleChoiceItems(labels, selected, cc);
        builder.show();
    }

    /**
     * Dispatches on the clicked view's id. Each branch either opens a dialog seeded from
     * currentOptions or hands off to a dialog fragment through a Bundle of arguments.
     */
    public void clicked(View v) {
        if (v.getId() == R.id.top01_FrameLayout_Application) {
            // With advanced media types, the dialog lists the labels from advancedMediaTypes and
            // passes the matching key list to MediaTypeClickListener, which maps the chosen
            // position back to a key. This relies on advancedMediaTypes having been filled by an
            // earlier refresh.
            boolean isAdvancedMediaTypesAvailable = !currentOptions.getAdvancedMediaTypeMap().isEmpty();
            if (!isAdvancedMediaTypesAvailable) {
                showOptionDialog(R.string.calnolin_media_type, mediaTypeRow, currentOptions.getMediaType());
            } else {
                ArrayList<String> mediaTypes = new ArrayList<>();
                ArrayList<String> keyMediaTypes = new ArrayList<>();
                Iterator i = advancedMediaTypes.entrySet().iterator();


                while (i.hasNext()) {
                    Map.Entry<String, String> mediaType = (Map.Entry<String, String>) i.next();
                    mediaTypes.add(mediaType.getValue());
                    keyMediaTypes.add(mediaType.getKey());
                }
                int selectedIndex = keyMediaTypes.indexOf(currentOptions.getSelectedAdvancedMediaType());
                // A selection missing from the keys falls back to the first entry rather than
                // showing no checked item.
                if (selectedIndex == -1) {
                    selectedIndex = 0;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.calnolin_media_type);

                CharSequence[] finalMediaTypes = mediaTypes.toArray(new String[0]);

                MediaTypeClickListener mediaTypeClickListener = new MediaTypeClickListener(this, keyMediaTypes);

                builder.setSingleChoiceItems(finalMediaTypes, selectedIndex, mediaTypeClickListener);
                builder.show();
            }
        } else if (v.getId() == R.id.top01_FrameLayout_PrinterCategory) {
            showOptionDialog(R.string.calnolin_duplex, duplexRow, currentOptions.getDuplex());
        } else if (v.getId() == R.id.top01_FrameLayout_pinprint) {
            // The first PinOptionsDialog only carries the current state and is then handed to a
            // second one, which this activity wires to the inflated views, buttons and listeners.
            PinOptionsDialog pinOptions = new PinOptionsDialog(this);
            pinOptions.pinEnabled = currentOptions.getPinPrinting().getSelection();
            pinOptions.pinLength = currentOptions.getPinMaxLength();
            pinOptions.savedPin = currentOptions.getPin();
            pinOptions.hintOptional = Boolean.valueOf(currentOptions.isJobPasswordRequired());
            PinOptionsDialog pinDialog = new PinOptionsDialog(pinOptions);
            pinDialog.context = this;
            pinDialog.inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View pinView = LayoutInflater.from(this).inflate(R.layout.calnolin_secureprint_list_preference, null);
            pinDialog.radioGroup = (RadioGroup) pinView.findViewById(R.id.radiogroup);
            pinDialog.editText = (EditText) pinView.findViewById(R.id.dialog_pwd);
            pinDialog.inputLayout = (TextInputLayout) pinView.findViewById(R.id.pin_dialog_text_input_layout);
            ((RadioButton) pinView.findViewById(R.id.RadioButtonOn)).setText(R.string.calnolin_on);
            Context pinContext = pinDialog.context;
            AlertDialog.Builder pinBuilder = new AlertDialog.Builder(pinContext);
            pinBuilder.setView(pinView);
            pinBuilder.setTitle(R.string.calnolin_pinprinting);
            pinBuilder.setPositiveButton(android.R.string.ok, new ConfirmClickListener(pinDialog));
            pinBuilder.setNegativeButton(android.R.string.cancel, new CancelClickListener(pinDialog));
            pinDialog.dialog = pinBuilder.create();
            pinDialog.dialog.setCanceledOnTouchOutside(false);
            pinDialog.dialog.setOnDismissListener(pinDialog);
            pinDialog.radioGroup.setOnCheckedChangeListener(pinDialog);
            pinDialog.editText.setOnEditorActionListener(pinDialog);
            pinDialog.editText.addTextChangedListener(pinDialog);
            // AlertDialog buttons exist only after show(). getButton(-1) asks for
            // DialogInterface.BUTTON_POSITIVE, so it must come after this call.
            pinDialog.dialog.show();
            pinDialog.button = pinDialog.dialog.getButton(-1);
            // The length filter is installed before the saved PIN is written, so the filter
            // applies to that text as well.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(pinDialog.pinLength);
            pinDialog.editText.setFilters(filters);
            pinDialog.editText.setText(pinDialog.savedPin);
            if (pinDialog.pinEnabled) {
                pinDialog.radioGroup.check(R.id.RadioButtonOn);
            } else {
                pinDialog.radioGroup.check(R.id.RadioButtonOff);
            }
            // Runs once after the initial text and radio state are set, so the dialog starts from
            // the loaded values rather than an empty field.
            pinDialog.onTextUpdated();
        } else if (v.getId() == R.id.top01_FrameLayout_PrinterAccounting) {
            // Built the same way as the PIN dialog: one AccountingDialog carries state, and a
            // second one built from it is wired to views and listeners. Results come back through
            // onAccountingConfirmed.
            AccountingDialog accountingOptions = new AccountingDialog(this, this);
            accountingOptions.accountingOn = currentOptions.getAccounting().getSelection();
            accountingOptions.accountId = currentOptions.getAccountingId();
            accountingOptions.accountIdRequired = Boolean.valueOf(currentOptions.isAccountingIdRequired());
            accountingOptions.userId = currentOptions.getAccountingUser();
            accountingOptions.userIdRequired = Boolean.valueOf(currentOptions.isAccountingUserRequired());
            accountingOptions.restricted = appRestrictions.isRestricted("AccountingUserId") && appRestrictions.isRestricted("AccountId");
            AccountingDialog accountingDialog = new AccountingDialog(accountingOptions);
            Context context = accountingDialog.context;
            accountingDialog.inputMethodManager = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View accountingView = LayoutInflater.from(context).inflate(R.layout.calnolin_accounting_list_preference, null);
            accountingDialog.editLayout = (LinearLayout) accountingView.findViewById(R.id.accounting_edit_layout);
            accountingDialog.radioGroup = (RadioGroup) accountingView.findViewById(R.id.radiogroup);
            accountingDialog.userIdField = (EditText) accountingView.findViewById(R.id.accountuserid);
            accountingDialog.accountIdField = (EditText) accountingView.findViewById(R.id.accountid);
            // An empty dialog title falls back to the generic accounting title.
            String title = TextUtils.isEmpty(accountingDialog.title) ? context.getString(R.string.calnolin_accounting) : accountingDialog.title;
            AlertDialog.Builder accountingBuilder = new AlertDialog.Builder(context);
            accountingBuilder.setView(accountingView);
            accountingBuilder.setTitle(title);
            accountingBuilder.setPositiveButton(android.R.string.ok, new AccountingConfirmClickListener(accountingDialog));
            accountingBuilder.setNegativeButton(android.R.string.cancel, new AccountingCancelClickListener(accountingDialog));
            AlertDialog dialog = accountingDialog.dialog = accountingBuilder.create();
            if (accountingDialog.restricted) {
                String message = context.getString(R.string.accounting_restriction_msg);
                dialog.setMessage(message);
            }
            accountingDialog.dialog.setCanceledOnTouchOutside(false);
            accountingDialog.dialog.setOnDismissListener(accountingDialog);
            accountingDialog.radioGroup.setOnCheckedChangeListener(accountingDialog);
            accountingDialog.userIdField.addTextChangedListener(accountingDialog);
            accountingDialog.accountIdField.addTextChangedListener(accountingDialog);
            accountingDialog.accountIdField.setOnEditorActionListener(accountingDialog);
            // The fields and radio state are filled after show(), so the listeners attached above
            // already see these initial values.
            accountingDialog.dialog.show();
            accountingDialog.accountIdField.setText(accountingDialog.accountId);
            accountingDialog.userIdField.setText(accountingDialog.userId);
            // With accounting on, the edit fields are shown and the keyboard opens on the user id
            // field. With it off, the fields are hidden and the keyboard is dismissed.
            if (accountingDialog.accountingOn) {
                accountingDialog.radioGroup.check(R.id.RadioButtonOn);
                accountingDialog.editLayout.setVisibility(View.VISIBLE);
                accountingDialog.userIdField.requestFocus();
                accountingDialog.inputMethodManager.showSoftInput(accountingDialog.userIdField, 0);
            } else {
                accountingDialog.radioGroup.check(R.id.RadioButtonOff);
                accountingDialog.editLayout.setVisibility(View.GONE);
                accountingDialog.inputMethodManager.hideSoftInputFromWindow(accountingDialog.userIdField.getWindowToken(), 0);
            }
            // Under both accounting restrictions, the first radio button and both fields are
            // disabled, and the dialog message explains why.
            if (accountingDialog.restricted) {
                accountingDialog.radioGroup.getChildAt(0).setEnabled(false);
                accountingDialog.accountIdField.setEnabled(false);
                accountingDialog.userIdField.setEnabled(false);
            }
            accountingDialog.updateButtonState();
        } else if (v.getId() == R.id.top01_FrameLayout_PrinterQuality) {
            showOptionDialog(R.string.calnolin_print_quality, qualityRow, currentOptions.getPrintQuality());
        } else if (v.getId() == R.id.top01_FrameLayout_NumberUp) {
            // The number-up choice, print order and their available values go to the fragment as
            // arguments. It is shown with the platform fragment manager.
            NumberUpDialog fragment = new NumberUpDialog();
            CalnolinJobOptions options = currentOptions;
            Bundle bundle = new Bundle();
            bundle.putInt("numberUp", options.getNumberUp().getValidSelection());
            bundle.putIntegerArrayList("numberUpArrayValues", new ArrayList<>(options.getNumberUp().getAvailable()));
            bundle.putBoolean("printOrderSupported", options.isPrintOrderSupported());
            bundle.putInt("nUpPrintOrder", options.getPrintOrder().getValidSelection());
            bundle.putIntegerArrayList("printOrderArrayValues", new ArrayList<>(options.getPrintOrder().getAvailable()));
            fragment.setArguments(bundle);
            fragment.show(getFragmentManager(), "N-Up Dialog");
        } else if (v.getId() == R.id.top01_FrameLayout_Finishing) {
            FinishingOptionsDialog fragment = new FinishingOptionsDialog();
            CalnolinJobOptions options = currentOptions;
            // Each feature's support flag, switch state, available list and list selection are
            // passed. Bind, saddle stitch and jog offset count as supported when they offer more
            // than one choice. media_orientation is true for a portrait job.
            boolean portrait = printJobInfo.getAttributes().getMediaSize().isPortrait();
            Bundle bundle = new Bundle();
            bundle.putBoolean("staple_supported", options.isStapleSupported());
            bundle.putBoolean("staple_switch_selection", options.getStapleSwitch().getValidSelection());
            bundle.putIntegerArrayList("staple_options", new ArrayList<>(options.getStapleList().getAvailable()));
            bundle.putInt("staple_selection", options.getStapleList().getValidSelection());
            bundle.putBoolean("punch_supported", options.isPunchSupported());
            bundle.putBoolean("punch_switch_selection", options.getPunchSwitch().getValidSelection());
            bundle.putIntegerArrayList("punch_options", new ArrayList<>(options.getPunchList().getAvailable()));
            bundle.putInt("punch_selection", options.getPunchList().getValidSelection());
            bundle.putBoolean("fold_supported", options.isFoldSupported());
            bundle.putBoolean("fold_switch_selection", options.getFoldSwitch().getValidSelection());
            bundle.putIntegerArrayList("fold_options", new ArrayList<>(options.getFoldList().getAvailable()));
            bundle.putInt("fold_selection", options.getFoldList().getValidSelection());
            bundle.putBoolean("bind_supported", options.getBind().getAvailable().size() > 1);
            bundle.putBoolean("bind_selection", options.getBind().getValidSelection());
            bundle.putBoolean("saddle_stitch_supported", options.getSaddleStitch().getAvailable().size() > 1);
            bundle.putBoolean("saddle_stitch_selection", options.getSaddleStitch().getValidSelection());
            bundle.putBoolean("jog_offset_supported", options.getJogOffset().getAvailable().size() > 1);
            bundle.putBoolean("jog_offset_selection", options.getJogOffset().getValidSelection());
            bundle.putBoolean("media_orientation", portrait);
            fragment.setArguments(bundle);
            fragment.show(getFragmentManager(), "Finishing Dialog");
        } else if (v.getId() == R.id.top01_FrameLayout_InputTray) {
            // The selected tray is sent as its index, which is -1 if it is absent. The supported
            // tray list is cast to ArrayList, so it must be one. mediaSizeInTray is parallel to
            // that list: "roll" for roll trays mapped to "UNKNOWN", the mapped size otherwise, and
            // "EMPTY" for trays without an entry.
            InputTrayDialogFragment fragment = new InputTrayDialogFragment();
            CalnolinJobOptions options = currentOptions;
            Bundle bundle = new Bundle();
            bundle.putInt("inputTray", options.getSupportedInputTrays().indexOf(options.getSelectedInputTray()));
            bundle.putStringArrayList("inputTrayList", (ArrayList<String>) options.getSupportedInputTrays());
            List<String> supportedInputTrays = options.getSupportedInputTrays();
            Map<String, String> inputTrayMap = options.getInputTrayMap();
            ArrayList<String> mediaSizeInTray = new ArrayList<>();
            for (String tray : supportedInputTrays) {
                if (tray.contains("roll") && inputTrayMap.containsKey(tray) && inputTrayMap.get(tray).equals("UNKNOWN")) {
                    mediaSizeInTray.add("roll");
                    continue;
                }
                if (inputTrayMap.containsKey(tray)) {
                    mediaSizeInTray.add(inputTrayMap.get(tray));
                    continue;
                }
                mediaSizeInTray.add("EMPTY");
            }
            bundle.putStringArrayList("mediaSizeInTray", new ArrayList<>(mediaSizeInTray));
            fragment.setArguments(bundle);
            fragment.show(getSupportFragmentManager(), "InputTray Dialog");
        } else if (v.getId() == R.id.top01_FrameLayout_OutputTray) {
            // A missing selection gives index -1, so the dialog opens with no item checked.
            // OutputTrayClickListener handles the choice.
            int i;
            String[] labels = new String[currentOptions.getSupportedOutputTrays().size()];
            int selected = currentOptions.getSupportedOutputTrays().indexOf(currentOptions.getSelectedOutputTray());
            for (i = 0; i < currentOptions.getSupportedOutputTrays().size(); i++) {
                String type = currentOptions.getSupportedOutputTrays().get(i);
                if (PrintOptionMaps.outputTray.containsKey(type)) {
                    type = getString(PrintOptionMaps.outputTray.get(type).intValue());
                }
                labels[i] = type;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.calnolin_output_tray);
            builder.setSingleChoiceItems(labels, selected, new OutputTrayClickListener(this));
            builder.show();
        } else if (v.getId() == R.id.top01_additional_media) {
            // The dialog is given the core, the printer's local id and dialogCallback.
            CalnolinCore calnolinCore = mPrintService.core;
            new AdditionalMediaDialog(calnolinCore, printJobInfo.getPrinterId().getLocalId(), dialogCallback).show(getSupportFragmentManager(), AdditionalMediaDialog.class.getName());
        }
    }

    /**
     * The back callback is registered first. Then the job info is copied, the service binding is
     * started and the rows are created after setContentView, since their constructors look up
     * views. The media size mapping is loaded before any options can arrive.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calnolin_top_01);
        analytics = Analytics.getInstance(this);
        analytics.logScreen(this, "AdvancedPrintOptionsActivity");
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.calnolin_title_top));
        // If no options have arrived, this only finishes, leaving the default cancelled result.
        // Otherwise it logs each option that differs from the snapshot, builds the updated job and
        // sets it as the OK result before finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (currentOptions != null) {
                    if (initialOptions.getMediaType().getValidSelection() != currentOptions.getMediaType().getValidSelection()) {
                        reportIntOptionChange(initialOptions.getMediaType().getValidSelection(), currentOptions.getMediaType().getValidSelection(), "media_type_option");
                    }
                    // Tray names are compared ignoring case, and the comparison is skipped when
                    // the snapshot has no tray.
                    if (initialOptions.getSelectedInputTray() != null && !initialOptions.getSelectedInputTray().equalsIgnoreCase(currentOptions.getSelectedInputTray())) {
                        reportStringOptionChange("input_tray_option", initialOptions.getSelectedInputTray(), currentOptions.getSelectedInputTray());
                    }
                    if (initialOptions.getSelectedOutputTray() != null && !initialOptions.getSelectedOutputTray().equalsIgnoreCase(currentOptions.getSelectedOutputTray())) {
                        reportStringOptionChange("output_tray_option", initialOptions.getSelectedOutputTray(), currentOptions.getSelectedOutputTray());
                    }
                    if (initialOptions.getBorderless().getValidSelection() != currentOptions.getBorderless().getValidSelection()) {
                        reportBooleanOptionChange("borderless_option", initialOptions.getBorderless().getValidSelection(), currentOptions.getBorderless().getValidSelection());
                    }
                    if (initialOptions.getPreventPrintScaling().getValidSelection() != currentOptions.getPreventPrintScaling().getValidSelection()) {
                        reportBooleanOptionChange("prevent_print_scaling_option", initialOptions.getPreventPrintScaling().getValidSelection(), currentOptions.getPreventPrintScaling().getValidSelection());
                    }
                    if (initialOptions.getNumberUp().getValidSelection() != currentOptions.getNumberUp().getValidSelection()) {
                        reportIntOptionChange(initialOptions.getNumberUp().getValidSelection(), currentOptions.getNumberUp().getValidSelection(), "number_up_option");
                    }
                    if (initialOptions.getPrintOrder().getValidSelection() != currentOptions.getPrintOrder().getValidSelection()) {
                        reportIntOptionChange(initialOptions.getPrintOrder().getValidSelection(), currentOptions.getPrintOrder().getValidSelection(), "printer_order_option");
                    }
                    if (initialOptions.getPinPrinting().getValidSelection() != currentOptions.getPinPrinting().getValidSelection()) {
                        reportBooleanOptionChange("pin_printing_option", initialOptions.getPinPrinting().getValidSelection(), currentOptions.getPinPrinting().getValidSelection());
                    }
                    if (initialOptions.getAccounting().getValidSelection() != currentOptions.getAccounting().getValidSelection()) {
                        reportBooleanOptionChange("accounting_option", initialOptions.getAccounting().getValidSelection(), currentOptions.getAccounting().getValidSelection());
                    }
                    // All finishing values are folded into one string, for example "3 | 3 | 3 |
                    // false | false | false", and logged as a single event when the old and new
                    // strings differ.
                    String finishingOldOptions = String.valueOf(initialOptions.getStapleList().getValidSelection()) + " | " +
                            initialOptions.getPunchList().getValidSelection() + " | " +
                            initialOptions.getFoldList().getValidSelection() + " | " +
                            initialOptions.getBind().getValidSelection() + " | " +
                            initialOptions.getSaddleStitch().getValidSelection() + " | " +
                            initialOptions.getJogOffset().getValidSelection();
                    String finishingNewOptions = String.valueOf(currentOptions.getStapleList().getValidSelection()) + " | " +
                            currentOptions.getPunchList().getValidSelection() + " | " +
                            currentOptions.getFoldList().getValidSelection() + " | " +
                            currentOptions.getBind().getValidSelection() + " | " +
                            currentOptions.getSaddleStitch().getValidSelection() + " | " +
                            currentOptions.getJogOffset().getValidSelection();

                    if (!finishingOldOptions.equals(finishingNewOptions)) {
                        reportStringOptionChange("finishing_option", finishingOldOptions, finishingNewOptions);
                    }
                    if (initialOptions.getPrintQuality().getValidSelection() != currentOptions.getPrintQuality().getValidSelection()) {
                        reportIntOptionChange(initialOptions.getPrintQuality().getValidSelection(), currentOptions.getPrintQuality().getValidSelection(), "quality_option");
                    }

                    // The new attributes take the media size selected in the options, turned to
                    // match the job's current orientation. Duplex, resolution and minimum margins
                    // are copied from the job. Color mode is copied only when it is non-zero,
                    // since 0 is none of the PrintAttributes color mode constants.
                    PrintJobInfo.Builder newBuilder = new PrintJobInfo.Builder(printJobInfo);
                    PrintAttributes.Builder builder = new PrintAttributes.Builder();
                    PrintAttributes.MediaSize mediaSize = mapping.getMediaSize(currentOptions.getMediaSize().getSelection());
                    if (printJobInfo.getAttributes().getMediaSize().isPortrait()) {
                        builder.setMediaSize(mediaSize.asPortrait());
                    } else {
                        builder.setMediaSize(mediaSize.asLandscape());
                    }
                    builder.setDuplexMode(printJobInfo.getAttributes().getDuplexMode());
                    if (printJobInfo.getAttributes().getColorMode() != 0) {
                        builder.setColorMode(printJobInfo.getAttributes().getColorMode());
                    }
                    builder.setResolution(printJobInfo.getAttributes().getResolution());
                    builder.setMinMargins(printJobInfo.getAttributes().getMinMargins());
                    // Stores (job id, quality selection) on the service so that onOptions can
                    // restore this quality if the screen reopens for the same job.
                    mPrintService.lastPrinterCount = new Pair<>(printJobInfo.getId().toString(), currentOptions.getPrintQuality().getSelection());
                    newBuilder.setAttributes(builder.build());
                    // The options object writes its own settings into the job builder after the
                    // attributes are set.
                    currentOptions.apply(newBuilder);

                    Intent intent = new Intent();
                    intent.putExtra("android.intent.extra.print.PRINT_JOB_INFO", newBuilder.build());
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

        // The job is read from the intent extra and then replaced by a builder-made copy.
        printJobInfo = getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        PrintDocumentInfo info = getPrintDocumentInfo();
        appRestrictions = ((CalnolinApplication) getApplication()).getRestrictions();
        printJobInfo = new PrintJobInfo.Builder(printJobInfo).build();
        serviceBinding = new CalnolinPrintService.PrintServiceBinding(this);
        // Once the service is bound, the printer address is looked up from the job's printer id
        // and a printer connection is opened. Its listener is given both this bind listener and
        // the service.
        serviceBinding.connect(new ServiceListener(info) {
            @Override
            public void onBound(Object printService) {
                mPrintService = (CalnolinPrintService) printService;
                AdvancedPrintOptionsActivity activity = AdvancedPrintOptionsActivity.this;
                PrinterId pId = printJobInfo.getPrinterId();
                String address = mPrintService.core.getAddress(pId);
                activity.printerConnection = new CloudPrinterConnection(activity, address, pId, new JobOptionsConnectListener(this, mPrintService));
            }
        });
        // bindSwitch calls setChecked during a refresh. CompoundButton notifies only on an actual
        // state change, and this listener writes back the same value, so a re-entrant refresh
        // finds the switch already in that state and stops.
        borderlessRow = new SwitchRow(R.id.top01_FrameLayout_border, R.id.top01_textview_border, R.id.top01_switch_borderless);
        borderlessRow.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                    // The analytics event fires only when the switch disagrees with the stored
                    // selection, not when a refresh merely syncs the switch.
                    if (currentOptions.getBorderless().getValidSelection() != isChecked) {
                        AdvancedPrintOptionsActivity.this.analytics.logEventWithParam("option_selection", "action", "optionsBorderless");
                    }
                    currentOptions.getBorderless().setSelection(isChecked);
                refreshOptionViews();
            }
        });
        // Collate changes update the option and refresh without logging analytics.
        collateRow = new SwitchRow(R.id.FrameLayout_collate, R.id.textview_collation, R.id.switch_collate);
        collateRow.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                currentOptions.getCollate().setSelection(isChecked);
                refreshOptionViews();
            }
        });
        preventScalingRow = new SwitchRow(R.id.top01_FrameLayout_preventPrintScaling, R.id.top01_textview_preventPrintScaling_state, R.id.top01_switch_preventPrintScaling);
        preventScalingRow.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (currentOptions.getPreventPrintScaling().getValidSelection() != isChecked) {
                    AdvancedPrintOptionsActivity.this.analytics.logEventWithParam("option_selection", "action", "optionsPreventPrintScaling");
                }
                currentOptions.getPreventPrintScaling().setSelection(isChecked);
                refreshOptionViews();
            }
        });
        duplexRow = new ListRow(R.id.top01_FrameLayout_PrinterCategory, R.id.top01_textview_duplex_state, duplexLabels);
        MediaTypeLabels mediaTypeLabels = new MediaTypeLabels();
        new MediaTypeLabels2();
        // The media type row uses fixed view ids and takes its label table from MediaTypeLabels,
        // ordered by ascending key.
        mediaTypeRow = new ListRow(mediaTypeLabels);
        pinRow = new OptionRow(R.id.top01_FrameLayout_pinprint, R.id.top01_textview_position0);
        accountingRow = new OptionRow(R.id.top01_FrameLayout_PrinterAccounting, R.id.top01_textview_accounting_state);
        qualityRow = new ListRow(R.id.top01_FrameLayout_PrinterQuality, R.id.top01_textview_print_quality_state, qualityLabels);
        numberUpRow = new OptionRow(R.id.top01_FrameLayout_NumberUp, R.id.top01_textview_numberup_state);
        finishingRow = new OptionRow(R.id.top01_FrameLayout_Finishing, R.id.top01_textview_finishing_state);
        inputTrayRow = new OptionRow(R.id.top01_FrameLayout_InputTray, R.id.top01_textview_inputTray_state);
        outputTrayRow = new OptionRow(R.id.top01_FrameLayout_OutputTray, R.id.top01_textview_outputTray_state);
        mapping = MediaSizeMappings.getInstance(this);
        // The service keeps additional media per printer local id. A printer with no entry passes
        // null, which shows the "none" text.
        setAdditionalMediaSummary((ArrayList) CalnolinPrintService.getSelectedAdditionalMedia(this).get(printJobInfo.getPrinterId().getLocalId()));
    }

    /**
     * The service bind listener; JobOptionsConnectListener reads the activity and the document
     * info from it.
     */
    public abstract class ServiceListener implements ServiceBinding.BindListener {
        /**
         * Exposes the activity and document info to bind listener subclasses.
         */
        public final AdvancedPrintOptionsActivity activity = AdvancedPrintOptionsActivity.this;
        public final PrintDocumentInfo documentInfo;

        public ServiceListener(PrintDocumentInfo documentInfo) {
            this.documentInfo = documentInfo;
        }
    }

    /**
     * Looks up its views in the constructor, so it must be created after setContentView. It starts
     * hidden.
     */
    public class OptionRow {
        public final FrameLayout container;
        public final TextView summaryView;

        public OptionRow(int containerId, int summaryId) {
            container = findViewById(containerId);
            summaryView = findViewById(summaryId);
            setVisible(false);
        }

        public final void setSummaryRes(int res) {
            summaryView.setText(res);
        }

        /**
         * The summary is parsed as HTML in legacy mode, so markup and entities in labels,
         * including printer-supplied names, are interpreted rather than shown literally.
         */
        public final void setSummaryHtml(String summary) {
            String charset = PrintServiceUtils.defaultCharsetName;
            Spanned newSummary = Html.fromHtml(summary,  0);
            summaryView.setText(newSummary);
        }

        public final void setVisible(boolean visible) {
            int frameLayoutVisibility;
            if (visible) {
                frameLayoutVisibility = View.VISIBLE;
            } else {
                frameLayoutVisibility = View.GONE;
            }
            container.setVisibility(frameLayoutVisibility);
        }
    }

    public final class SwitchRow extends OptionRow {
        public final SwitchCompat switchView;

        public SwitchRow(int containerId, int summaryId, int switchId) {
            super(containerId, summaryId);
            switchView = findViewById(switchId);
        }

        /**
         * Shows the row only when the option offers more than one choice. It then sets the switch
         * and picks the matching summary text.
         */
        public final void bindSwitch(Options<Boolean> options, String trueSummary, String falseSummary) {
            if (options.getAvailable().size() > 1) {
                container.setVisibility(View.VISIBLE);
                switchView.setChecked(options.getSelection());
                if (options.getSelection()) {
                    setSummaryHtml(trueSummary);
                } else {
                    setSummaryHtml(falseSummary);
                }
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    public final class ListRow extends OptionRow {
        public final int[] labelIds;

        public ListRow(int containerId, int summaryId, int[] labelIds) {
            super(containerId, summaryId);
            this.labelIds = labelIds;
        }

        /**
         * The option value indexes labelIds directly, so the value must be a valid position in the
         * table. One choice or none hides the row.
         */
        public final void bindList(Options<Integer> options) {
            if (options.getAvailable().size() > 1) {
                setVisible(true);
                int value = options.getValidSelection();
                int labelId = labelIds[value];
                summaryView.setText(labelId);
                return;
            }
            setVisible(false);
        }

        /**
         * Fills labelIds with the labels in ascending key order. For keys {0, 2, 1}, position 0
         * holds key 0's label, position 1 key 1's and position 2 key 2's.
         */
        public ListRow(MediaTypeLabels labels) {
            super(R.id.top01_FrameLayout_Application, R.id.top01_textview_mediaType_state);
            labelIds = new int[labels.size()];
            ArrayList<Integer> arraykeys = new ArrayList<>(labels.keySet());
            Collections.sort(arraykeys);
            int index = 0;
            for (int key : arraykeys) {
                labelIds[index++] = labels.get(key);
            }
        }
    }

    /**
     * Releases the closeable, the service binding and the printer connection before the superclass
     * teardown. Each optional resource is checked for null because options or the bind callback
     * may never have arrived.
     */
    @Override
    public final void onDestroy() {
        if (closeable != null) {
            closeable.close();
        }
        serviceBinding.close();

        if (mPrintService != null) {
            mPrintService = null;
        }
        if (printerConnection != null) {
            printerConnection.close();
        }
        super.onDestroy();
    }

    /**
     * Takes the snapshot and makes the received object the live one, then registers for later
     * changes. It removes restricted media types and applies the default media type unless the
     * user already changed it for this job. It then restores the quality remembered for this job
     * id and aligns the media size with the job before the first refresh. mPrintService must
     * already be set.
     */
    @Override
    public final void onOptions(CalnolinJobOptions options) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        closeable = null;
        // Both tray selections are set on the snapshot explicitly so that the back-press
        // comparison has them.
        initialOptions = new CalnolinJobOptions(options);
        initialOptions.setInputTraySelection(options.getSelectedInputTray());
        initialOptions.setOutputTraySelection(options.getSelectedOutputTray());
        currentOptions = options;
        options.setJobOptionsListener(this);
        // Each restricted key is translated through MEDIA_TYPE_MAPPING and removed from the
        // available media types.
        if (appRestrictions.getRestrictedValues("MediaType") != null) {
            for (String key : appRestrictions.getRestrictedValues("MediaType")) {
                currentOptions.getMediaType().removeAvailable(new Integer[]{CalnolinJobOptions.MEDIA_TYPE_MAPPING.get(key)});
            }
        }
        String photoMediaType = pref.getString(getString(R.string.calnolin_preference_key__photo_media_type), null);
        String documentMediaType = pref.getString(getString(R.string.calnolin_preference_key__document_media_type), null);
        String mediaTypeChangedByUser = pref.getString(getString(R.string.calnolin_preference_key__media_type_changed_by_user), null);
        // Defaults apply only when this job id is not the one recorded as changed by the user. A
        // photo uses the photo preference when it is set, not "-1" and available, and otherwise
        // uses 11 if available. A document uses only its own preference. Preference values must be
        // numeric strings for parseInt.
        if (getPrintDocumentInfo() != null && (mediaTypeChangedByUser == null || !mediaTypeChangedByUser.equals(printJobInfo.getId().toString()))) {
            if (getPrintDocumentInfo().getContentType() == PrintDocumentInfo.CONTENT_TYPE_PHOTO) {
                if (!TextUtils.isEmpty(photoMediaType) && !photoMediaType.equals("-1") &&
                        currentOptions.getMediaType().getAvailable().contains(Integer.parseInt(photoMediaType))) {
                    currentOptions.getMediaType().setSelection(Integer.parseInt(photoMediaType));
                } else if (currentOptions.getMediaType().getAvailable().contains(11)) {
                    currentOptions.getMediaType().setSelection(11);
                }
            } else if (getPrintDocumentInfo().getContentType() == PrintDocumentInfo.CONTENT_TYPE_DOCUMENT) {
                if (!TextUtils.isEmpty(documentMediaType) && !documentMediaType.equals("-1") &&
                        currentOptions.getMediaType().getAvailable().contains(Integer.parseInt(documentMediaType))) {
                    currentOptions.getMediaType().setSelection(Integer.parseInt(documentMediaType));
                }
            }
        }

        final String newJobId = printJobInfo.getId().toString();
        Pair<String, Integer> lastQuality = mPrintService.lastPrinterCount;
        Integer requestedQuality = null;
        // Only a pair saved for this same job id is used. Another job's remembered quality is
        // ignored.
        if (lastQuality != null && newJobId.equals(mPrintService.lastPrinterCount.first)) {
            requestedQuality = mPrintService.lastPrinterCount.second;
        }

        if (requestedQuality != null) {
            currentOptions.getPrintQuality().setSelection(requestedQuality);
        }
        // When the options name a media size that differs from the job's, the job's size wins and
        // the input tray is reset to "auto". A null selection leaves both untouched.
        String mediaSizeId = printJobInfo.getAttributes().getMediaSize().getId();
        String mediaSizeLabel = mapping.getMediaSizeName(mediaSizeId);
        String optionsValue = currentOptions.getMediaSize().getValidSelection();
        if (optionsValue != null && !optionsValue.equals(mediaSizeLabel)) {
            currentOptions.setInputTraySelection("auto");
            currentOptions.getMediaSize().setSelection(mediaSizeLabel);
        }
        refreshOptionViews();
    }

    @Override
    public final void onOptionsChanged(CalnolinJobOptions currentOptions) {
        refreshOptionViews();
    }

    /**
     * The accounting dialog's result: the on/off state, the account id and the user id go into the
     * job's options.
     */
    @Override
    public final void onAccountingConfirmed(boolean accountingOn, String accountId, String userId) {
        // The account and user ids feed the required-field check in refreshOptionViews, which runs
        // right after.
        currentOptions.getAccounting().setSelection(accountingOn);
        currentOptions.setAccountingId(accountId);
        currentOptions.setAccountingUser(userId);
        refreshOptionViews();
    }

    @Override
    public final void onCancelled() {
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // onBackPressed goes through the back dispatcher to the callback registered in onCreate,
        // so the up arrow also returns the updated job.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
