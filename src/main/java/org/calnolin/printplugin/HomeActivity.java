/*
 * Runs the home screen, which has two tabs: tab 0 shows the printer list or, when something blocks
 * printing, an error or troubleshooting screen, and tab 1 shows a how-to page. After binding to
 * the print service, discovery callbacks fill the printers map keyed by local printer id, and
 * refreshPrinterList filters, groups and sorts that map into the list fragment. The errorState
 * field is shared by the lifecycle methods, the Wi-Fi receiver and the discovery listener, and it
 * decides which screen tab 0 shows and whether search and the add button appear. Discovery and an
 * 8-second no-printer timer start in onStart and onBound and stop in onStop, while the receiver
 * exists only between onResumeFragments and onPause.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.cloud.session.CloudRepository;
import app.devices.Device;
import app.paging.PagingController;
import auth.AuthResult;
import auth.view.ServiceDiscoveryListener;
import service.oauth.ServiceListPresenter;
import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.PrinterIds;
import org.calnolin.printplugin.fragments.ErrorScreenFragment;
import org.calnolin.printplugin.fragments.HowToFragment;
import org.calnolin.printplugin.fragments.PrinterListFragment;
import org.calnolin.printplugin.fragments.TroubleshootingFragment;
import org.calnolin.util.ServiceBinding;

import app.ui2.PrinterRecord;

import timber.log.Timber;

public class HomeActivity extends AppCompatActivity {

    /**
     * Listens for two Wi-Fi broadcasts. When Wi-Fi is enabled, it clears the error only if that
     * error is the no-Wi-Fi one, so a "disable" error stays on screen. A completed supplicant
     * state marks Wi-Fi as connected, which showPrinterList reads before it shows the add button.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // The default of -1 never equals WIFI_STATE_ENABLED, so a broadcast with no state
                // extra changes nothing.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiManager.WIFI_STATE_ENABLED && TextUtils.equals(ERROR_NO_WIFI, errorState)) {
                    errorState = null;
                    showPrinterList();
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (SupplicantState.COMPLETED.equals(supplicantState)) {
                    wifiConnected = true;
                    // This uses the same rule as showPrinterList, so the error screen and the
                    // how-to tab never get the add button when a connection completes.
                    if (isPrinterTabSelected() && errorState == null) {
                        addButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any other supplicant state, including a missing extra
                    // (COMPLETED.equals(null) is false), counts as disconnected and hides the
                    // button on every tab.
                    wifiConnected = false;
                    addButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Orders by String.compareTo, which is case-sensitive, so "Zebra" sorts before "acme" because
     * uppercase letters have lower code points. A null name would throw.
     */
    private final class PrinterNameComparator implements Comparator<PrinterEntry> {
        @Override
        public int compare(PrinterEntry lhs, PrinterEntry rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    }

    /**
     * Stored in errorState and passed to the error fragment under "error-state". The only other
     * error value set here is "disable", from onResumeFragments.
     */
    static final String ERROR_NO_WIFI = "wifi-disable";

    private ConnectivityReceiver connectivityReceiver;
    private FloatingActionButton addButton;
    private TabLayout tabLayout;
    /**
     * Null means no error. Any non-null value makes tab 0 show the error fragment and keeps search
     * hidden and the add button away.
     */
    String errorState;

    Analytics analytics;
    /**
     * Runs the delayed checks of this screen: the no-printer timer and the rating prompt.
     */
    public Handler handler;
    /**
     * Set by RatingPromptCallback: a user action waits for the rating prompt, and the prompt was
     * shown (or is held back) on this screen.
     */
    public boolean userActionPending;
    public boolean bleRequested;
    /**
     * Stays null until the print service is bound, which is why onStart, onStop and onDestroy
     * check it first.
     */
    PrinterDiscoveryManager printerDiscovery;
    SearchView searchView;
    private MenuItem searchMenuItem;

    private CalnolinPrintService.PrintServiceBinding printService;
    /**
     * Starts false and is changed only by ConnectivityReceiver, so the add button stays hidden
     * until a completed-connection broadcast arrives.
     */
    private boolean wifiConnected;
    public org.calnolin.printplugin.fragments.PrinterListFragment printerListFragment;
    private ErrorScreenFragment errorFragment;
    TroubleshootingFragment setupFragment;
    /**
     * Keyed by PrinterId local id, so a printer reported twice keeps a single entry. It is written
     * by the discovery callbacks and read by the no-printer timer and refreshPrinterList.
     */
    public final Map<String,PrinterEntry> printers =  new HashMap<>();

    /**
     * Tab 0 shows the error fragment or the list; in the list case it also restarts the no-printer
     * timer. Tab 1 shows how-to, and any other position is ignored. Reselecting a tab does
     * nothing, so tapping tab 0 again does not restart the timer.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            switch (tab.getPosition()) {
                case 0:
                    if (errorState != null) {
                        showErrorFragment();
                    } else {
                        showPrinterList();
                        scheduleNoPrinterCheck();
                    }
                    break;
                case 1:
                    showHowToFragment();
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Static so other activities can reuse it. Normal mode gets the plain home click listener.
     * Engineering mode gets a listener that also receives the list of service ids reported by a
     * presenter. onStart calls this on every start, so each start attaches a fresh listener and,
     * in engineering mode, a fresh presenter and list.
     */
    static FloatingActionButton configureAddButton(final Activity activity) {
        FloatingActionButton button = (FloatingActionButton) activity.findViewById(R.id.add_button);
        boolean isEngineeringMode = ((CalnolinApplication) activity.getApplication()).isEngineeringMode();
        if (!isEngineeringMode) {
            button.setOnClickListener(new HomeButtonClickListener(activity));
        } else {
            // Collect the services reported by the presenter so the add button
            // can decide which activity to open
            final List<String> services = new ArrayList();
            // The presenter reports on the Android main-thread scheduler, so the listener
            // callbacks below add to the plain ArrayList on the UI thread.
            final ServiceListPresenter presenter = new ServiceListPresenter(
                    CloudRepository.getInstance(activity), new PagingController(activity, 30, 30),
                    AndroidSchedulers.mainThread());
            // Skeletal view that only records the reported services
            presenter.attach(new ServiceDiscoveryListener() {

                @Override
                public void onServiceSelected() {}

                @Override
                public void addDevice(Device device) {}

                @Override
                public void addService(AuthResult service) {
                    // Each reported service adds its uniqueId. showAddPrinterMenu later uses only
                    // whether this list is empty.
                    services.add(service.uniqueId);
                }

                @Override
                public void onServiceSelectionFailed() {}

                @Override
                public void onServiceRemoved() {}

                @Override
                public void onDeviceSearchComplete() {}

                // Detaching once the services are loaded ends this presenter's work after its
                // first load.
                @Override
                public void onServicesLoaded() {presenter.detach();}

                @Override
                public void onDeviceSearchError() {}

                @Override
                public void onAccessTokenReceived(AuthResult service) {}

                @Override
                public void onNoAccessToken() {}

                @Override
                public void onAuthComplete() {}

                @Override
                public void showLoading() {}
            });
            button.setOnClickListener(new FabClickListener(activity, button, services));
        }
        return button;
    }

    /**
     * Does nothing unless tab 0 is selected, so broadcasts or refreshes that arrive while the
     * how-to tab is open do not replace it. commitAllowingStateLoss keeps the transaction from
     * throwing when it runs after the activity state has been saved.
     */
    final void showPrinterList() {
        if (tabLayout.getTabAt(0).isSelected()) {
            setSearchVisible(true);

            if (wifiConnected) {
                addButton.setVisibility(View.VISIBLE);
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, printerListFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The private-cloud item opens the service-setup screen when no service ids were collected,
     * and the printer list of those services otherwise. Any other item id is consumed with no
     * action.
     */
    static final void showAddPrinterMenu(final Activity activity, FloatingActionButton button,
            final List<String> services) {
        PopupMenuWithIcons popupMenu = new PopupMenuWithIcons(activity, button);
        popupMenu.getMenuInflater().inflate(R.menu.home_add_printer_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_add_wifi) {
                HomeActivity.addWifiPrinter(activity);

            } else if (menuItem.getItemId() == R.id.action_add_private_cloud) {
                Analytics.getInstance(activity).logEventWithParam("launcher", "action",
                        "addPrivateCloudPrinter");
                Class<?> clazz = services.isEmpty() ? AddPrivateCloudServiceActivity.class
                        : PrivateCloudPrintersActivity.class;
                activity.startActivity(new Intent(activity, clazz));
            }
            return true;
        });
        popupMenu.show();
    }

    /**
     * searchMenuItem is null until onCreateOptionsMenu runs, so early calls from onResumeFragments
     * have no effect; onCreateOptionsMenu applies the visibility again itself. Hiding also
     * collapses the search view, which fires the collapse listener and restores the tab view, and
     * it closes the soft keyboard.
     */
    private void setSearchVisible(boolean visible) {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(visible);
            if (!visible) {
                searchMenuItem.collapseActionView();
                if (getCurrentFocus() != null) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Builds a new fragment on each call, carrying the current error value as its argument. It is
     * skipped off tab 0, so the tab listener shows the error later when the user returns to tab 0.
     */
    final void showErrorFragment() {
        if (isPrinterTabSelected() && errorState != null) {
            setSearchVisible(false);
            addButton.setVisibility(View.GONE);

            Bundle bundle = new Bundle();
            bundle.putString("error-state", errorState);
            errorFragment = new ErrorScreenFragment();
            errorFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, errorFragment)
                    .commitAllowingStateLoss();
        }
    }

    static final void addWifiPrinter(final Activity activity) {
        Analytics.getInstance(activity).logEventWithParam("launcher", "action",
                "addWifiPrinter");
        AddPrinterDialog.showDialog(activity);
    }

    private boolean isPrinterTabSelected() {
        return tabLayout.getTabAt(0).isSelected();
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending post on this handler, so only one
     * timer is ever queued and each call restarts the 8000 ms wait. It also drops any other
     * message queued on the same handler.
     */
    final void scheduleNoPrinterCheck() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The visibility check makes the timer do nothing when the how-to, error or setup
                // screen is already showing.
                if (printers.size() == 0 && printerListFragment.isVisible()) {
                    showSetupFragment();
                }
            }
        }, 8000);
    }

    /**
     * Unlike the list and error screens, this does not check the selected tab; the tab listener is
     * its caller.
     */
    void showHowToFragment() {
        addButton.setVisibility(View.GONE);
        setSearchVisible(false);

        HowToFragment howToFragment = new HowToFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_container, howToFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Builds the displayed list from the map. Example: with "HP Office" (type 1), "Lab" (type 0)
     * and "hp direct" (type 2) and the query "hp", "Lab" is dropped, and the result is the Wi-Fi
     * header, "HP Office", the Wi-Fi Direct header, then "hp direct".
     */
    void refreshPrinterList() {
        String query = null;
        if (searchView != null && searchView.getQuery() != null) {
            query = searchView.getQuery().toString();
        }

        List<PrinterEntry> printerList = new ArrayList<>(printers.values());
        if (!TextUtils.isEmpty(query)) {
            // Lowercasing both sides with Locale.US makes the match case-insensitive in a way that
            // does not depend on the device locale, so the Turkish dotted-i rules cannot break a
            // match.
            String q = query.toLowerCase(Locale.US);
            List<PrinterEntry> found = new ArrayList<>();
            for (PrinterEntry printerEntry : printerList) {
                if (printerEntry.name.toLowerCase(Locale.US).contains(q)) {
                    found.add(printerEntry);
                }
            }
            printerList = found;
        }

        List<PrinterEntry> wifiPrinters = new ArrayList<>();
        List<PrinterEntry> wifiDirectPrinters = new ArrayList<>();
        List<PrinterEntry> onlinePrinters = new ArrayList<>();

        for (PrinterEntry entry : printerList) {
            // Type 0 comes from a stored-record match and type 2 from a Wi-Fi Direct id. Every
            // other value, including 1, goes into the Wi-Fi group.
            switch (entry.type) {
                case 0: {
                    onlinePrinters.add(entry);
                    break;
                }
                case 2: {
                    wifiDirectPrinters.add(entry);
                    break;
                }
                default: {
                    wifiPrinters.add(entry);
                    break;
                }
            }
        }

        // Sections come in a fixed order, private cloud then Wi-Fi then Wi-Fi Direct, and each is
        // sorted by name. A header is added only when its section has entries.
        List<PrinterListFragment.PrinterItem> allPrinters = new ArrayList<>();

        if (!onlinePrinters.isEmpty()) {
            Collections.sort(onlinePrinters, new PrinterNameComparator());
            allPrinters.add(new SeparatorItem(getString(R.string.calnolin_printer_list_header_private_cloud)));
            allPrinters.addAll(onlinePrinters);
        }

        if (wifiPrinters.size() > 0) {
            Collections.sort(wifiPrinters, new PrinterNameComparator());
            allPrinters.add(new SeparatorItem(getString(R.string.calnolin_printer_list_header_wifi)));
            allPrinters.addAll(wifiPrinters);
        }

        if (wifiDirectPrinters.size() > 0) {
            Collections.sort(wifiDirectPrinters, new PrinterNameComparator());
            allPrinters.add(new SeparatorItem(getString(R.string.calnolin_printer_list_header_wifi_direct)));
            allPrinters.addAll(wifiDirectPrinters);
        }

        // A separator is only ever added together with at least one entry, so a non-empty list
        // means at least one printer was found. That swaps the troubleshooting screen back to the
        // list.
        if (setupFragment.isVisible() && allPrinters.size() > 0) {
            showPrinterList();
        }
        // Before the fragment has created its adapter, only the printers field and search flag are
        // set; the adapter gets the list when it is created. After that, the adapter shares this
        // same list and is told to redraw.
        printerListFragment.printers = new ArrayList<>(allPrinters);
        printerListFragment.searchInProgress = !TextUtils.isEmpty(query);
        if (printerListFragment.adapter != null) {
            printerListFragment.updateVisibility();
            PrinterListAdapter adapter = printerListFragment.adapter;
            adapter.items = printerListFragment.printers;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Search is hidden even when tab 0 is not selected, but the fragment is swapped in only on tab
     * 0.
     */
    void showSetupFragment() {
        setSearchVisible(false);
        if (isPrinterTabSelected()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, setupFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is the EULA screen. Cancelling it closes the home screen, so the app cannot
        // be used without accepting.
        if (requestCode == 100 && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!((CalnolinApplication) getApplication()).isEulaAccepted()) {
            // The EULA is launched without returning, so the home screen below is still built and
            // is shown if the user accepts.
            startActivityForResult(new Intent(this, EulaActivity.class), 100);
        }

        setContentView(R.layout.activity_home);
        addButton = (FloatingActionButton) findViewById(R.id.add_button);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.calnolin_home_tab_printer));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.calnolin_home_tab_how_to));

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        printerListFragment = new PrinterListFragment();
        setupFragment = new TroubleshootingFragment();

        analytics = Analytics.getInstance(this);

        if ("org.calnolin.printplugin.ACTION_TUTORIAL".equals(getIntent().getAction())) {
            // Adding the first tab selects it before the listener exists, so tab 0 fires no
            // callback. Selecting tab 1 here does fire the listener, which shows how-to; addButton
            // is already set for it to hide.
            tabLayout.getTabAt(1).select();
        }

        // A Handler built with no arguments uses the main looper here, so timer callbacks run on
        // the UI thread alongside the fragment changes.
        handler = new Handler();
        printService = new CalnolinPrintService.PrintServiceBinding(this);
        // onStart starts discovery only once the manager exists, so the first start after creation
        // is covered here, once the service is bound.
        printService.connect(new ServiceBinding.BindListener() {
            @Override
            public void onBound(Object boundService) {
                CalnolinPrintService service = (CalnolinPrintService) boundService;
                printerDiscovery = new PrinterDiscoveryManager(service,
                        new PrinterDiscoveryManager.DiscoveryListener() {
                            @Override
                            public void onPrintersAdded(@NonNull ArrayList printerInfos) {
                                for (PrinterInfo printerInfo : (List<PrinterInfo>) printerInfos) {
                                    String printerId = printerInfo.getId().getLocalId();
                                    String address;
                                    String location = "";
                                    int printerType;

                                    // A match among stored records makes the printer private cloud
                                    // (type 0), with the address and location taken from the
                                    // stored record rather than from discovery.
                                    PrinterRecord matchedStoredPrinter = printerDiscovery.storage.findPrinter(
                                            5, printerInfo.getId().getLocalId());
                                    if (matchedStoredPrinter != null) {
                                        printerType = 0;
                                        address = matchedStoredPrinter.address;
                                        location = matchedStoredPrinter
                                                .getExtra("extra_location");
                                    } else {
                                        // Otherwise the id decides between Wi-Fi Direct (2) and
                                        // Wi-Fi (1); a "urn:uuid:" id's address is the one the
                                        // core resolved for it.
                                        address = PrintServiceUtil.getIp(service.core.getAddress(printerInfo.getId()));
                                        printerType = PrinterIds.getType(printerId) == PrinterIds.Type.WIFI_DIRECT
                                                ? 2
                                                : 1;

                                        String description; // Normalize to a simple hyphen
                                        description = printerInfo.getDescription();
                                        if (description != null) {
                                            // \p{Pd} matches any dash punctuation. Example: "Model
                                            // X – Room 12" becomes "Model X - Room 12", and the
                                            // location is "Room 12". Only the first hyphen splits,
                                            // so "A-B - Floor 2" gives "B - Floor 2".
                                            description = description.replaceAll("\\p{Pd}", "-");
                                        }
                                        if (description != null && description.contains("-")) {
                                            location = description.substring(description.indexOf("-") + 1).trim();
                                        }
                                    }

                                    // The new entry replaces any earlier entry with the same id,
                                    // so updated name, address or type from discovery win.
                                    printers.remove(printerId);
                                    printers.put(printerId, new PrinterEntry(address,
                                            printerInfo.getName(), location, printerInfo, printerType));
                                }
                                // Runs once per batch, not once per printer, so the list redraws a
                                // single time for each callback.
                                refreshPrinterList();
                            }

                            @Override
                            public void onPrintersRemoved(@NonNull ArrayList printerIds) {
                                for (PrinterId printerId : (List<PrinterId>) printerIds) {
                                    // Ids that are not in the map are ignored by remove.
                                    printers.remove(printerId.getLocalId());
                                }
                                refreshPrinterList();
                            }

                            @Override
                            public void onDiscoveryStateChanged() {
                                // Logs "noPrinter" on every discovery state change, then checks
                                // the Wi-Fi state. The no-Wi-Fi error is set only when no error is
                                // already set, so it never overwrites "disable".
                                analytics.logEventWithParam("launcher", "action", "noPrinter");
                                WifiManager wifiManager = (WifiManager) getApplicationContext()
                                        .getSystemService(Context.WIFI_SERVICE);
                                if (!wifiManager.isWifiEnabled() && errorState == null) {
                                    errorState = ERROR_NO_WIFI;
                                    showErrorFragment();
                                }
                            }
                        });

                List<PrinterId> storedPrinterIds = Collections.emptyList();
                // An empty stored-id list is passed, the same as onStart does when it restarts
                // discovery.
                printerDiscovery.startPrinterDiscovery2(storedPrinterIds);
                scheduleNoPrinterCheck();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the search item, which other methods reach through searchMenuItem and searchView.
        // The search intent action opens it already expanded.
        getMenuInflater().inflate(R.menu.calnolin_main_menu, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Integer.MAX_VALUE removes SearchView's width cap, so the expanded field can fill the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.calnolin_printer_list_search_hint));
        if ("org.calnolin.printplugin.ACTION_SEARCH".equals(getIntent().getAction())) {
            searchView.setIconified(false);
        }

        // Submitting does nothing extra because filtering already happens on every text change, so
        // the list narrows with each keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                refreshPrinterList();
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEventWithParam("launcher", "action", "searchPrinter");
            }
        });

        // While search is expanded, this hides the child at index 1 of the tab layout's first
        // child, which with the two tabs added in onCreate is the how-to position, and it shows
        // that child again on collapse.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                vg.getChildAt(1).setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                vg.getChildAt(1).setVisibility(View.VISIBLE);
                return true;
            }
        });
        // Earlier setSearchVisible calls did nothing while searchMenuItem was null, so the current
        // tab and error state are applied here.
        setSearchVisible(isPrinterTabSelected() && errorState == null);

        return true;
    }

    @Override
    protected void onDestroy() {
        Timber.d("onDestroy() enter");
        // Releases the service binding, queued timers and the discovery manager; the manager is
        // null if the service never bound.
        printService.close();
        handler.removeCallbacksAndMessages(null);
        if (printerDiscovery != null) {
            printerDiscovery.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each item logs its own analytics event before it acts. Unknown ids fall through to the
        // superclass.
        if (id == R.id.action_settings) {
            analytics.logEventWithParam("overflowMenuItemClicks", "action", "settings");
            ActivityAndroidPrintSettings.launch(this);
        } else if (id == R.id.action_troubleshooting) {
            analytics.logEventWithParam("overflowMenuItemClicks", "action", "troubleshooting");
            startActivity(new Intent(this, TroubleshootingActivity.class));
        } else if (id == R.id.action_contact_us) {
            analytics.logEventWithParam("overflowMenuItemClicks", "action", "contactUs");
            PrintServiceUtil2.sendFeedbackEmail(this);
        } else if (id == R.id.action_certified_printers) {
            analytics.logEventWithParam("overflowMenuItemClicks", "action", "certifiedPrinters");
            String siteUrl = CalnolinApplication.buildUrl(
                    getString(R.string.calnolin_certified_products), getString(R.string.home_page_name));
            PrintServiceUtil2.startActivitySafely(
                    new Intent(Intent.ACTION_VIEW).setData(Uri.parse(siteUrl)), this);
        } else if (id == R.id.action_about_us) {
            analytics.logEventWithParam("overflowMenuItemClicks", "action", "about");
            startActivity(new Intent(this, AboutUsActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (connectivityReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. Resetting the field lets onResumeFragments register a new one.
                unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
            connectivityReceiver = null;
        }
    }

    /**
     * Runs after the fragment manager has resumed its fragments, so the fragment transactions
     * below act on a live manager.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Timber.d("onResume() enter");
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
        }

        String status = PrintServiceUtil2.getPrintServiceStatus(this);
        // A print service status of "unknown" or "disable" sets the "disable" error. Any other
        // status clears the error, except the no-Wi-Fi error, which only the receiver clears.
        // Example: after the user enables the service in settings and returns, errorState becomes
        // null and the list is shown.
        if ("unknown".equals(status) || "disable".equals(status)) {
            errorState = "disable";
        } else if (!TextUtils.equals(ERROR_NO_WIFI, errorState)) {
            errorState = null;
        }

        if (errorState != null) {
            showErrorFragment();
        } else {
            showPrinterList();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The button is looked up and its listener rebuilt on every start, replacing the reference
        // taken in onCreate.
        addButton = configureAddButton(this);

        if (printerDiscovery != null) {
            List<PrinterId> storedPrinterIds = Collections.emptyList();
            printerDiscovery.startPrinterDiscovery2(storedPrinterIds);
            scheduleNoPrinterCheck();
        }
    }

    @Override
    protected void onStop() {
        Timber.d("onStop() enter");
        if (printerDiscovery != null) {
            // Discovery and the timer are stopped on each stop and restarted by onStart, so no
            // scan or no-printer check runs while the screen is not visible.
            printerDiscovery.stopPrinterDiscovery2();
        }
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }
}
