/*
 * Drives the advanced print options screen under Robolectric against one test printer that is
 * started from finisher.conf for the whole class. Each test opens the screen through an intent
 * that carries a job info and its document info for a printer id made from the printer's address,
 * then waits until the screen has loaded the printer's options. The tests tap rows, fill in
 * dialogs and set spinners, checking after each step with AppHost.idle() in between. They then
 * check the summaries, the dialogs' lists, the stored choices or the job info returned on back.
 * The first test also prints with the returned options and searches the printer's log for each
 * attribute.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.IPrintService;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.calnolin.printlibrary.BackendHost;
import org.calnolin.printlibrary.PrintBackendTest;
import org.calnolin.printlibrary.TestPrinter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ui2.FinishingOptionsDialog;
import app.ui2.NumberUpDialog;

/**
 * The print options screen as the print framework opens it, for a printer of this machine that
 * states finishing, PIN, accounting, n-up, trays and output bins (finisher.conf).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintOptionsTest {
    /**
     * Prefix of every advanced option key read from the result job info; the option's own name
     * follows it, as in OPTION + "Pin".
     */
    private static final String OPTION = "org.calnolin.printlibrary.joboption.";
    /**
     * Shared by every test in the class: started once in startPrinter and closed once in
     * stopPrinter.
     */
    private static TestPrinter printer;
    private AppHost host;
    private CalnolinPrintService service;
    /**
     * Stays null until open() runs, so tearDown skips the activity teardown for a test that never
     * opened the screen.
     */
    private ActivityController<AdvancedPrintOptionsActivity> controller;
    /**
     * The controller's activity; its currentOptions is null until the printer's options have
     * arrived, which open() waits for.
     */
    private AdvancedPrintOptionsActivity screen;

    @BeforeClass
    public static void startPrinter() throws Exception {
        // finisher.conf is a resource next to this class; its URI is turned into a file path and
        // passed after "-a".
        printer = new TestPrinter("-a", new File(PrintOptionsTest.class.getResource("finisher.conf").toURI()).getPath());
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        printer.close();
    }

    @Before
    public void setUp() {
        // Spinners tell their listeners of a selection when they are laid out, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Each test gets a new host with the EULA accepted before the print service starts.
        host = new AppHost().acceptEula();
        service = host.startPrintService();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity goes through pause, stop and destroy before the host stops beneath it.
            controller.pause().stop().destroy();
        }
        host.stop();
        // Cleared so that the spinner behaviour set in setUp ends with this test.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens the screen as the print framework does, for a printer added by its address. */
    private void open() throws InterruptedException {
        // The same call later gives the local id under which the screen stores this printer's
        // choices.
        PrinterId printerId = service.generatePrinterId(printer.address());
        // A job for that printer with no document and 3 pages; only its job info and document info
        // go into the intent.
        PrintJobInfo info = BackendHost.printJob(service, printerId, null, 3, new BackendHost.FrameworkClient()).getInfo();
        PrintDocumentInfo document = info.getDocumentInfo();
        Intent intent = new Intent(host.application, AdvancedPrintOptionsActivity.class)
                .putExtra(PrintService.EXTRA_PRINT_JOB_INFO, info)
                .putExtra(PrintService.EXTRA_PRINT_DOCUMENT_INFO, document);
        // setup() runs the activity through create, start and resume, as the framework does when
        // it opens the screen.
        controller = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent).setup();
        screen = controller.get();
        // Polls for up to 30000 ms; every check below needs the options read from the printer.
        AppHost.await("the printer's options", 30000, () -> screen.currentOptions != null);
    }

    private void click(int rowId) {
        screen.findViewById(rowId).performClick();
        // Idles after the tap so that the dialog the row opens exists before the caller looks for
        // it.
        AppHost.idle();
    }

    private static AlertDialog dialog() {
        // The newest dialog shown in the app; callers rely on it being the one their last click
        // opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an entry of the latest list dialog. */
    private static void choose(int position) {
        ListView list = dialog().getListView();
        // performItemClick needs a row view, so the adapter builds one for the position, which
        // also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.idle();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles so that the dialog's result reaches the screen before its summary is read.
        AppHost.idle();
    }

    private String summary(int textId) {
        // Text of one summary line on the screen, compared with string resources rather than fixed
        // text.
        return ((TextView) screen.findViewById(textId)).getText().toString();
    }

    @Test
    public void eachChooserChangesItsOptionAndBackReturnsThemToTheFramework() throws Exception {
        open();
        click(R.id.top01_FrameLayout_Application);
        // The media type list's second entry; the screen shows it as plain, and the returned
        // option and the request carry it.
        choose(1);
        assertEquals(screen.getString(R.string.calnolin_plain), summary(R.id.top01_textview_mediaType_state));
        click(R.id.top01_FrameLayout_PrinterQuality);
        choose(2);
        assertEquals(screen.getString(R.string.calnolin_print_quality_high), summary(R.id.top01_textview_print_quality_state));

        // Set directly on the switch; the returned Borderless option and media-left-margin=0 in
        // the request show its effect.
        screen.<androidx.appcompat.widget.SwitchCompat>findViewById(R.id.top01_switch_borderless).setChecked(true);

        click(R.id.top01_FrameLayout_NumberUp);
        // The n-up chooser is a dialog fragment found by tag, so its spinners are set directly
        // rather than through choose().
        NumberUpDialog numberUp = (NumberUpDialog) screen.getFragmentManager().findFragmentByTag("N-Up Dialog");
        numberUp.numberUpSpinner.setSelection(2);
        // Idles between the two selections so that the first spinner's listener runs before the
        // second is set.
        AppHost.idle();
        // This print order choice arrives as presentation-direction-number-up tobottom-toright in
        // the request.
        numberUp.printOrderSpinner.setSelection(1);
        press(numberUp.getDialog(), AlertDialog.BUTTON_POSITIVE);

        click(R.id.top01_FrameLayout_pinprint);
        // The PIN dialog is a plain AlertDialog, so it is taken as the latest dialog.
        AlertDialog pin = dialog();
        ((RadioGroup) pin.findViewById(R.id.radiogroup)).check(R.id.RadioButtonOn);
        ((EditText) pin.findViewById(R.id.dialog_pwd)).setText("2468");
        // A four-digit PIN enables the positive button, as the PIN test shows.
        press(pin, AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.calnolin_on), summary(R.id.top01_textview_position0));

        click(R.id.top01_FrameLayout_PrinterAccounting);
        AlertDialog accounting = dialog();
        ((RadioGroup) accounting.findViewById(R.id.radiogroup)).check(R.id.RadioButtonOn);
        ((EditText) accounting.findViewById(R.id.accountuserid)).setText("alice");
        ((EditText) accounting.findViewById(R.id.accountid)).setText("42");
        press(accounting, AlertDialog.BUTTON_POSITIVE);
        // Once accounting is on with an id and user, the summary reads configured instead of on.
        assertEquals(screen.getString(R.string.calnolin_configured), summary(R.id.top01_textview_accounting_state));

        click(R.id.top01_FrameLayout_Finishing);
        FinishingOptionsDialog finishing = (FinishingOptionsDialog) screen.getFragmentManager().findFragmentByTag("Finishing Dialog");
        // The staple is picked by its label in the dialog's own label list, so the test does not
        // rely on a position.
        finishing.stapleSpinner.setSelection(finishing.stapleLabels.indexOf(screen.getString(R.string.calnolin_staple_top_left)));
        AppHost.idle();
        // The punch is found among the spinner's current items, since the choices offered there
        // can change with other selections.
        finishing.punchSpinner.setSelection(spinnerItems(finishing.punchSpinner).indexOf(screen.getString(R.string.calnolin_punch_dual_left)));
        AppHost.idle();
        press(finishing.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // The summary holds the chosen finishings, so only one label is checked with contains.
        assertTrue(summary(R.id.top01_textview_finishing_state).contains(screen.getString(R.string.calnolin_staple_top_left)));

        click(R.id.top01_FrameLayout_InputTray);
        // The input tray list's third entry, returned as tray-2.
        choose(2);
        click(R.id.top01_FrameLayout_OutputTray);
        // The output bin list's fourth entry, returned as stacker-1.
        choose(3);
        // Collate off is sent as separate-documents-uncollated-copies.
        screen.<androidx.appcompat.widget.SwitchCompat>findViewById(R.id.switch_collate).setChecked(false);
        // Switched on here, yet the request check at the end expects no print-scaling attribute.
        screen.<androidx.appcompat.widget.SwitchCompat>findViewById(R.id.top01_switch_preventPrintScaling).setChecked(true);

        // Back ends the screen; the options are expected in its result, with RESULT_OK.
        screen.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        PrintJobInfo result = shadowOf(screen).getResultIntent().getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);
        // Media type, print quality, n-up and staple come back as numbers; trays and bins come
        // back as the printer's keywords.
        assertEquals("0", result.getAdvancedStringOption(OPTION + "MediaType"));
        assertEquals("5", result.getAdvancedStringOption(OPTION + "PrintQuality"));
        assertEquals("true", result.getAdvancedStringOption(OPTION + "Borderless"));
        assertEquals("4", result.getAdvancedStringOption(OPTION + "NumberUpOptions"));
        assertEquals("true", result.getAdvancedStringOption(OPTION + "PinPrinting"));
        assertEquals("2468", result.getAdvancedStringOption(OPTION + "Pin"));
        assertEquals("true", result.getAdvancedStringOption(OPTION + "Accounting"));
        assertEquals("alice", result.getAdvancedStringOption(OPTION + "AccountingUser"));
        assertEquals("42", result.getAdvancedStringOption(OPTION + "AccountingId"));
        assertEquals("20", result.getAdvancedStringOption(OPTION + "StapleList"));
        assertEquals("tray-2", result.getAdvancedStringOption(OPTION + "SelectedInputTray"));
        assertEquals("stacker-1", result.getAdvancedStringOption(OPTION + "SelectedOutputTray"));

        // The framework prints with them: each reaches the printer, as far as the printer lists it.
        BackendHost.FrameworkClient framework = new BackendHost.FrameworkClient();
        // A fresh FrameworkClient is bound to the service as its client, and the job below is
        // printed through it.
        IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE))).setClient(framework);
        // A real 3-page PDF this time; the job opened by open() had none.
        PrintJob job = BackendHost.printJob(service, result.getPrinterId(), PrintBackendTest.pdf(3), 3, framework);
        // The attributes and advanced options from the result are copied onto the job's info
        // before it is queued.
        job.getInfo().setAttributes(result.getAttributes());
        job.getInfo().setAdvancedOptions(result.getAdvancedOptions());
        service.onPrintJobQueued(job);
        // Waits up to 30 s for the printer to log a successful Print-Job.
        AppHost.await("the job at the printer", 30000, () -> printer.log().contains("Print-Job successful-ok"));
        // Takes the log from the Print-Job operation on, so that text from earlier operations in
        // the log cannot satisfy the checks.
        String request = printer.log().substring(printer.log().indexOf("operation-id=Print-Job"));
        for (String sent : new String[] {"job-password (octetString) 2468", "job-account-id (nameWithoutLanguage) 42",
                "job-accounting-user-id (nameWithoutLanguage) alice", "media-type=plain", "media-source=tray-2",
                "media-left-margin=0", "output-bin (keyword) stacker-1",
                "finishings (1setOf enum) staple-top-left,punch-dual-left", "number-up (integer) 4",
                "presentation-direction-number-up (keyword) tobottom-toright",
                "multiple-document-handling (keyword) separate-documents-uncollated-copies",
                "orientation-requested (enum) portrait"}) {
            // The request is the failure message, so a failing check shows everything that was
            // sent.
            assertTrue(request, request.contains(sent));
        }
        // The printer scales every job: its print-scaling-supported leaves "none" out.
        assertFalse(request, request.contains("print-scaling"));
    }

    /**
     * Labels of every spinner entry in order, used both to find a position by its label and to
     * compare whole lists.
     */
    private java.util.List<String> spinnerItems(Spinner spinner) {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    @Test
    public void finishingChoicesTakeAwayTheOptionsTheyConflictWith() throws Exception {
        open();
        click(R.id.top01_FrameLayout_Finishing);
        // Each step below changes one finishing choice and checks what the other controls still
        // offer.
        FinishingOptionsDialog finishing = (FinishingOptionsDialog) screen.getFragmentManager().findFragmentByTag("Finishing Dialog");
        String off = screen.getString(R.string.calnolin_finishing_none);
        // Holes on the left edge leave no staple on the right and no fold.
        finishing.punchSpinner.setSelection(spinnerItems(finishing.punchSpinner).indexOf(screen.getString(R.string.calnolin_punch_dual_left)));
        AppHost.idle();
        // Dual-left punch leaves the staple list with none, top-left and dual-left.
        assertEquals(java.util.Arrays.asList(off, screen.getString(R.string.calnolin_staple_top_left), screen.getString(R.string.calnolin_staple_dual_left)),
                spinnerItems(finishing.stapleSpinner));
        assertEquals(java.util.Collections.singletonList(off), spinnerItems(finishing.foldSpinner));
        // Binding takes the corner staples away too.
        finishing.bindSwitch.setChecked(true);
        AppHost.idle();
        // With binding on, only none and dual-left are left.
        assertEquals(java.util.Arrays.asList(off, screen.getString(R.string.calnolin_staple_dual_left)), spinnerItems(finishing.stapleSpinner));
        // Without holes and binding, a fold leaves staple and punch off and locks every switch.
        finishing.bindSwitch.setChecked(false);
        // Binding off and punch back at position 0 clear both conditions before the fold is
        // chosen.
        finishing.punchSpinner.setSelection(0);
        AppHost.idle();
        finishing.foldSpinner.setSelection(spinnerItems(finishing.foldSpinner).indexOf(screen.getString(R.string.calnolin_fold_half)));
        AppHost.idle();
        // After a fold the staple list holds one off label, a different string from the none label
        // offered before.
        assertEquals(java.util.Collections.singletonList(screen.getString(R.string.calnolin_off)), spinnerItems(finishing.stapleSpinner));
        assertEquals(java.util.Collections.singletonList(screen.getString(R.string.calnolin_off)), spinnerItems(finishing.punchSpinner));
        // The bind switch is locked while the fold is set.
        assertFalse(finishing.bindSwitch.isEnabled());
        press(finishing.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // The stored selections are checked as the numbers currentOptions holds after the positive
        // press.
        assertEquals(93, (int) screen.currentOptions.getFoldList().getSelection());
        assertEquals(3, (int) screen.currentOptions.getPunchList().getSelection());
    }

    @Test
    public void restrictedValuesAreGoneAndTheLockedAccountingSaysWhy() throws Exception {
        android.os.Bundle restrictions = new android.os.Bundle();
        // The restriction lists media type values to remove and fixes both accounting ids.
        restrictions.putStringArray("MediaType", new String[]{"labels"});
        restrictions.putString("AccountingUserId", "admin-user");
        restrictions.putString("AccountId", "admin-account");
        shadowOf(host.application.getSystemService(android.content.RestrictionsManager.class))
                .setApplicationRestrictions(restrictions);
        // The administrator's change reaches the print service as Android announces it.
        host.application.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Idles so that the broadcast is handled before the screen opens.
        AppHost.idle();
        open();

        click(R.id.top01_FrameLayout_Application);
        java.util.List<String> mediaTypes = new java.util.ArrayList<>();
        for (int i = 0; i < dialog().getListView().getCount(); i++) {
            // Reads the labels from the list dialog that the media type row opened.
            mediaTypes.add(dialog().getListView().getItemAtPosition(i).toString());
        }
        // Closed before the summary check so that the accounting dialog opened below is the latest
        // one.
        dialog().dismiss();
        // The printer's auto, plain, glossy photo and labels, but no labels.
        assertEquals(java.util.Arrays.asList(screen.getString(R.string.calnolin_auto), screen.getString(R.string.calnolin_plain),
                screen.getString(R.string.calnolin_photo_glossy)), mediaTypes);
        // With accounting fixed by restriction, the summary shows the restriction message instead
        // of a state.
        assertEquals(screen.getString(R.string.accounting_restriction_msg), summary(R.id.top01_textview_accounting_state));

        click(R.id.top01_FrameLayout_PrinterAccounting);
        AlertDialog accounting = dialog();
        assertEquals(screen.getString(R.string.accounting_restriction_msg),
                ((TextView) accounting.findViewById(android.R.id.message)).getText().toString());
        // Both id fields are locked, and the user field holds the restricted value.
        assertFalse(accounting.findViewById(R.id.accountuserid).isEnabled());
        assertFalse(accounting.findViewById(R.id.accountid).isEnabled());
        assertEquals("admin-user", ((EditText) accounting.findViewById(R.id.accountuserid)).getText().toString());
    }

    @Test
    public void theJobPinMustHaveFourToThePrintersMostDigits() throws Exception {
        open();
        click(R.id.top01_FrameLayout_pinprint);
        AlertDialog pin = dialog();
        EditText field = pin.findViewById(R.id.dialog_pwd);
        ((RadioGroup) pin.findViewById(R.id.radiogroup)).check(R.id.RadioButtonOn);
        field.setText("123");
        // Three digits keep the positive button disabled.
        assertFalse(pin.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The done action sets an error on the field naming the limits 4 and 8.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(screen.getString(R.string.calnolin_error_pin_length, 4, 8), String.valueOf(field.getError()));
        field.setText("1234");
        assertTrue(pin.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The printer takes at most eight digits.
        field.setText("1234567890");
        // The field cuts input to eight characters: 1234567890 becomes 12345678.
        assertEquals("12345678", field.getText().toString());
    }

    @Test
    public void atMostThreeAdditionalMediaSizesAreKeptForThePrinter() throws Exception {
        open();
        // The sizes this printer states beyond its main list (the stand-in printer states none).
        service.core.setAdditionalMediaSizes(java.util.Arrays.asList("na_index-4x6_4x6in",
                "na_5x7_5x7in", "iso_a6_105x148mm", "na_govt-letter_8x10in"));
        // Opens the list of additional sizes, which now holds the four set above.
        click(R.id.top01_additional_media);
        for (int i = 0; i < 4; i++) {
            // Taps the four entries in turn; the fourth tap is expected to be refused, since three
            // are already chosen.
            choose(i);
        }
        ListView list = dialog().getListView();
        assertTrue(list.isItemChecked(2));
        // Shows that the fourth tap left its entry unchecked.
        assertFalse(list.isItemChecked(3));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Same local id as open() used, since the choices are stored per printer under it.
        String localId = service.generatePrinterId(printer.address()).getLocalId();
        assertEquals(java.util.Arrays.asList("na_index-4x6_4x6in", "na_5x7_5x7in", "iso_a6_105x148mm"),
                CalnolinPrintService.getSelectedAdditionalMedia(screen).get(localId));
        // The summary shows each name without its last underscore part: na_index-4x6_4x6in becomes
        // na_index-4x6.
        assertEquals("na_index-4x6, na_5x7, iso_a6", summary(R.id.top01_textview_print_additional_media));
        // The print service offers them with the printer's own sizes from now on.
        assertEquals(3, service.core.getSelectedAdditionalMedia(localId).size());
    }
}
