/*
 * Robolectric tests of the screens around the home screen: About, the legal notice, the tutorial,
 * the permission screens, rating, the info dialog and the website entry. open() builds an activity
 * through resume, records its controller so tearDown destroys it, and idles the main looper;
 * listen() records the actions of local broadcasts in arrival order. Each test sets up only the
 * host state it needs, such as an accepted agreement or device apps, and the permission test also
 * runs a discovery session whose notification 1009 supplies the intent of the first permission
 * screen.
 */
package org.calnolin.printplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.printservice.PrinterDiscoverySession;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The screens around the home screen: about, legal texts, tutorial, permissions, rating, info. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private final AppHost host = new AppHost();
    /**
     * Every controller open() built, so tearDown can destroy each screen a test opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Actions received by listen()'s receivers, in arrival order, compared as a whole list in the
     * permission test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        AppHost.idle();
        return controller.get();
    }

    private void listen(String action) {
        // Registered with the local broadcast manager, so only broadcasts sent through it are
        // recorded.
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(action));
    }

    @Test
    public void aboutShowsTheVersionOpensTheDeveloperPageAndTogglesEngineeringMode() {
        host.acceptEula().deviceApps();
        AboutUsActivity about = open(AboutUsActivity.class, null);
        TextView version = about.findViewById(R.id.calnolin_version_number);
        // The version line is the version string resource with "2.19.7" filled in.
        assertEquals(about.getString(R.string.calnolin_version_number, "2.19.7"), version.getText().toString());
        AppHost.clickLink(about.findViewById(R.id.develop_text), about.getString(R.string.calnolin_about));
        String page = shadowOf(about).getNextStartedActivity().getDataString();
        // The developer page URL must start with the website string plus "?lang=" and end with the
        // about page name.
        assertTrue(page, page.startsWith(about.getString(R.string.calnolin_website) + "?lang="));
        assertTrue(page, page.endsWith("&page=" + about.getString(R.string.about_page_name)));

        // Five taps on the version line open the password dialog.
        for (int tap = 0; tap < 5; tap++) {
            version.performClick();
        }
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.editText);
        password.setText("guess");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password sets an error on the field, leaves engineering mode off and keeps the
        // dialog open for another try.
        assertNotNull(password.getError());
        assertFalse(host.app.isEngineeringMode());
        // This text is accepted: the mode turns on and the dialog closes.
        password.setText("ENGINEERING_MODE_PASSWORD");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.app.isEngineeringMode());
        assertFalse(dialog.isShowing());
        // Five more taps switch it off at once.
        for (int tap = 0; tap < 5; tap++) {
            version.performClick();
        }
        assertFalse(host.app.isEngineeringMode());
    }

    @Test
    public void theAgreementLinksOpenTheLegalNotices() {
        EulaActivity eula = open(EulaActivity.class, new Intent(host.application, EulaActivity.class));
        // The license link starts an intent carrying notice-type "eula", which is reused to open
        // the notice screen.
        AppHost.clickLink(eula.findViewById(R.id.txt_license_agreement), eula.getString(R.string.link_license));
        Intent notice = shadowOf(eula).getNextStartedActivity();
        assertEquals("eula", notice.getStringExtra("notice-type"));

        LegalNoticeActivity legal = open(LegalNoticeActivity.class, notice);
        assertEquals(legal.getString(R.string.calnolin_eula_information_title), legal.getSupportActionBar().getTitle());
        // The notice is loaded into the web view as data with a base URL; the last such load is
        // the filled template.
        String html = shadowOf(legal.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(legal.getString(R.string.calnolin_eula_text)));
        assertFalse("the template's placeholder is filled", html.contains("%BODY%"));
    }

    @Test
    public void theTutorialEndsOnTheAgreementWhichOpensTheHomeScreen() {
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Opened with no intent, the tutorial has five pages; index 4, the last, holds the
        // agreement controls.
        HowToActivity tutorial = open(HowToActivity.class, null);
        ViewPager pages = tutorial.findViewById(R.id.view_pager);
        assertEquals(5, pages.getAdapter().getCount());
        pages.setCurrentItem(4, false);
        AppHost.idle();
        // Select all ticks every box, so one tap on Agree accepts.
        tutorial.findViewById(R.id.chk_select_all).performClick();
        tutorial.findViewById(R.id.btn_agree).performClick();
        AppHost.idle();

        assertTrue(host.app.isEulaAccepted());
        // Accepting starts HomeActivity and finishes the tutorial.
        assertEquals(HomeActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void thePermissionScreensOpenFromTheDiscoveryNotificationsAndTurnWifiDirectOn() {
        host.acceptEula();
        // Receivers are registered before the service starts, so the broadcasts of both permission
        // screens are caught.
        listen("org.calnolin.printplugin.ACCESS_NEARBY_WIFI");
        listen("org.calnolin.printplugin.ACCESS_LOCATION_GRANTED");
        CalnolinPrintService service = host.startPrintService();
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        session.onStartPrinterDiscovery(Collections.emptyList());
        AppHost.idle();
        // With the nearby Wi-Fi permission not granted, starting discovery posts notification
        // 1009, whose content intent opens the permission screen.
        Notification nearby = shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(1009);
        assertNotNull("the nearby Wi-Fi devices notification", nearby);
        session.onStopPrinterDiscovery();
        session.onDestroy();

        AccessNearByWifiActivity wifi = open(AccessNearByWifiActivity.class, shadowOf(nearby.contentIntent).getSavedIntent());
        // The screen asks for the permission at once, with request code 106.
        assertEquals(106, shadowOf(wifi).getLastRequestedPermission().requestCode);
        // The grant is set in the shadow before the result is delivered by hand, so any check made
        // while handling it sees the permission held.
        shadowOf(host.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        wifi.onRequestPermissionsResult(106, new String[] {Manifest.permission.NEARBY_WIFI_DEVICES},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(wifi.isFinishing());

        // Wi-Fi Direct is turned off and location services on, so granting location is expected to
        // switch Wi-Fi Direct back on.
        PrintServiceUtils.setP2pEnabled(host.application, false);
        shadowOf(host.application.getSystemService(LocationManager.class)).setLocationEnabled(true);
        AccessLocationActivity location = open(AccessLocationActivity.class, new Intent(host.application, AccessLocationActivity.class));
        // The location screen asks at once with request code 102.
        assertEquals(102, shadowOf(location).getLastRequestedPermission().requestCode);
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        location.onRequestPermissionsResult(102, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertTrue(location.isFinishing());
        assertTrue(PrintServiceUtils.isP2pEnabled(host.application));
        // Both screens sent their local broadcast, nearby Wi-Fi first, and nothing else arrived.
        assertEquals(List.of("org.calnolin.printplugin.ACCESS_NEARBY_WIFI", "org.calnolin.printplugin.ACCESS_LOCATION_GRANTED"), broadcasts);
    }

    @Test
    public void fineLocationDeniedWhileCoarseIsKeptIsAskedForOnceMore() {
        host.acceptEula();
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        AccessLocationActivity location = open(AccessLocationActivity.class, new Intent(host.application, AccessLocationActivity.class));
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] fineDenied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // Fine denied while coarse is kept does not finish the screen; the second identical result
        // does, so it asks only once more.
        location.onRequestPermissionsResult(102, asked, fineDenied);
        assertFalse(location.isFinishing());
        location.onRequestPermissionsResult(102, asked, fineDenied);
        assertTrue(location.isFinishing());
    }

    @Test
    public void theRatingScreenSendsHighRatingsToTheStore() {
        host.acceptEula().deviceApps();
        RateUsActivity rate = open(RateUsActivity.class, new Intent(host.application, RateUsActivity.class)
                .putExtra("extra_prompt_rating", "manualRating"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Rate now stays disabled until a star is set; the intent extra opens the screen on the
        // manual rating prompt.
        assertFalse("Rate now waits for a star", dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        RatingBar stars = dialog.findViewById(R.id.calnolin_ratingBar);
        // Five stars lead to a second dialog whose positive button opens the store listing.
        stars.setRating(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals("https://play.google.com/store/apps/details?id=org.calnolin.printplugin",
                shadowOf(rate).getNextStartedActivity().getDataString());
        // Afterwards the prompt preference reads 0; the default 2 passed to getInt would show if
        // nothing had been stored.
        assertEquals(0, host.app.preferences.getInt(rate.getString(R.string.preference_key_prompt_for_rating), 2));
        assertTrue(rate.isFinishing());
    }

    @Test
    public void theInfoScreenAsksForTheApprovalsAndRecordsThem() {
        // With EXTRA_DIALOG_ONLY true, the screen shows only the approvals dialog.
        CalnolinInfoActivity info = open(CalnolinInfoActivity.class, new Intent(host.application, CalnolinInfoActivity.class)
                .putExtra(CalnolinInfoActivity.EXTRA_DIALOG_ONLY, true));
        AlertDialog approvals = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse("OK waits for a choice", approvals.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((RadioButton) approvals.findViewById(R.id.eula_accept)).setChecked(true);
        // Checking eula_accept enables OK; confirming records the agreement, marks the analytics
        // choice as known and finishes the screen.
        approvals.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertTrue(host.app.isEulaAccepted());
        assertTrue(host.app.isAnalyticsOptInKnown());
        assertTrue(info.isFinishing());
    }

    @Test
    public void theWebsiteEntryOpensTheSettingsPageInTheBrowser() {
        host.acceptEula().deviceApps();
        CalnolinWebsite website = open(CalnolinWebsite.class, new Intent(host.application, CalnolinWebsite.class));
        // The website entry starts a browser intent for the settings page right away, with the
        // language parameter, and finishes itself.
        String page = shadowOf(website).getNextStartedActivity().getDataString();
        assertTrue(page, page.startsWith(website.getString(R.string.calnolin_website) + "?lang="));
        assertTrue(page, page.endsWith("&page=" + website.getString(R.string.settings_page_name)));
        assertTrue(website.isFinishing());
    }
}
