package org.calnolin.printplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.directoffice.service.IDirectOfficeService;
import com.directoffice.service.IRenderCallback;
import com.directoffice.service.RenderedFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import directoffice.IDirectOfficeCallback;

/** The rendering screens DocumentRenderingActivity and OfficeTiffRenderingActivity, from their intents. */
@RunWith(RobolectricTestRunner.class)
public class RenderingScreensTest {
    /**
     * Serves as both the installed package name and the prefix of the bound service component, so
     * the activity finds the package and the binding it then asks for.
     */
    private static final String RENDERER = "com.directoffice.service";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private final AppHost host = new AppHost();
    /**
     * Stays null when a test fails before building an activity, which is why tearDown checks it.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        // The job list is static, so jobs from an earlier test would otherwise satisfy awaitJob.
        ShadowPrintManager.jobs.clear();
        host.acceptEula();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        host.stop();
    }

    /**
     * The separately installed DirectOffice renderer app: it renders with the app's own engine
     * (DirectOfficeService), returns where the output is and reports the end afterwards.
     */
    private static final class RendererApp extends Binder implements IDirectOfficeService {
        /**
         * Every call goes through an AIDL proxy over the binder that the real service returned
         * from onBind, so requests are marshalled as they would be across processes.
         */
        private final directoffice.IDirectOfficeService engine;

        RendererApp(IBinder engineBinder) {
            // Registers this object under the interface descriptor, so the activity's asInterface
            // gets this object back instead of wrapping it in a proxy.
            attachInterface(this, IDirectOfficeService.Stub.DESCRIPTOR);
            engine = new directoffice.IDirectOfficeService.Stub.Proxy(engineBinder);
        }

        @Override
        public RenderedFile render(String uri, IRenderCallback callback) throws RemoteException {
            // One-element arrays because the anonymous callback can only write to effectively
            // final captures. render returns null unless onFinished has run before engine.render
            // returns.
            RenderedFile[] output = new RenderedFile[1];
            int[] code = new int[1];
            engine.render(Uri.parse(uri).getPath(), new IDirectOfficeCallback.Stub() {
                @Override
                public void onFinished(String outputPath, String format, int result, String errorMsg) {
                    // Turns the engine's plain output path into a file URI string for the caller.
                    output[0] = new RenderedFile(Uri.fromFile(new File(outputPath)).toString(), format);
                    code[0] = result;
                }
            });
            // The completion is posted to the main looper, so the caller only hears it after
            // render has returned its RenderedFile.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    callback.onRenderComplete(code[0]);
                } catch (RemoteException e) {
                    // Runnable cannot throw checked exceptions, so the RemoteException is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            });
            return output[0];
        }

        @Override
        public void release() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    @Test
    public void documentRenderingPrintsASharedPdf() throws Exception {
        // The activity reads the shared document, so the permission is granted before it starts.
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Three A4 pages, which is the page count the job's layout must report.
        byte[] document = ShareToPrintTest.pdf(null, PDRectangle.A4, PDRectangle.A4, PDRectangle.A4);
        controller = Robolectric.buildActivity(DocumentRenderingActivity.class,
                ShareToPrintTest.send("application/pdf", host.offerDocument("memo.pdf", document))).setup();

        ShadowPrintManager.Job job = ShareToPrintTest.awaitJob(1);
        assertEquals("memo.pdf", job.name);
        assertEquals(3, job.layout(ShareToPrintTest.A4).getPageCount());
        File out = temp.newFile("spooled.pdf");
        job.write(out);
        // The spooled bytes must equal the shared file byte for byte, so the PDF passes through
        // unchanged.
        assertArrayEquals(document, Files.readAllBytes(out.toPath()));
        job.finish();
        // Finishing the print job is what ends the activity.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void documentRenderingPrintsSharedText() throws Exception {
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(DocumentRenderingActivity.class,
                ShareToPrintTest.sendText("Dear printer,\n<b>bold</b> & more")).setup();
        // Text is printed through the activity's webView, so the view is loaded before the test
        // waits for a job.
        ShareToPrintTest.loaded(((DocumentRenderingActivity) controller.get()).webView);

        ShadowPrintManager.Job job = ShareToPrintTest.awaitJob(1);
        assertEquals(host.application.getString(R.string.calnolin_text_document), job.name);
        // The tags and ampersand come back as literal text, so shared text is not treated as
        // markup.
        assertEquals("Dear printer,\n<b>bold</b> & more", ShareToPrintTest.spooledText(job, temp.newFile()));
        job.finish();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void officeTiffRenderingReturnsTheRenderersOutput() throws Exception {
        PackageInfo renderer = new PackageInfo();
        renderer.packageName = RENDERER;
        renderer.applicationInfo = new ApplicationInfo();
        renderer.applicationInfo.packageName = RENDERER;
        // Without this package the activity would take the missing-renderer path that the last
        // test covers.
        shadowOf(host.application.getPackageManager()).installPackage(renderer);
        // Binding requests for this component are answered with RendererApp, which wraps the real
        // service's binder.
        host.serveBinding(new ComponentName(RENDERER, RENDERER + ".DirectOfficeService"),
                new RendererApp(Robolectric.setupService(DirectOfficeService.class).onBind(new Intent())));
        File tiff = new File(new File(host.application.getFilesDir(), "tmp"), "scan.tif");
        tiff.getParentFile().mkdirs();
        // A blank 60 by 40 RGB TIFF; the returned PNG must keep exactly these dimensions.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "tiff", tiff);

        controller = Robolectric.buildActivity(OfficeTiffRenderingActivity.class,
                new Intent().setData(Uri.fromFile(tiff))).setup();
        Activity activity = controller.get();
        // Rendering runs asynchronously, so the test polls for up to 20000 until the activity
        // finishes.
        AppHost.await("rendered", 20000, activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("image/png", result.getType());
        BufferedImage png = ImageIO.read(new File(result.getData().getPath()));
        assertEquals(60, png.getWidth());
        assertEquals(40, png.getHeight());
    }

    @Test
    public void officeTiffRenderingOffersTheRendererWhenMissing() throws Exception {
        // No renderer package is installed here, so the activity shows the install dialog instead
        // of binding.
        controller = Robolectric.buildActivity(OfficeTiffRenderingActivity.class,
                new Intent().setData(Uri.parse("content://org.example.documents/shared/letter.docx"))).setup();
        Activity activity = controller.get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .endsWith("\nThe Office renderer is provided by Qualcomm for the Calnolin Alliance."));
        assertEquals("Install from Google Play", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining the install runs through the main looper, and idle drains it so the activity
        // can finish.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();

        assertTrue(activity.isFinishing());
        // Declining gives RESULT_CANCELED, so the caller receives no output.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
