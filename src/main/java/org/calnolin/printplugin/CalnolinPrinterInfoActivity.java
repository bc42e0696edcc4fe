/*
 * Shows the details of one printer, passed in the "printer-info" intent extra, and lets the user
 * rename, hide, unhide or delete it. onCreate first gates on the EULA, binding to
 * CalnolinPrintService directly or after EulaActivity returns through onActivityResult. It then
 * wires the views and builds the status listener that fills the status text and toggles the print
 * button. onStart and onStop pair up to start and stop discovery, re-track or untrack a Wi-Fi
 * Direct printer, and set or clear this activity as the authentication host. onDestroy tears down
 * the p2p link unless the back handler already did (p2pDisconnected), then closes connections and
 * clears both handlers. Most state sits in public fields because helper listeners are constructed
 * with this activity.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printlibrary.CalnolinTestJob;
import org.calnolin.printlibrary.P2pManager;
import org.calnolin.printlibrary.PrinterConnectionInfo;
import org.calnolin.printlibrary.PrinterIds;

import timber.log.Timber;

import app.ui2.PrinterActionListener;
import app.ui2.PrinterAuthHandler;
import app.ui2.PrinterCapabilitiesListener;
import app.ui2.PrinterInfoClickListener2;
import app.ui2.PrinterRecord;
import app.ui2.PrinterServiceBindListener;
import app.ui2.StoredPrinterStore;
import app.ui2.ButtonClickListener;
import app.ui2.CancelPrintClickListener;
import app.ui2.AppRestrictions;
import app.printsettings.MediaSizeAdapter;
import components.DispatchingCallback;

public class CalnolinPrinterInfoActivity extends AppCompatActivity {
    /**
     * Maps printer state and reason keywords to string resource ids. It starts as a copy of
     * CalnolinPrintService.PRINTER_STATE_MESSAGES, and the initializer block then adds or
     * overrides the four print-state entries. onPrinterStatusAvailable looks up both reason items
     * and the overall state here, and any keyword without an entry produces no text.
     */
    public static final LinkedHashMap<String, Integer> stateMessages = new
            LinkedHashMap<String, Integer>(CalnolinPrintService.PRINTER_STATE_MESSAGES) {
        {
            // Printer status update
            put("print-state-idle", R.string.calnolin_printer_state__ready);
            put("print-state-running", R.string.calnolin_printer_state__printing);
            put("print-state-unable-to-connect", R.string.calnolin_printer_state__offline);
            put("print-state-blocked", R.string.calnolin_printer_state__check_printer);
        }
    };
    public long statusTimeoutMs = 4000L;
    /**
     * Delay of 4000 ms that onStart waits after restarting discovery before tracking a Wi-Fi
     * Direct printer again.
     */
    public final long retryDelayMs = 4000;
    public CalnolinPrintService.PrintServiceBinding serviceConnection;
    public StoredPrinterStore printerRepository;
    public PrinterDiscoveryManager jobMonitor;
    public PrinterId printerId;
    public PrinterRecord printerRecord;
    public Handler uiHandler;
    public TextView errorMessageView, printerNameView, modelName, printerStatus, location, printerAddress, markerTitle;
    public LinearLayout errorLayout, modelLayout, statusLayout, locationLayout, addressLayout, calnolinCertifiedLayout;
    public CardView printerInfoCard;
    public RelativeLayout printButton, certificationLayout;
    public View progressBar;
    public ImageView printerIcon, crossImage;
    public AppRestrictions appSettings;
    public Button retryButton;
    public RecyclerView mediaList, markerList;
    public MediaSizeAdapter mediaAdapter;
    public Snackbar snackbar;
    public boolean isDialogShowing;
    /**
     * Set to true by the retry button before it opens a new CloudPrinterConnection.
     */
    public boolean isPrinting = false;
    public boolean isCapabilityFetched = false;
    public ProgressBar capabilityProgressBar;
    /**
     * Stopped in onStop.
     */
    public CalnolinCore.PrinterStatusTracker statusTrackerHandle;
    /**
     * Replaced on every retry click and closed in onDestroy.
     */
    public CloudPrinterConnection statusTracker;
    public CalnolinCore.PrinterStatusListener statusListener;
    public PrinterConnectionInfo connectionInfo;
    public String printerType;
    public int retryCount = 0;
    public TextView viewAllButton, mediaTitle;
    /**
     * Read by updateStatusVisibility, which shows the error state only when printing is requested
     * and this flag is false.
     */
    public boolean isEulaAccepted = false;
    public boolean isMediaExpanded2 = false;
    /**
     * Zero means no specific error. Any other value is a key into AppRestrictions.errorMessages in
     * showErrorState.
     */
    public int printerState;
    public Handler delayHandler;
    public CalnolinTestJob testJob;
    /**
     * The outstanding capabilities request. onStop cancels it and clears the field so a later stop
     * does not cancel it twice.
     */
    public PrinterInfoHandler capabilitiesRequest;
    public PrinterCapabilitiesListener capabilitiesListener;
    /**
     * When set, the next non-empty status update dismisses the current snackbar and clears this
     * flag.
     */
    public boolean refreshPending = false;
    public boolean p2pDisconnected;
    public String printerDescription;
    public String printerName;

    /**
     * Assigned each time the rename item is chosen. RenameTextWatcher reads both this dialog and
     * renameField.
     */
    public AlertDialog renameDialog;
    public EditText renameField;

    /**
     * Cached in onCreateOptionsMenu. onPrepareOptionsMenu dereferences them, relying on Android
     * creating the menu before preparing it.
     */
    public MenuItem hideMenuItem;
    public MenuItem deleteMenuItem;
    public MenuItem unhideMenuItem;
    public Analytics analytics;

    /**
     * Keyword groups for toner and ink supplies. Arrays.asList returns a fixed-size list, so add
     * or remove calls throw UnsupportedOperationException.
     */
    public static final List<String> tonerCartridgeTypes = Arrays.asList("toner", "toner-cartridge");
    public static final List<String> inkCartridgeTypes = Arrays.asList("ink", "inkCartridge", "ink-cartridge");

    /**
     * Keeps the rename dialog's OK button enabled only while the field has text. It is attached
     * after the field is prefilled, so the prefill does not fire it, and renameDialog is assigned
     * by show() before any user edit arrives.
     */
    public final class RenameTextWatcher implements TextWatcher {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            final String nickName = renameField.getText().toString();
            final Button ok = renameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // TextUtils.isEmpty checks length only, so a name of just spaces such as " " still
            // enables OK.
            ok.setEnabled(!TextUtils.isEmpty(nickName));
        }
    }

    public final DispatchingCallback discoveryCallback = new DispatchingCallback(12, this);
    /**
     * Handles link taps in the hide-confirmation message. Only the "general_settings" link, which
     * onOptionsItemSelected embeds through getString, opens ActivityAndroidPrintSettings; any
     * other link value is ignored.
     */
    public final PrintServiceUtils.LinkClickListener printerSettingsListener = new PrintServiceUtils.LinkClickListener() {
        @Override
        public final void onUrlClicked(final String str) {
            if ("general_settings".equals(str)) {
                final Intent intent = new Intent(CalnolinPrinterInfoActivity.this,
                        ActivityAndroidPrintSettings.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Pairs tray names with loaded sizes by index, so the size list must be at least as long as
     * the tray list or get(position) throws IndexOutOfBoundsException. A duplicate tray name
     * overwrites its earlier entry, which makes the map smaller than the list. For example, three
     * distinct trays give three entries.
     */
    public static void bindMediaTrays(CalnolinPrinterInfoActivity c, CalnolinPrinterInfo printerInfo) {

        // Shows the media sizes loaded in each tray of the printer.
        List<String> bMediaTrayList = printerInfo.getMediaTray();
        List<String> bMediaSizeList = printerInfo.getMediaSizeInTray();

        // Media
        if (bMediaTrayList != null && !bMediaTrayList.isEmpty() && bMediaSizeList != null && !bMediaSizeList.isEmpty()) {
            HashMap<String, String> traySizeMap = new HashMap<>();

            for (int position = 0; position < bMediaTrayList.size(); position++) {
                traySizeMap.put(bMediaTrayList.get(position), bMediaSizeList.get(position));
            }
            // More than two trays shows View all. Three entries show it; two hide it.
            if (traySizeMap.size() > 2) {
                c.viewAllButton.setVisibility(View.VISIBLE);
            } else {
                c.viewAllButton.setVisibility(View.GONE);
            }
            // The adapter receives the stored selection and the current expanded flag.
            // refreshMediaAdapter then re-syncs its selectedLabels from storage.
            c.mediaAdapter = new MediaSizeAdapter(c, traySizeMap,
                                    c.getStoredMediaSizes(), c.isMediaExpanded2);
            c.mediaList.setAdapter(c.mediaAdapter);
            c.getStoredMediaSizes();
            c.refreshMediaAdapter();
        } else {
            // With no tray data, the whole media section is hidden.
            c.mediaList.setVisibility(View.GONE);
            c.mediaTitle.setVisibility(View.GONE);
            c.viewAllButton.setVisibility(View.GONE);
        }

        // The View all listener is set in both branches, even when the button is hidden.
        c.viewAllButton.setOnClickListener(new PrinterInfoClickListener2(c, 1));
    }

    /**
     * Both callers in this file pass false, which takes the else branch: the error and spinner are
     * hidden and the info card is shown. With true and no EULA flag, the error state is shown, and
     * the retry button appears only when printerState is 0.
     */
    public static void updateStatusVisibility(CalnolinPrinterInfoActivity c, boolean isPrinting) {
        if (isPrinting && !c.isEulaAccepted) {
            c.showErrorState(c.printerState == 0);
        } else {
            c.errorLayout.setVisibility(View.GONE);
            c.capabilityProgressBar.setVisibility(View.GONE);
            c.printerInfoCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dereferences testJob, so it must already be set.
     */
    public final Bundle createJobBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("job_id",testJob.getJobId());
        return bundle;
    }

    /**
     * Looks up the stored additional media selection by the printer's local id. The result is null
     * when nothing is stored for this printer.
     */
    public final ArrayList<String> getStoredMediaSizes(){
        return CalnolinPrintService.getSelectedAdditionalMedia(this).get(printerId.getLocalId());
    }

    /**
     * Updates the adapter's selectedLabels list in place, so the adapter keeps the same list
     * object. If that list is null, the stored list, possibly null, is adopted directly. It does
     * nothing before bindMediaTrays has created the adapter.
     */
    public final void refreshMediaAdapter() {
        if(mediaAdapter != null) {
            ArrayList<String> storedMediaSizes = getStoredMediaSizes();
            if (mediaAdapter.selectedLabels == null || mediaAdapter.selectedLabels.size() < 0) {
                mediaAdapter.selectedLabels = storedMediaSizes;
            } else {
                // Clearing first means a null or empty stored selection leaves nothing selected.
                mediaAdapter.selectedLabels.clear();
                if (storedMediaSizes != null && storedMediaSizes.size() > 0 ) {
                    mediaAdapter.selectedLabels.addAll(storedMediaSizes);
                }
            }
            mediaAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies fields from the job-result bundle into a "job_completed" analytics event, with
     * copies_count fixed at 1. Missing keys come through as Bundle defaults: null for strings, 0
     * for numbers. testJob must be non-null.
     */
    public final void logJobCompletion(Bundle bundle, String printerStatus) {
        Bundle data = new Bundle();
        data.putString("job_id",testJob.getJobId());
        data.putString("manufacturer",bundle.getString("manufacturer"));
        data.putString("printer_model", bundle.getString("printer_model"));
        data.putInt("page_count",bundle.getInt("page_count"));
        data.putInt("copies_count",1);
        data.putString("print_result",bundle.getString("print_result"));
        data.putString("printer_status", printerStatus);
        data.putString("print_format",bundle.getString("print_format"));
        data.putString("uri_scheme",bundle.getString("uri_scheme"));

        // Time taken in different stages of job
        data.putLong("elapsed_time_validate_job", bundle.getLong("elapsed_time_validate_job"));
        data.putLong("elapsed_time_caps", bundle.getLong("elapsed_time_caps"));
        data.putLong("elapsed_time_pdf_renderer", bundle.getLong("elapsed_time_pdf_renderer"));
        data.putLong("elapsed_time_data_delivery", bundle.getLong("elapsed_time_data_delivery"));

        Timber.d("Validate job elapsed time %d" , bundle.getLong("elapsed_time_validate_job"));
        Timber.d("Capablities elapsed time %d" , bundle.getLong("elapsed_time_caps"));
        Timber.d("Pdf rendered elapsed time %d" , bundle.getLong("elapsed_time_pdf_renderer"));
        Timber.d("Page Data delivery elapsed time %d" , bundle.getLong("elapsed_time_data_delivery"));

        analytics.logEvent(data, "job_completed");
    }

    public final void setPrintEnabled(boolean isEnabled) {
        // A no-op until onCreate has bound printButton.
        if (printButton != null) {
            printButton.setEnabled(isEnabled);
            printButton.setAlpha(isEnabled ? 1.0f : 0.5f); // Dim when disabled
        }
    }

    /**
     * Picks the error text. A nonzero printerState uses its mapped message. Otherwise printer type
     * "F", matched in any case, shows the unsupported-printer message and forces the retry button
     * hidden. In any other case the previous text stays. For example, state 0 with type "f" shows
     * the unsupported message and no retry button.
     */
    public final void showErrorState(boolean showRetryButton) {
        capabilityProgressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        int id;
        if (printerState != 0) {
            id = AppRestrictions.errorMessages.get(printerState);
            errorMessageView.setText(id);
        } else if (!TextUtils.isEmpty(printerType) && printerType.equalsIgnoreCase("F")) {
            showRetryButton = false;
            errorMessageView.setText(R.string.calnolin_print_wfds_unsupported_printer);
        }
        retryButton.setVisibility((showRetryButton) ? View.VISIBLE : View.GONE);
    }

    public final void showSnackbar(CalnolinPrintService r, String msg, int duration, final boolean onCancelEnable) {
        // Wraps the message in HTML to render it large and white on the tinted background.
        String htmlCodeforCancel = "<big><font color=\"#ffffff\">" + msg + "</font></big>";
        final Spanned text = Html.fromHtml(htmlCodeforCancel, Html.FROM_HTML_MODE_LEGACY);

        // Find a parent view the snackbar can be attached to
        View view = printerInfoCard;
        ViewGroup parentView = null;
        // Walks up from the info card. It stops at the first CoordinatorLayout or at the
        // FrameLayout with id android.R.id.content. Any other FrameLayout is kept as a fallback,
        // overwritten by each one found further up. With no such ancestor, parentView stays null
        // and the method throws.
        do {
            if (view instanceof CoordinatorLayout) {
                parentView = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    parentView = (ViewGroup) view;
                    break;
                }
                parentView = (ViewGroup) view;
            }
            if (view != null) {
                ViewParent parent = view.getParent();
                if (parent instanceof View) {
                    view = (View) parent;
                } else {
                    view = null;
                }
            }
        } while (view != null);
        if (parentView == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        snackbar = Snackbar.make(parentView, text, duration);
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.calnolin_snackbar_color));
        snackbar.getView().setBackgroundTintList(colorStateList);
        // The cancel action is added only when onCancelEnable is true. Tapping it runs the listener
        // and dismisses the snackbar.
        if (onCancelEnable) {
            final CancelPrintClickListener listener = new CancelPrintClickListener(this, r);
            snackbar.setAction(android.R.string.cancel, listener);
        }
        snackbar.show();
    }

    /**
     * Only stops tracking the Wi-Fi Direct device and leaves the p2p connection up. Other printer
     * types, or a core without a p2p manager, are left alone.
     */
    public final void disconnectP2pDevice(CalnolinPrintService r) {
        CalnolinCore mpa = r.core;
        P2pManager p2pManager = mpa.getP2pManager();
        if(p2pManager == null) {
            return;
        }
        if(PrinterIds.getType(printerId.getLocalId()) == PrinterIds.Type.WIFI_DIRECT){
            p2pManager.untrackDevice(printerId.getLocalId());
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the EULA screen launched from onCreate. Cancelling it closes this
        // activity; any other result binds the service.
        if (requestCode == 100) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                serviceConnection.connect(new PrinterServiceBindListener(this));
            }
        }
    }

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        analytics = Analytics.getInstance(this);
        serviceConnection = new CalnolinPrintService.PrintServiceBinding(this);
        appSettings = ((CalnolinApplication) getApplication()).getRestrictions();
        Analytics.getInstance(this).logScreen(this, "printerInfoActivity");
        if (((CalnolinApplication) getApplication()).isEulaAccepted()) {
            serviceConnection.connect(new PrinterServiceBindListener(this));
        } else {
            startActivityForResult(new Intent(this, EulaActivity.class), 100);
        }
        setContentView(R.layout.activity_calnolin_printer_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Back stops discovery and untracks a Wi-Fi Direct printer. It drops the p2p link only
        // when no job is using a p2p device. The activity finishes even when the service is not
        // bound.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
                CalnolinPrintService r = (CalnolinPrintService) serviceConnection.getService();
                if (r != null) {
                    CalnolinCore mpa = r.core;
                    P2pManager p2pManager = mpa.getP2pManager();
                    if (jobMonitor != null) {
                        jobMonitor.stopPrinterDiscovery2();
                    }
                    if(PrinterIds.getType(printerId.getLocalId()) == PrinterIds.Type.WIFI_DIRECT
                            && p2pManager != null){
                        // Stop tracking the Wi-Fi Direct printer.
                        disconnectP2pDevice(r);
                        if(mpa.getP2pDeviceWithJob() == null){
                            // No jobs so disconnect p2p
                            // Marked here so that onDestroy does not disconnect again.
                            p2pDisconnected = true;
                            p2pManager.disconnect(true);
                        }
                    }
                }
                finish();
            }
        });
        // Without the printer-info extra the activity finishes at once, after the service
        // connection was already started.
        final Bundle b = getIntent().getExtras();
        final PrinterInfo printerInfo = b != null ? (PrinterInfo) b.getParcelable("printer-info") : null;
        if (printerInfo == null) {
            finish();
            return;
        }

        printerName = printerInfo.getName();
        getSupportActionBar().setTitle(printerName);
        uiHandler = new Handler();
        delayHandler = new Handler();
        printerId = printerInfo.getId();
        printerRepository = new StoredPrinterStore(this);
        // Null when this printer has no stored record. The record's type then drives the menu:
        // types 2 and 5 show delete, and type 3 counts as hidden.
        printerRecord = printerRepository.findPrinterByAddress(printerId.getLocalId());

        progressBar = findViewById(R.id.progress_bar_printer_status);
        printerInfoCard = (CardView) findViewById(R.id.cardPrinterInfo);
        printerNameView = (TextView) findViewById(R.id.printerName);
        modelLayout = (LinearLayout) findViewById(R.id.modelLayout);
        modelName = findViewById(R.id.modelName);
        printerIcon = (ImageView) findViewById(R.id.printerIcon);
        statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
        printerStatus = (TextView) findViewById(R.id.printerStatus);
        locationLayout = (LinearLayout) findViewById(R.id.locationLayout);
        location = (TextView) findViewById(R.id.location);
        addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
        printerAddress = (TextView) findViewById(R.id.printerAddress);
        calnolinCertifiedLayout = (LinearLayout) findViewById(R.id.calnolinCertifiedLayout);
        capabilityProgressBar = findViewById(R.id.capabilityFetchingProgressBar);
        retryButton = findViewById(R.id.retryBtn);
        errorLayout = findViewById(R.id.errorLayout);
        printButton = findViewById(R.id.printButton);
        markerList = (RecyclerView) findViewById(R.id.markerList);
        markerTitle = (TextView) findViewById(R.id.markerTitle);
        crossImage = (ImageView) findViewById(R.id.crossImg);
        certificationLayout = (RelativeLayout) findViewById(R.id.layoutCertification);
        markerList.setHasFixedSize(false);
        markerList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // The divider drawable must exist, otherwise setup fails with IllegalArgumentException.
        Drawable dividerDrawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.divider);
        if (dividerDrawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        itemDecoration.setDrawable(dividerDrawable);
        markerList.addItemDecoration(itemDecoration);
        errorMessageView = findViewById(R.id.errorMsgTextView);
        viewAllButton = findViewById(R.id.viewAll);
        viewAllButton.setPaintFlags(viewAllButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mediaList = (RecyclerView) findViewById(R.id.mediaList);
        mediaTitle = (TextView) findViewById(R.id.mediaTitle);
        mediaList.setHasFixedSize(false);
        mediaList.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off so the media list scrolls together with the surrounding layout.
        mediaList.setNestedScrollingEnabled(false);

        // Retry asks the printer again; onPrinterInfoUnavailable reconnects once more while
        // isCapabilityFetched is set.
        View.OnClickListener retryOnClickListener = view -> {
            CalnolinPrintService service = (CalnolinPrintService) serviceConnection.getService();
            if (service != null) {
                isCapabilityFetched = true;
                capabilityProgressBar.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                isPrinting = true;
                // Opens a fresh connection to the address the core reports for printerId, with
                // ConnectionResultHandler receiving the outcome. Nothing happens while the service
                // is unbound.
                statusTracker = new CloudPrinterConnection(this, service.core.getAddress(printerId), printerId,
                        new ConnectionResultHandler(this, service));
            }
        };
        retryButton.setOnClickListener(retryOnClickListener);

        TextView tvAdditionalMediaSizesNotExpanded = findViewById(R.id.tv_additional_media_sizes);
        tvAdditionalMediaSizesNotExpanded.setOnClickListener(new PrinterInfoClickListener2(this, 0));

        printerNameView.setText(printerName);
        // Turns a status report into the status text and print-button visibility. Both callbacks
        // end by hiding the error layout and showing the info card.
        statusListener = new CalnolinCore.PrinterStatusListener() {

            @Override
            public final void onPrinterStatusAvailable(String state, List<String> statusStringList) {
                List<String> iStatus = new ArrayList<>();
                for (String item : statusStringList) {
                    // Empty items are skipped, and "spool-area-full" is kept only when the state
                    // is "print-state-blocked". For example, an idle printer reporting
                    // "spool-area-full" shows no text for it.
                    if (!TextUtils.isEmpty(item) && (!item.equals("spool-area-full") || "print-state-blocked".equals(state))) {
                        Integer message = CalnolinPrinterInfoActivity.stateMessages.get(item);
                        if (message != null) {
                            iStatus.add(getString(message));
                        }
                    }
                }
                // The overall state text is added when no reason produced text, and always while
                // printing. A running printer with one mapped reason therefore shows that reason,
                // then the printing text on the next line.
                if(iStatus.isEmpty() || "print-state-running".equals(state)) {
                    Integer message = CalnolinPrinterInfoActivity.stateMessages.get(state);
                    if (message != null) {
                        iStatus.add(getString(message));
                    }
                }

                // Shows the print button only while the printer is idle
                if ("print-state-idle".equals(state)) {
                    printButton.setVisibility(View.VISIBLE);
                } else {
                    printButton.setVisibility(View.INVISIBLE);
                }

                String statusMessage = TextUtils.join("\n", iStatus);
                if (iStatus.isEmpty()) {
                    // With no text at all, the status row is hidden and the progress spinner is
                    // left as it was.
                    statusLayout.setVisibility(View.GONE);
                } else {
                    printerStatus.setText(statusMessage);
                    // A refresh that was waiting for fresh status ends here by dismissing its
                    // snackbar.
                    if( refreshPending ){
                        refreshPending = false;
                        if ( snackbar != null) {
                            snackbar.dismiss();
                        }
                    }

                    printerStatus.setVisibility(View.VISIBLE);
                    statusLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                updateStatusVisibility(CalnolinPrinterInfoActivity.this, false);
            }

            @Override
            public final void onPrinterStatusUnavailable(){
                // Status loss hides the status row and the print button but still shows the info
                // card.
                statusLayout.setVisibility(View.GONE);
                printButton.setVisibility(View.INVISIBLE);
                updateStatusVisibility(CalnolinPrinterInfoActivity.this, false);
            }
        };

        // Dismissing the certification banner lasts only for this activity instance.
        crossImage.setOnClickListener(view -> certificationLayout.setVisibility(View.GONE));
        capabilitiesListener = new PrinterCapabilitiesListener(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.printer_info_menu, menu);
        hideMenuItem = menu.findItem(R.id.action_hide);
        unhideMenuItem = menu.findItem(R.id.action_unhide);
        deleteMenuItem = menu.findItem(R.id.action_delete);
        // Delete is offered only for stored records of type 2 or 5.
        final boolean savedPrinter = printerRecord != null
                && (printerRecord.type == 2
                    || printerRecord.type == 5);
        deleteMenuItem.setVisible(savedPrinter);
        // MenuBuilder is the appcompat menu implementation, and this lets overflow items show
        // their icons.
        if (menu instanceof MenuBuilder) {
            final MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }
        return true;
    }

    @Override
    public final void onDestroy() {
        // Removes this printer from the pending authentication set. If the printer is Wi-Fi Direct
        // and no job is using a p2p device, it disconnects unless the back handler already did.
        // The service connection and status tracker are then closed, and both handlers are
        // cleared, which also cancels the delayed re-tracking posted in onStart.
        final CalnolinPrintService calnolinPrintService = (CalnolinPrintService) serviceConnection.getService();
        if (calnolinPrintService != null) {
            PrinterAuthHandler printerAuthHandler = calnolinPrintService.authenticationListener;
            printerAuthHandler.pendingPrinters.remove(printerId);
            CalnolinCore mpa = calnolinPrintService.core;
            P2pManager p2pManager = mpa.getP2pManager();
            if(PrinterIds.getType(printerId.getLocalId()) == PrinterIds.Type.WIFI_DIRECT
                    && p2pManager != null){
                if(mpa.getP2pDeviceWithJob() == null && !p2pDisconnected){
                    p2pManager.disconnect(true);
                }
            }
        }
        serviceConnection.close();
        if (statusTracker != null) {
            statusTracker.close();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (jobMonitor != null) {
            jobMonitor.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Routes the up arrow through onBackPressed, which runs the back callback registered in
        // onCreate.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if (menuItem.getItemId() == R.id.action_rename) {
            // The field is prefilled with the current name and the cursor placed at its end.
            // Rename uses ButtonClickListener, and the neutral button uses PrinterActionListener.
            String nickName = printerName;
            final LayoutInflater inflater = getLayoutInflater();
            final View menuMessage = inflater.inflate(R.layout.rename_layout, null);

            renameField = menuMessage.findViewById(R.id.rename);
            renameField.setText(nickName);
            renameField.setSelection(renameField.getText().length());
            renameField.addTextChangedListener(new RenameTextWatcher());

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.printer_rename_dialog_title));
            dialogBuilder.setView(menuMessage);
            dialogBuilder.setPositiveButton(R.string.rename, new ButtonClickListener(0, this));
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
            final PrinterActionListener listener = new PrinterActionListener(this, 1);
            dialogBuilder.setNeutralButton(R.string.use_default, listener);
            renameDialog = dialogBuilder.show();
            // Only rename returns true directly. Every other item falls through to the superclass
            // result.
            return true;
        }

        if (menuItem.getItemId() == R.id.action_unhide) {
            // Unhiding deletes the stored record entirely, so the printer goes back to having no
            // record. The menu is recomputed by onPrepareOptionsMenu the next time it is shown.
            printerRepository.removePrinter(printerRecord);
            printerRecord = null;
        }
        if (menuItem.getItemId() == R.id.action_hide) {
            final View menuMessage = View.inflate(this, R.layout.calnolin_generic_message_dialog, null);
            final TextView messageText = (TextView) menuMessage.findViewById(R.id.alert_message);
            final String message = getString(R.string.show_printer_message, "general_settings");
            messageText.setText(message);
            PrintServiceUtils.setupClickableLinks(messageText, printerSettingsListener);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(menuMessage);
            builder.setTitle(R.string.hide_printer_confirmation);
            // Not cancelable, so only Cancel or OK closes the dialog.
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DismissClickListener());
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Hiding stores a record of type 3 under the printer's local id, which
                    // onPrepareOptionsMenu then treats as hidden.
                    printerRecord = new PrinterRecord(
                            printerId.getLocalId(),
                            printerDescription,
                            3,
                            printerName
                    );
                    printerRepository.savePrinter(printerRecord);
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        if (menuItem.getItemId() == R.id.action_delete) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.delete_printer_confirmation);
            // Deletion is confirmed first. PrinterActionListener handles the Delete button.
            dialogBuilder.setPositiveButton(R.string.delete, new PrinterActionListener(this, 0));
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
            dialogBuilder.show();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        // When delete is visible (type 2 or 5), both hide and unhide are hidden. Otherwise hide
        // shows unless the type is 3, and unhide shows only for type 3. For example, no record
        // shows hide only.
        final boolean hidden = printerRecord != null
                && printerRecord.type == 3;
        hideMenuItem.setVisible(!deleteMenuItem.isVisible() && !hidden);
        unhideMenuItem.setVisible(!deleteMenuItem.isVisible() && hidden);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onStart() {
        super.onStart();
        final CalnolinPrintService calnolinPrintService = (CalnolinPrintService) serviceConnection.getService();
        // Makes this activity the host for authentication prompts while it is visible. onStop
        // clears it.
        if (calnolinPrintService != null) {
            calnolinPrintService.authenticationListener.hostActivity = this;
        }
        if (jobMonitor != null) {
            jobMonitor.startDiscovery();
            if(PrinterIds.getType(printerId.getLocalId()) == PrinterIds.Type.WIFI_DIRECT){
               // Waits retryDelayMs after discovery restarts. The runnable checks the service
               // again because it may have unbound in the meantime.
               delayHandler.postDelayed(() -> {
                   // Tracks the printer again (onStop untracked it) once discovery has run.
                   CalnolinPrintService service = (CalnolinPrintService) serviceConnection.getService();
                   if (service != null && service.core.getP2pManager() != null) {
                       service.core.getP2pManager().trackDevice(printerId.getLocalId(), new TrackedDeviceListener(this));
                   }
               }, retryDelayMs);
            }

        }
    }

    @Override
    public final void onStop() {
        // Mirrors onStart: it clears the authentication host, stops discovery, untracks a Wi-Fi
        // Direct printer without disconnecting, stops the status tracker and cancels any pending
        // capabilities request.
        final CalnolinPrintService calnolinPrintService = (CalnolinPrintService) serviceConnection.getService();
        if (calnolinPrintService != null) {
            calnolinPrintService.authenticationListener.hostActivity = null;
            if (jobMonitor != null) {
                jobMonitor.stopPrinterDiscovery2();
                disconnectP2pDevice((calnolinPrintService));
            }
        }
        Timber.d("closeConnections() enter");
        if (statusTrackerHandle != null) {
            statusTrackerHandle.stop();
        }
        if(capabilitiesRequest != null){
            CalnolinDiscovery.cancelPrinterCapabilitiesRequest(capabilitiesRequest);
            capabilitiesRequest = null;
        }
        super.onStop();
    }
}
