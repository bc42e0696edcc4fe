/*
 * Starts a print job on a network printer and returns an intent telling the caller whether it
 * started. doInBackground refreshes the printer's capabilities up to three times and gathers the
 * document type and file paths from the request. For non-photo documents it renders the first page
 * to decide whether the job may print at scale. It then lets the native layer finalise the job
 * parameters, picks the plain or secure port, starts the native job and registers a started job
 * with the service's job handler.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.calnolin.common.PrintJob;
import org.calnolin.common.PrintServiceUtil;
import org.calnolin.common.PrinterInfo;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.PdfRender;
import org.calnolin.jni.SizeD;
import org.calnolin.jni.WprintJni;
import org.calnolin.jni.WprintJobParams;
import org.calnolin.jni.WprintMappings;
import org.calnolin.jni.WprintPrinterCapabilities;
import org.calnolin.jni.WprintStartJobResult;
import org.calnolin.printservice.WprintService;

import timber.log.Timber;

public class StartJobTask extends AbstractPrinterInfoTask {
    public StartJobTask(ServiceMessage m, WprintService service, WprintJni jni) {
        super(m, service, jni);
    }

    @Override
    public Intent doInBackground(Void... voids) {
        Timber.d("StartJobTask doInBackground");

        // Without a job handler no job could be tracked, so the task fails before contacting the
        // printer.
        WprintService.JobHandler jobHandler = getJobHandler();
        if (jobHandler == null) {
            return createErrorReturnIntent("failed-communication-error");
        }

        String printJobHandle = findJobUuid();

        // The extras hold the address and every job option; without them the task returns null
        // rather than an error intent.
        if (extras == null) {
            Timber.e("Print address not present in bundle, can't start print job!");
            return null;
        }

        String printerAddress = extras.getString("printer-address");
        String authenticationToken = extras.getString("authentication-token", null);

        // Looked up under the explicit cache key, or under the address when none is given, and
        // used only to detect an SSL downgrade below.
        PrinterInfo cachePrinterInfo = getCachedPrinterInfo(extras.getString("capabilities-cache-key", printerAddress));

        // These flags travel into getPrinterInfo with the other extras and remain in the extras
        // echoed back on a started job.
        extras.putBoolean("refresh-capabilities", true);
        extras.putBoolean("include-media-col-database", true);

        PrinterInfo printerInfo = null;
        Timber.d("calling getPrinterInfo() from StartJobTask");
        long startTime = new Date().getTime();
        // Up to three attempts, and the first result without an error ends the loop. If the cached
        // capabilities reported SSL but the fresh ones do not, the job is refused as a
        // non-encrypted printer.
        for (int retryCount = 1; retryCount <= 3; retryCount++) {
            printerInfo = getPrinterInfo(printerAddress, extras);
            if (printerInfo != null && printerInfo.getErrorResult() == null) {
                if (cachePrinterInfo.getPrinterCaps().getPrinterCapabilities().getBoolean("ssl") && !printerInfo.getPrinterCaps().getPrinterCapabilities().getBoolean("ssl")) {
                    return createErrorReturnIntent("printer-non-encrypted-error");
                }
                break;

            }
            Timber.d("getPrinterInfo() returned null, retry count %d %s", retryCount, retryCount < 3 ? "retry one more time" : "return");
        }
        // Only the capability loop is timed; the difference is returned as caps-elapsed-time.
        long endTime = new Date().getTime();

        // Placeholder handle of 0 when capabilities were fetched and -1 otherwise; it is replaced
        // only when the native start runs, so a failed fetch always ends in the error branch.
        WprintStartJobResult jobResult = null;
        if (printerInfo != null && printerInfo.getErrorResult() == null) {
            jobResult = new WprintStartJobResult(0, null, null);
        } else {
            jobResult = new WprintStartJobResult(-1, null, null);
        }

        String mimeType = "image/hpimage";

        if (intent != null) {
            String tempMimeType = intent.getType();

            if (!TextUtils.isEmpty(tempMimeType)) {
                if (!tempMimeType.equals("image/*")) {
                    mimeType = tempMimeType;
                }
            }
        }

        // A file URI supplies a single path; an explicit file-list extra replaces it.
        String[] files = null;
        if (intent != null) {
            Uri documentUri = intent.getData();

            if (documentUri != null) {
                String documentUriScheme = documentUri.getScheme();
                String documentUriPath = documentUri.getPath();

                if (TextUtils.equals(documentUriScheme, "file") && !TextUtils.isEmpty(documentUriPath)) {
                    files = new String[]{
                            documentUriPath
                    };
                }
            }
        }

        if (extras.containsKey("file-list")) {
            files = extras.getStringArray("file-list");
        }

        String print_at_scale = "print_at_scale";

        if (!TextUtils.isEmpty(printJobHandle)) {
            extras.putString("print-job-handle", printJobHandle);
        }

        // The job is attempted only with at least one file and capabilities free of error.
        if (files != null && files.length != 0 && printerInfo != null && printerInfo.getErrorResult() == null) {
            WprintJobParams jobParams = new WprintJobParams(printerInfo.getJobParams());

            String documentCategory = extras.getString("print-document-category");
            boolean isPhoto;
            // Only documents marked Photo skip the margin check, so print_at_scale stays unset for
            // them.
            if (documentCategory != null && documentCategory.equals("Photo")) {
                isPhoto = true;
            } else {
                isPhoto = false;
            }

            if (!isPhoto) {
                String filePath = files[0];

                boolean isPrintAtScale = false;

                // Margins are checked against the first file only.
                BaseBundle printerCaps = printerInfo.getPrinterCaps().getPrinterCapabilities();

                // Margins are converted to points, and any non-zero margin triggers the page
                // check.
                int paperTopMargin = toPoints(printerCaps.getInt("printer-top-margin"));
                int paperBottomMargin = toPoints(printerCaps.getInt("printer-bottom-margin"));
                int paperLeftMargin = toPoints(printerCaps.getInt("printer-left-margin"));
                int paperRightMargin = toPoints(printerCaps.getInt("printer-right-margin"));
                if (paperTopMargin != 0 || paperBottomMargin != 0 ||
                        paperLeftMargin != 0 || paperRightMargin != 0) {
                    PdfRender mupdfRender = getPdfRender();
                    if (mupdfRender != null) {
                        int result = mupdfRender.openDocument(filePath);
                        // The page check runs only if the document opens (result 1) and the source
                        // size matches the media within 0.04 on both sides. For example, a media
                        // width of 8500 gives 8.5, and a source width of 8.52 passes. Every other
                        // path closes the document and leaves print_at_scale false.
                        if (result == 1) {
                            float mediaWidth = extras.getInt("media-size-width") / 1000.0f;
                            float mediaHeight = extras.getInt("media-size-height") / 1000.0f;
                            float sourceWidth = extras.getFloat("source-width");
                            float sourceHeight = extras.getFloat("source-height");
                            Timber.d("isDocSizeEqualsPaperSize: sourceWidth=%f, sourceHeight=%f, paperWidth=%f, paperHeight=%f", sourceWidth, sourceHeight, mediaWidth, mediaHeight);
                            if ((Math.abs(sourceWidth - mediaWidth)) < 0.04f &&
                                    (Math.abs(sourceHeight - mediaHeight)) < 0.04f) {
                                SizeD docSize = mupdfRender.getPageSize(1);
                                if (docSize == null) {
                                    mupdfRender.closeDocument();
                                } else {
                                    final double PRESCAN_RESOLUTION = 1.0;
                                    // PRESCAN_RESOLUTION 1.0 renders one pixel per page-size unit,
                                    // and the margin values are then used directly as pixel
                                    // offsets.
                                    int pixelWidth = (int) Math.round(docSize.getWidth() * PRESCAN_RESOLUTION);
                                    int pixelHeight = (int) Math.round(docSize.getHeight() * PRESCAN_RESOLUTION);
                                    Bitmap bitmap = mupdfRender.renderPage(1, pixelWidth, pixelHeight);

                                    if (bitmap != null) {
                                        // Copies the render into a new bitmap of the same size and
                                        // config so that it can be drawn on and cleared.
                                        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                                        Canvas tempCanvas = new Canvas(mutableBitmap);
                                        tempCanvas.drawBitmap(bitmap, new Matrix(), null);

                                        int width = bitmap.getWidth();
                                        int height = bitmap.getHeight();
                                        int totalWidth = width - (paperRightMargin + paperLeftMargin);
                                        int totalHeight = height - (paperBottomMargin + paperTopMargin);

                                        // Clear the printable area so only content inside the margins remains
                                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                                        Path path = new Path();
                                        // The rectangle spans from the left and top margins to
                                        // width minus right and height minus bottom; for example,
                                        // 612 wide with 18 on each side gives 18 to 594. After it
                                        // is cleared, only the margin strips keep pixels.
                                        path.addRect(paperLeftMargin, paperTopMargin, paperLeftMargin + totalWidth, paperTopMargin + totalHeight, Path.Direction.CW);
                                        tempCanvas.drawPath(path, paint);
                                        bitmap.recycle();
                                        // The rendered original is recycled once copied, and the
                                        // cleared copy's pixels go into a buffer that is read four
                                        // bytes at a time.
                                        ByteBuffer buffer = ByteBuffer.allocate(mutableBitmap.getByteCount());
                                        mutableBitmap.copyPixelsToBuffer(buffer);

                                        // Any pixel that is neither cleared (0) nor white (-1)
                                        // counts as content in the margin strips.
                                        for (int i = 0; i < buffer.capacity(); i += 4) {
                                            int pixel = buffer.getInt(i);
                                            if (pixel != 0 && pixel != -1) {
                                                isPrintAtScale = true;
                                                break;
                                            }
                                        }
                                        mutableBitmap.recycle();
                                    } else {
                                        // No rendered page: do not print at scale
                                        isPrintAtScale = true;
                                    }
                                    mupdfRender.closeDocument();
                                    // Inverted at the end: content found in a margin, or no
                                    // rendered page, gives false, and blank margins give true. So
                                    // print_at_scale is true only when the page has nothing in its
                                    // margins.
                                    isPrintAtScale = !isPrintAtScale;
                                }
                            } else {
                                mupdfRender.closeDocument();
                            }
                        } else {
                            mupdfRender.closeDocument();
                        }
                    }
                }
                extras.putBoolean(print_at_scale, isPrintAtScale);
            }

            // Document options, including print_at_scale, are merged into the job parameters
            // before the native layer finalises them against the capabilities.
            jobParams.updateJobParams(extras);

            WprintPrinterCapabilities printerCapabilities = (WprintPrinterCapabilities) printerInfo.getPrinterCaps();

            getJni().callNativeGetFinalJobParameters(printerAddress, printerInfo.getPortNum(), jobParams, printerCapabilities);

            // Rebuilds files as a new array holding the same paths in the same order.
            ArrayList<String> tempList = new ArrayList<>(files.length);
            Collections.addAll(tempList, files);
            files = new String[tempList.size()];
            files = tempList.toArray(files);

            String cachedSsl = WprintMappings.USE_SSL_MAP.get(jobParams.getUseSsl());
            boolean sslSupported = printerInfo.getPrinterCaps().getPrinterCapabilities().getBoolean("ssl");
            // The secure port is used only when the printer reports SSL and the job's SSL setting
            // maps to always or when-available.
            boolean shouldUseSecurePort = (sslSupported && ("always".equals(cachedSsl) || "when-available".equals(cachedSsl)));
            int printPort;
            if (!shouldUseSecurePort) {
                printPort = printerInfo.getPortNum();
            } else {
                Uri securePrinterUri = printerInfo.getPrinterCaps().getSecurePrinterUri();
                String authority;
                // Takes the port from the secure URI's authority; when there is no authority or it
                // yields -1, the standard IPP port 631 is used.
                if (securePrinterUri != null && (authority = securePrinterUri.getAuthority()) != null) {
                    printPort = PrintServiceUtil.getPort(authority);
                } else {
                    printPort = -1;
                }
                if (printPort == -1) {
                    printPort = 631;
                }
            }

            int pages = extras.getInt("page-count", 0);
            int format = extras.getInt("print-format", 0);
            // A negative handle means the native start failed; -2 and -4 are mapped to specific
            // errors below.
            jobResult = getJni().callNativeStartJob(printerAddress, printPort,
                    mimeType, authenticationToken, jobParams, printerCapabilities, files, null, pages, format);

        }

        Intent returnIntent;
        // Any handle of 0 or more counts as started: the job is added to the handler's list, and
        // the request extras are echoed back.
        if (jobResult.getJobHandle() >= 0) {
            returnIntent = new Intent().setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_STARTED");

            jobHandler.addJobToList(new PrintJob(jobResult.getJobHandle(), extras, getJni()));
            returnIntent.putExtras(extras);
        } else {
            // Errors are chosen in this order: no capabilities, a capabilities error, no files,
            // then the native handle codes, with any other failure reported as a communication
            // error.
            if (printerInfo == null) {
                returnIntent = createErrorReturnIntent("failed-connection-error");
            } else if (printerInfo.getErrorResult() != null) {
                returnIntent = createErrorReturnIntent(printerInfo.getErrorResult());
            } else if (files == null || files.length == 0) {
                returnIntent = createErrorReturnIntent("missing-file-error");
            } else if (jobResult.getJobHandle() == -2) {
                returnIntent = createErrorReturnIntent("failed-pdf-size-limitation");
            } else if (jobResult.getJobHandle() == -4) {
                returnIntent = createErrorReturnIntent("failed-pdl-unsupported-error");
            } else {
                returnIntent = createErrorReturnIntent("failed-communication-error");
            }
        }

        // Added on success and failure alike, taken from whichever job result is current.
        returnIntent.putExtra("print-format", jobResult.getPrintFormat());
        returnIntent.putExtra("uri-scheme", jobResult.getUriScheme());

        if (!TextUtils.isEmpty(printerAddress)) {
            returnIntent.putExtra("printer-address", printerAddress);
        }
        if (!TextUtils.isEmpty(printJobHandle)) {
            returnIntent.putExtra("print-job-handle", printJobHandle);
        }
        long result = endTime - startTime;
        returnIntent.putExtra("caps-elapsed-time", result);
        Timber.e("CAPABILITY_END_TIME %d", result);
        return returnIntent;
    }

    /**
     * Converts a margin in hundredths of a millimetre to points.
     */
    public static int toPoints(int mdaMargins) {
        // Hundredths of a millimetre become points at 2540 per inch and 72 points per inch,
        // rounded; for example, 635 gives 635 / 2540 * 72 = 18.
        return Math.round(mdaMargins / 2540.0f * 72.0f);
    }
}
