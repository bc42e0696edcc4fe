/*
 * Robolectric tests of HomeActivity behind an accepted agreement with the print service enabled
 * and running. One TestPrinter, started once for the class and shared by every test, is what the
 * network discovery is expected to find in the list test. Each test launches the home screen with
 * an optional intent and then reads the fragment in frame_container, the rows the list fragment
 * holds and the intents the screen started, advancing posted work with idle() or main-looper time.
 * rows() renders a header as "# " plus its text, and row() scrolls the RecyclerView until the
 * named row is bound.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.print.PrinterInfo;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.TestPrinter;
import org.calnolin.printplugin.fragments.ErrorScreenFragment;
import org.calnolin.printplugin.fragments.HowToFragment;
import org.calnolin.printplugin.fragments.PrinterListFragment;
import org.calnolin.printplugin.fragments.TroubleshootingFragment;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;

/** The home screen behind an accepted EULA, with the print service running. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Static, so one printer serves all tests; started in startPrinter and closed in stopPrinter.
     */
    private static TestPrinter printer;
    private final AppHost host = new AppHost();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @BeforeClass
    public static void startPrinter() throws Exception {
        printer = new TestPrinter("-r", "_print", "-2", "-f", "application/pdf,image/pwg-raster");
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        printer.close();
    }

    @Before
    public void setUp() {
        // The host's calls chain, so every test starts with the agreement accepted, the print
        // service enabled and the service running before any launch.
        host.acceptEula().enablePrintService().deviceApps().startPrintService();
    }

    @After
    public void tearDown() {
        // Only the last controller is destroyed here; tests that relaunch destroy the earlier one
        // themselves first.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /**
     * A null intent launches as from the launcher; the tutorial and search action intents choose
     * the starting page instead.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        AppHost.idle();
    }

    private Fragment shown() {
        // Which page is showing is read from the fragment in frame_container: list, error page,
        // setup page or how-to.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The list's rows as the adapter holds them: a header's text or a printer's name. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The adapter holds SeparatorItem headers and PrinterEntry printers; any other item type
        // would fail the cast. A "Wi-Fi" header becomes "# Wi-Fi", a printer row its name.
        for (PrinterListFragment.PrinterItem item : home.printerListFragment.printers) {
            rows.add(item instanceof SeparatorItem ? "# " + ((SeparatorItem) item).text : ((PrinterEntry) item).name);
        }
        return rows;
    }

    /** A Wi-Fi printer the network discovery reported. */
    private PrinterEntry discovered() {
        // Returns the first entry of type 1 in the home screen's printer map, or null while none
        // has arrived, so it can serve as a polling condition.
        for (PrinterEntry entry : home.printers.values()) {
            if (entry.type == 1) {
                return entry;
            }
        }
        return null;
    }

    private View row(String name) throws InterruptedException {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // A one-element array, because a lambda can only capture effectively final locals.
        View[] row = new View[1];
        AppHost.await("the row " + name, 5000, () -> {
            // The row may be off screen, so each poll scrolls to the name's position in the
            // adapter and lays the list out before scanning the bound children.
            list.scrollToPosition(rows().indexOf(name));
            AppHost.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.printer_name);
                // Header rows have no printer_name view, so the null check skips them.
                if (label != null && name.contentEquals(label.getText())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    @Test
    public void printerListGroupsSortsFiltersAndOpensThePrinterInfo() throws Exception {
        StoredPrinterStore store = new StoredPrinterStore(host.app);
        // The clouds are saved Zeta before Alpha so the list's sorting shows; each takes id,
        // address and location from the first letter, e.g. "Alpha Cloud" gets "urn:uuid:cloud-A"
        // and "Floor A".
        for (String name : new String[] {"Zeta Cloud", "Alpha Cloud"}) {
            PrinterRecord cloud = new PrinterRecord("urn:uuid:cloud-" + name.charAt(0), "cloud.example/p/" + name.charAt(0), 5, name);
            cloud.extras.put("extra_location", "Floor " + name.charAt(0));
            store.savePrinter(cloud);
        }
        store.savePrinter(new PrinterRecord("02:11:22:33:44:55", "192.168.49.1", 2, "Direct One"));
        launch(null);
        // The discovery wait below starts only after Wi-Fi is reported available.
        host.wifiAvailable();
        // The network discovery finds the test printer (on a machine shared with other tests, one
        // printer per address is kept, which may be another one).
        AppHost.await("a discovered printer on the list", 30000, () -> discovered() != null);
        // The polling above already saw a non-null entry, so this second lookup finds one.
        PrinterEntry discovered = discovered();

        List<String> rows = rows();
        // indexOf matches whole strings, so "# Wi-Fi" does not find the "# Wi-Fi Direct" header.
        int wifi = rows.indexOf("# Wi-Fi");
        int direct = rows.indexOf("# Wi-Fi Direct");
        // Private cloud comes first and Wi-Fi Direct last, each sorted by name; the Wi-Fi rows in
        // between are compared against a copy sorted in natural String order, since the discovered
        // names vary.
        assertEquals(Arrays.asList("# Private cloud", "Alpha Cloud", "Zeta Cloud"), rows.subList(0, wifi));
        assertEquals(Arrays.asList("# Wi-Fi Direct", "Direct One"), rows.subList(direct, rows.size()));
        List<String> wifiRows = rows.subList(wifi + 1, direct);
        List<String> sorted = new ArrayList<>(wifiRows);
        sorted.sort(null);
        assertEquals(sorted, wifiRows);
        // A group header shows its text and no switch.
        View header = ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildAt(0);
        // Child 0 is the first bound view, the Private cloud header, because the list has not been
        // scrolled yet.
        assertEquals("Private cloud", ((TextView) header.findViewById(R.id.separator)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.switch_search).getVisibility());
        // The discovered printer's row: its address (not its uuid id) and the location its
        // description names after the dash ("192.0.2.2 - Lab" for the test printer).
        View found = row(discovered.name);
        String address = ((TextView) found.findViewById(R.id.printer_address)).getText().toString();
        // Whichever printer discovery kept, its shown address must parse as IPv4 or IPv6.
        assertTrue(address, PrintServiceUtil.isValidIpv4OrIpv6Address(address));
        String description = discovered.printerInfo.getDescription();
        TextView location = found.findViewById(R.id.printer_location);
        // A description without " - " must leave the location view GONE rather than showing empty
        // text.
        if (description.contains(" - ")) {
            assertEquals(description.substring(description.indexOf(" - ") + 3), location.getText().toString());
        } else {
            assertEquals(View.GONE, location.getVisibility());
        }
        // A cloud row's location comes from its extra_location extra, "Floor A" here.
        assertEquals("Floor A", ((TextView) row("Alpha Cloud").findViewById(R.id.printer_location)).getText().toString());
        assertFalse("a Wi-Fi Direct row opens nothing", row("Direct One").isClickable());

        // The search menu filters on every keystroke, ignoring case; the how-to tab hides meanwhile.
        MenuItem search = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Child 1 of the tab strip's first child is taken as the how-to tab's view, which must be
        // INVISIBLE while the search view is expanded.
        search.expandActionView();
        View howToTab = ((ViewGroup) ((TabLayout) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1);
        assertEquals(View.INVISIBLE, howToTab.getVisibility());
        // Submit is false, so only the text-change path runs; "zEtA" keeps Zeta Cloud and also its
        // group header.
        home.searchView.setQuery("zEtA", false);
        assertEquals(Arrays.asList("# Private cloud", "Zeta Cloud"), rows());
        home.searchView.setQuery("no such printer", false);
        // When nothing matches, headers go too and no_printers_found shows.
        assertTrue(rows().isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_printers_found).getVisibility());
        // Clearing the query brings back every row, the discovered printer included.
        home.searchView.setQuery("", false);
        assertTrue(rows().containsAll(Arrays.asList("Alpha Cloud", "Zeta Cloud", discovered.name, "Direct One")));
        search.collapseActionView();
        assertEquals(View.VISIBLE, howToTab.getVisibility());

        // A row opens its printer's info.
        row("Alpha Cloud").performClick();
        // The clicked row's PrinterInfo travels as a Parcelable under "printer-info".
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(CalnolinPrinterInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Alpha Cloud", ((PrinterInfo) info.getParcelableExtra("printer-info")).getName());
    }

    @Test
    public void theAddButtonShowsOnAConnectedWifiAndOpensTheAddPrinterDialogOrTheEngineeringMenu() {
        launch(null);
        View add = home.findViewById(R.id.add_button);
        // The add button stays GONE until a supplicant broadcast with COMPLETED reports a
        // connected Wi-Fi.
        assertEquals(View.GONE, add.getVisibility());
        // The cast chooses the Parcelable overload of putExtra; SupplicantState is an enum and so
        // also Serializable, which would leave the call ambiguous.
        host.application.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        AppHost.idle();
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        AppHost.idle();
        // The dialog is found by its tag through the framework fragment manager, not the support
        // one.
        assertNotNull(home.getFragmentManager().findFragmentByTag("AddPrinterDialog"));
        // Destroyed before the relaunch below, since launch() replaces the controller field.
        controller.pause().stop().destroy();

        // In engineering mode (unlocked on the About screen) the button offers a private cloud too.
        host.app.preferences.edit().putBoolean("engineering_mode_key", true).apply();
        // apply() updates the in-memory preferences at once, so this launch already sees the flag.
        launch(null);
        home.findViewById(R.id.add_button).performClick();
        AppHost.idle();
        // AppHost.find picks the ListView out of the latest popup window's content view.
        ListView menu = AppHost.find(shadowOf(host.application).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals(2, menu.getAdapter().getCount());
        // Index 1 is the private cloud entry; it is clicked with its own position and item id, as
        // a real tap would report them.
        menu.performItemClick(menu.getChildAt(1), 1, menu.getAdapter().getItemId(1));
        AppHost.idle();
        // No private cloud service yet: the screen that adds one.
        assertEquals(AddPrivateCloudServiceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorPagesForTheServiceOffAndWifiOffAndTheSetupPageWhenNoPrinterIsFound() {
        // The print service is off in the system's print settings.
        Settings.Secure.putString(host.application.getContentResolver(), "enabled_print_services", "");
        // With the enabled print services setting cleared, the home screen opens on the error page
        // rather than the list.
        launch(null);
        assertTrue(shown() instanceof ErrorScreenFragment);
        TextView message = home.findViewById(R.id.textView);
        assertEquals("The print service is off. Turn it on in Print settings.", message.getText().toString());
        // clickLink taps the span whose text is "Print settings", which starts the system print
        // settings action.
        AppHost.clickLink(message, "Print settings");
        assertEquals("android.settings.ACTION_PRINT_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();

        // Wi-Fi is off when discovery reports its state.
        host.enablePrintService();
        // The service is enabled again first, so Wi-Fi is the only thing off on this launch.
        host.application.getSystemService(WifiManager.class).setWifiEnabled(false);
        launch(null);
        assertTrue(shown() instanceof PrinterListFragment);
        // The list shows first; only after 3 s of main-looper time has discovery reported Wi-Fi
        // off and the error page replaced it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shown() instanceof ErrorScreenFragment);
        message = home.findViewById(R.id.textView);
        assertEquals("Wi-Fi is off. Turn it on in Wi-Fi settings.", message.getText().toString());
        AppHost.clickLink(message, "Wi-Fi settings");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Turning Wi-Fi on brings the list back; still no printer after 8 s shows the setup page.
        host.application.getSystemService(WifiManager.class).setWifiEnabled(true);
        // Wi-Fi is turned on and its state-change broadcast sent, after which the list must be
        // back.
        host.application.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        AppHost.idle();
        assertTrue(shown() instanceof PrinterListFragment);
        // 8 s more main-looper time with no printer found switches to the setup page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(shown() instanceof TroubleshootingFragment);
        TextView step1 = home.findViewById(R.id.step1);
        AppHost.clickLink(step1, "Wi-Fi settings");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // A printer added by hand replaces the setup page with the list.
        new StoredPrinterStore(host.app).savePrinter(new PrinterRecord("urn:uuid:hand-1", "192.0.2.50", 2, "By hand"));
        // Only a store change happens here, no relaunch, so the home screen must follow the store;
        // the record is the only row, under the Wi-Fi header.
        AppHost.idle();
        assertTrue(shown() instanceof PrinterListFragment);
        assertEquals(Arrays.asList("# Wi-Fi", "By hand"), rows());
    }

    @Test
    public void theHowToTabAndTheTutorialAndSearchActions() {
        launch(null);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab index 1 holds the how-to page; the add button is GONE there.
        AppHost.idle();
        assertTrue(shown() instanceof HowToFragment);
        ViewPager pages = home.findViewById(R.id.view_pager);
        // The how-to page here has three pages, while the standalone tutorial has five.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(View.GONE, home.findViewById(R.id.add_button).getVisibility());
        controller.pause().stop().destroy();

        // ACTION_TUTORIAL opens on the how-to page; ACTION_SEARCH opens on the list with the
        // search field expanded.
        launch(new Intent("org.calnolin.printplugin.ACTION_TUTORIAL"));
        assertTrue(shown() instanceof HowToFragment);
        controller.pause().stop().destroy();

        launch(new Intent("org.calnolin.printplugin.ACTION_SEARCH"));
        assertTrue(shown() instanceof PrinterListFragment);
        assertFalse("the search field is open", home.searchView.isIconified());
    }

    @Test
    public void theOverflowMenuOpensSettingsTroubleshootingMailCertifiedPrintersAndAbout() {
        launch(null);
        // Each menu item is clicked in turn and the intent it started is taken with
        // getNextStartedActivity before the next click, so each check reads its own intent.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(ActivityAndroidPrintSettings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_troubleshooting);
        Intent troubleshooting = shadowOf(home).getNextStartedActivity();
        assertEquals(TroubleshootingActivity.class.getName(), troubleshooting.getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_contact_us);
        // Contact us starts an intent that wraps the mail intent under EXTRA_INTENT; the
        // ACTION_SENDTO intent is read from there.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address the privacy notice names.
        assertEquals("support@printservice.example", mail.getData().getSchemeSpecificPart());
        // getSchemeSpecificPart leaves out the scheme, so only the address is compared.
        shadowOf(home).clickMenuItem(R.id.action_certified_printers);
        String page = shadowOf(home).getNextStartedActivity().getDataString();
        // Only the start and the end are checked; the language value after "?lang=" is left open.
        assertTrue(page, page.startsWith(home.getString(R.string.calnolin_certified_products) + "?lang="));
        assertTrue(page, page.endsWith("&page=" + home.getString(R.string.home_page_name)));
        shadowOf(home).clickMenuItem(R.id.action_about_us);
        assertEquals(AboutUsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The troubleshooting screen shows the steps with the states of Wi-Fi and the print service.
        ActivityController<TroubleshootingActivity> screen = Robolectric.buildActivity(TroubleshootingActivity.class, troubleshooting).setup();
        // The screen is built from the troubleshooting intent captured from the menu above.
        TextView step2 = screen.get().findViewById(R.id.step2);
        AppHost.clickLink(step2, "Print settings");
        assertEquals("android.settings.ACTION_PRINT_SETTINGS", shadowOf(screen.get()).getNextStartedActivity().getAction());
        screen.pause().stop().destroy();
    }
}
