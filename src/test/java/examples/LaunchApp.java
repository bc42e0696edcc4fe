/*
 * Drives a Robolectric launch of the home activity while a print service and a local IPP printer
 * run, and can walk through the agreement screen first. It then dumps the visible texts and a PNG
 * of whichever screen is in front. launch decides which activity is in front, printTexts walks
 * that activity's view tree, and screenshot draws its decor view into a bitmap.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.calnolin.printlibrary.TestPrinter;
import org.calnolin.printplugin.AppHost;
import org.calnolin.printplugin.EulaActivity;
import org.calnolin.printplugin.HomeActivity;
import org.calnolin.printplugin.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a launcher does: Android creates the Application named in the manifest
 * (CalnolinApplication), then the launcher opens the activity of the MAIN/LAUNCHER entry. The
 * device's part is done by AppHost (the print service running and enabled, a Wi-Fi network) and
 * a real IPP printer on this machine. Prints the texts on the screen in front and writes a
 * screenshot. With -Deula=accept, the user ticks the agreement's boxes and taps Agree first.
 *
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Deula=accept]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Fixes a 360x640 dp screen at xhdpi (2x), so the decor view lays out at 720x1280 pixels
        // and the screenshot has that size.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        AppHost host = new AppHost().enablePrintService();
        host.startPrintService();
        // try-with-resources closes the test printer after the run, even when a wait or a step
        // throws.
        try (TestPrinter printer = new TestPrinter("-r", "_print", "-2", "-f", "application/pdf,image/pwg-raster")) {
            PackageManager packages = host.application.getPackageManager();
            Intent launcher = packages.getLaunchIntentForPackage(host.application.getPackageName());
            System.out.println("Application: " + host.application.getClass().getName());
            System.out.println("Launcher activity: " + launcher.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, so HomeActivity is fully
            // on screen before the agreement check.
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
            host.wifiAvailable();
            Activity front = home.get();
            // Non-null only if HomeActivity started the agreement screen for a result; null means
            // no agreement is pending and home stays in front.
            ShadowActivity.IntentForResult eula = shadowOf(home.get()).getNextStartedActivityForResult();
            ActivityController<EulaActivity> agreement = null;
            if (eula != null) {
                // Home is paused and stopped, as it would be when the agreement activity covers
                // it.
                home.pause().stop();
                agreement = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup();
                front = agreement.get();
            }
            if (eula != null && "accept".equals(System.getProperty("eula"))) {
                EulaActivity screen = agreement.get();
                screen.findViewById(R.id.chk_license_agreement).performClick();
                screen.findViewById(R.id.chk_privacy_policy).performClick();
                screen.findViewById(R.id.btn_agree).performClick();
                AppHost.idle();
                // The system asks whether the app may post notifications; the user allows it.
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                if (asked != null) {
                    shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                    // Robolectric shows no permission dialog, so the grant is recorded on the
                    // application and the result goes to the screen directly.
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                            new int[] {PackageManager.PERMISSION_GRANTED});
                }
                // Hands the agreement's result code back to home, as the framework does when the
                // agreement activity finishes.
                shadowOf(home.get()).receiveResult(eula.intent, shadowOf(screen).getResultCode(), null);
                agreement.pause().stop().destroy();
                agreement = null;
                // Home goes back through restart, start and resume, so it handles the result and
                // becomes the front screen again.
                home.restart().start().resume();
                front = home.get();
                host.wifiAvailable();
                HomeActivity shown = home.get();
                // Waits up to 30 seconds for the home screen's printer list to fill from discovery
                // of the local printer.
                AppHost.await("a printer on the home screen", 30000, () -> !shown.printers.isEmpty());
                AppHost.idle();
            }
            System.out.println("Screen: " + front.getClass().getSimpleName());
            printTexts(front.getWindow().getDecorView());
            // The file name follows the front screen, either home or the agreement.
            File png = new File("target", front instanceof HomeActivity ? "launch-app-home.png" : "launch-app-eula.png");
            screenshot(front, png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
            // Only the activity still alive is torn down; after an accepted agreement, agreement
            // is null and home is destroyed instead.
            if (agreement != null) {
                agreement.pause().stop().destroy();
            } else {
                home.pause().stop().destroy();
            }
            host.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; children are visited depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target when it is missing; an existing directory is left as it is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
