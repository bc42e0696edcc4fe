/*
 * Runs one print job from the Android print service through to submission. Once the capabilities
 * listener has stored capabilities and job options, startFileRetrieval binds a PDF renderer and
 * GetFileTask copies the document into the app's files directory and counts its pages. queue2 then
 * reports the job as queued, and the cached-credentials listener calls validateAndSubmit.
 * validateAndSubmit checks duplex, PIN, Wi-Fi Direct, finishing orientation, accounting and
 * authentication, prompting through statusListener and re-running itself after each answer; when
 * nothing is wrong it starts JobSubmitTask, which turns the options into an Intent sent through
 * core.wprint. The integer state field is shared by the job, its inner tasks and the listener
 * classes, and isFinished guards most transitions. Success, failure and cancellation all end in
 * finish, which marks the job DONE, deletes the copied file, drops the job from core.printJobs and
 * releases the P2P connection and the wake lock if held.
 */
package org.calnolin.printlibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnolin.common.AbstractAsyncTask;
import org.calnolin.common.CoroutinesAsyncTask;
import org.calnolin.common.PrintServiceUtil;
import org.calnolin.jni.PdfRender;
import org.calnolin.printservice.Wprint;

import timber.log.Timber;

/**
 * Most of the job's data sits in public fields, because the listener classes in this package write
 * them directly; for example, the capabilities listener sets capabilities, jobOptions and state,
 * and the credentials listener sets authenticationUserPass.
 */
@SuppressLint("StaticFieldLeak")
public class CalnolinPrintJob extends AbstractCalnolinJob
{
    /**
     * A mapping from PrintAttributes.DUPLEX_MODE_ to PDL attribute values
     */
    public final static SparseArray<String> DUPLEX_MODES = new SparseArray<String>()
    {{
        // Only the long-edge and short-edge modes are mapped, so DUPLEX_MODE_NONE and any other
        // mode fall to the "one-sided" default that JobSubmitTask passes at lookup.
        put(PrintAttributes.DUPLEX_MODE_LONG_EDGE, "two-sided-long-edge");
        put(PrintAttributes.DUPLEX_MODE_SHORT_EDGE, "two-sided-short-edge");
    }};

    /**
     * A mapping from print quality values to PDL attribute values
     */
    public final static SparseArray<String> PRINT_QUALITIES = new SparseArray<String>()
    {{
        // JobSubmitTask passes "print-quality-default" as the lookup default, so any selection
        // outside 3 to 5 is sent as that string.
        put(3, "draft");
        put(4, "normal");
        put(5, "high");
    }};

    /**
     * A mapping from media type ids to PDL attribute values
     */
    public final static SparseArray<String> MEDIA_TYPES = new SparseArray<String>()
    {{
        // Ids 5 to 10 also make JobSubmitTask send the job one-sided. An id missing from this
        // table gives null for the "media-type" extra.
        put(11, "auto");
        put(0, "plain");
        put(4, "plain-color");
        put(1, "plain-heavyweight");
        put(3, "plain-letterhead");
        put(2, "plain-lightweight");
        put(5, "photographic");
        put(6, "photographic-glossy");
        put(8, "photographic-high-glossy");
        put(7, "photographic-semi-glossy");
        put(9, "labels");
        put(10, "transparency");
    }};

    /**
     * Maps a finishing value to the value it takes when the media orientation
     * is swapped. No finishing (3) maps to itself.
     */
    @SuppressLint("UseSparseArrays")
    public final static Map<Integer, Integer> ORIENTATION_SWAP_MAP = new HashMap<Integer, Integer>()
    {{
        // Every value appears only once, so findOrientationSwapKey can reverse any lookup without
        // ambiguity. Apart from 3, the entries form cycles of four; for example 20→21→23→22→20. A
        // forward lookup followed by a reverse lookup therefore returns the starting value.
        put(3, 3);
        put(20, 21);
        put(21, 23);
        put(22, 20);
        put(23, 22);
        put(28, 31);
        put(29, 28);
        put(30, 29);
        put(31, 30);
        put(74, 77);
        put(75, 74);
        put(76, 75);
        put(77, 76);
        put(78, 81);
        put(79, 78);
        put(80, 79);
        put(81, 80);
        put(82, 85);
        put(83, 82);
        put(84, 83);
        put(85, 84);
        put(86, 89);
        put(87, 86);
        put(88, 87);
        put(89, 88);
    }};

    // Job states
    static final int STATE_CREATED = 1;
    static final int STATE_QUEUED = 2;
    static final int STATE_SUBMITTING = 3;
    static final int STATE_SUBMITTED = 4;
    static final int STATE_STARTED = 5;
    static final int STATE_BLOCKED = 6;
    static final int STATE_DONE = 7;
    /**
     * isFinished treats CANCELLING the same as DONE, so most handlers stop as soon as either state
     * is set.
     */
    static final int STATE_CANCELLING = 8;
    /**
     * BAD_CERT is entered on a certificate change, or when a stored certificate meets a connection
     * without SSL. submitFiles leaves this state in place rather than switching to BLOCKED, and
     * restart only acts from it.
     */
    static final int STATE_BAD_CERT = 9;

    public final PrintJob printJob;
    /**
     * Rebuilt in the constructor, so the address and port come from core's cache rather than from
     * the caller.
     */
    public final PrinterConnectionInfo connectionInfo;

    /**
     * Holds the extras of the capabilities response. GetFileTask reads "mime-types" from it, and
     * validateAndSubmit reads the duplex, authentication and "ssl" keys, so it must be set before
     * validation runs.
     */
    public Bundle capabilities;
    /**
     * Built together with capabilities. getFinishingList returns null while this is still null.
     */
    public CalnolinJobOptions jobOptions;
    /**
     * Set by queue2. It is sent as "page-count" and decides whether the duplex size check runs.
     */
    public int pageCount;
    /**
     * Kept so that submitFiles can skip an identical block while the job is already blocked.
     */
    public String[] lastBlockReasons;
    /**
     * The copy of the document in the service files directory, named after the job id with ".pdf"
     * or the pass-through extension. finish deletes it.
     */
    public File jobFile;
    /**
     * Size of the copied PDF in KiB. It stays 0 when the file is passed through.
     */
    public double fileSize;
    public PdfRender pdfRender;
    public long validateJobElapsedTime;
    public long pdfRenderedElapsedTime;
    public long dataDeliveryElapsedTime;
    /**
     * Filled from the cached credentials response and sent as "authentication-userpass". If it is
     * empty and the printer demands URI authentication, validateAndSubmit asks for credentials.
     */
    public String authenticationUserPass;
    /**
     * printFormat, uriScheme and capsElapsedTime are copied from print request responses and
     * attached to the results reported by handleStatus, handleError and handleResult.
     */
    public String printFormat;
    public String uriScheme;
    public long capsElapsedTime;
    public String fileExtension;
    /**
     * The confirmation flags are set once the user or listener has answered, so that the re-run of
     * validateAndSubmit passes the matching check instead of prompting again.
     */
    public boolean duplexConfirmed = false;
    public boolean authenticationConfirmed = false;
    public String mimeType;
    /**
     * True only after a pass-through copy succeeded. In that case the job keeps its own MIME type
     * and page range, and its page count comes from the document info.
     */
    public Boolean filePassThrough = false;
    /**
     * Cleared by validateAndSubmit when the media size can't be printed two-sided. Nothing shown
     * sets it back, and JobSubmitTask then sends the job one-sided.
     */
    public boolean duplexSupported = true;
    public boolean accountingConfirmed = false;
    public boolean pinConfirmed = false;
    /**
     * Holds one of the STATE_ constants and is shared with the inner tasks and the listener
     * classes.
     */
    public int state;

    /**
     * Copies the document into the app's files directory and counts its pages. The result is the
     * page count, or -2 when the document couldn't be copied.
     */
    public class GetFileTask extends CoroutinesAsyncTask<Object, Void, Integer>
    {
        /**
         * The descriptor and document info are taken when the task is built, on the thread that
         * calls startFileRetrieval, not in the background.
         */
        public final ParcelFileDescriptor pfd;
        public final PrintDocumentInfo documentInfo;

        public GetFileTask()
        {
            final PrintDocument printDocument = printJob.getDocument();
            pfd = printDocument.getData();
            documentInfo = printDocument.getInfo();
        }

        /**
         * Copies the pfd content to a temporary file so the renderer is able to handle the file easier.
         *
         * @param objects not used.
         */
        @Override
        public Integer doInBackground(Object... objects)
        {
            File parentDir = core.printService.getFilesDir();

            // The MIME type is read for every job, but it only matters when pass-through applies.
            mimeType = FilePassThrough.getFileMimeType();

            // Get the content from payload.
            boolean hasGoodFile = false;
            // Pass-through applies only when FilePassThrough holds a file for this job id
            // (compared ignoring case) with access granted, and the printer's "mime-types" list
            // contains the file's type. In every other case the print document is copied as PDF
            // below.
            if (jobId.equalsIgnoreCase(FilePassThrough.getFileJobId()) && FilePassThrough.getFilePassThroughAccess())
            {
                ArrayList<String> printerFileFormats = capabilities.getStringArrayList("mime-types");

                if (printerFileFormats.contains(mimeType))
                {
                    Timber.d("The Pass-Through file format is %s", mimeType);
                    // The extension is taken from the file URI, so the copy is named jobId plus
                    // that extension.
                    fileExtension = MimeTypeMap.getFileExtensionFromUrl(FilePassThrough.getFileUri().toString());
                    jobFile = new File(parentDir, jobId + "." + fileExtension);

                    try (InputStream in = new BufferedInputStream(
                            new ParcelFileDescriptor.AutoCloseInputStream(FilePassThrough.getFilePfd()));
                         OutputStream out = new BufferedOutputStream(new FileOutputStream(jobFile)))
                    {
                        final byte[] buf = new byte[10 * 1024];

                        // Copies in 10 KB chunks and stops reading between chunks once the task is
                        // cancelled.
                        while (!isCancelled())
                        {
                            final int read = in.read(buf);
                            if (read < 0)
                            {
                                break;
                            }
                            out.write(buf, 0, read);
                        }
                        out.flush();
                        hasGoodFile = true;

                        Timber.d("File pass-through is enabled");
                        filePassThrough = true;
                    }
                    catch (IOException e)
                    {
                        // After a read error, filePassThrough stays false, so the print document
                        // is copied as PDF below instead.
                        Timber.w(e, "File pass-through reading error!");
                        filePassThrough = false;
                    }
                }
                // The pass-through descriptor is closed whether or not the printer accepted the
                // format.
                FilePassThrough.closeFilePfd();
            }
            if (!filePassThrough)
            {
                jobFile = new File(parentDir, jobId + ".pdf");
                try (InputStream in = new BufferedInputStream(
                        new ParcelFileDescriptor.AutoCloseInputStream(pfd));
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(jobFile)))
                {
                    final byte[] buf = new byte[10 * 1024];

                    while (!isCancelled())
                    {
                        final int read = in.read(buf);
                        if (read < 0)
                        {
                            break;
                        }
                        out.write(buf, 0, read);
                    }
                    out.flush();
                    hasGoodFile = true;

                    // Example: a 2,097,152-byte file gives 2048.0 KiB, which is logged as 2.0 MB.
                    fileSize = jobFile.length() / 1024.0;
                    Timber.d("PDF file size: %s MB", Double.toString(fileSize / 1024));
                }
                catch (IOException e)
                {
                    Timber.w(e, "PDF file reading error!");
                    // -2 marks a failed copy. onPostExecute rejects it whatever page count the
                    // document info reports.
                    return -2;
                }
            }
            else if (pfd != null)
            {
                try
                {
                    // After a successful pass-through the print document's own data goes unused,
                    // so its descriptor is closed here.
                    pfd.close();
                }
                catch (IOException e)
                {
                    Timber.w(e, "Failed to close the document descriptor");
                }
            }

            if (!hasGoodFile)
            {
                return -1;
            }
            else if (filePassThrough)
            {
                // Pass-through files are not rendered, so the app-supplied page count is used.
                // That count may be PAGE_COUNT_UNKNOWN, which onPostExecute then checks.
                return documentInfo.getPageCount();
            }

            // init and deinit bracket the single page-count call. The service binding itself is
            // released in onPostExecute.
            pdfRender.init();
            Integer pageCount = pdfRender.getPageCountFromFilename(jobFile.getAbsolutePath());
            Timber.d("pageCount := %d", pageCount);
            pdfRender.deinit();

            return pageCount;
        }

        @Override
        public void onPostExecute(Integer numPages)
        {
            // Unbinds even when the job has already finished, and clears pdfRender so that a later
            // restart builds a new renderer.
            pdfRender.unBindService();
            pdfRender = null;

            if (isFinished())
            {
                return;
            }

            final PrintDocumentInfo info = this.documentInfo;
            // PrintDocumentInfo reports PAGE_COUNT_UNKNOWN (-1) when the app gave no count. Both
            // counts must be unusable before the job is rejected, unless the copy failed.
            if (numPages < -1 || (numPages <= 0 && info.getPageCount() <= 0))
            {
                // Couldn't read the page count
                if (numPages == 0)
                {
                    // A result of 0 reaches this point only when the document info has no positive
                    // count either; for example, renderer 0 with info PAGE_COUNT_UNKNOWN.
                    handleError(new CalnolinJobResult.Builder("failed-invalid-pdf-file", jobId).build());
                }
                else if (numPages == -1)
                {
                    handleError(new CalnolinJobResult.Builder("failed-document-password-protected", jobId).build());
                }
                else
                {
                    handleError(new CalnolinJobResult.Builder("failed-document-reading-error", jobId).build());
                }
            }
            else
            {
                // Fall back to the document's page count when none was calculated.
                int pages = numPages > 0 ? numPages : info.getPageCount();
                // Example: renderer 0 with info 5 queues 5 pages. queue2 moves the job to QUEUED
                // before the credentials lookup, whose listener stores the user/pass and calls
                // validateAndSubmit.
                queue2(pages);
                core.wprint.getCachedAuthenticationCredentials(
                        connectionInfo.getAddress(), new CalnolinPrintJobCredentialsListener(CalnolinPrintJob.this));
            }
        }
    }


    public CalnolinPrintJob(CalnolinCore core, PrintJob printJob, final PrinterConnectionInfo connectionInfo,
                             PrintStatusListener statusListener)
    {
        //noinspection ConstantConditions
        super(core, printJob.getId().toString(), connectionInfo.getPrinterId(), statusListener);
        this.printJob = printJob;
        this.state = STATE_CREATED;

        // The printer address is re-read from core's cache by printer id, and the port is derived
        // from it. The access token and URIs come from the info the caller passed in.
        final String cachedPrinterIpAddress = core.getAddress(connectionInfo.getPrinterId());
        this.connectionInfo = new PrinterConnectionInfo(cachedPrinterIpAddress,
                PrintServiceUtil.getPort(cachedPrinterIpAddress), connectionInfo.getPrinterId(),
                connectionInfo.getAccessToken(), connectionInfo.getUris());
    }

    @Override
    public final void sendData(byte[] metadata)
    {
        Timber.d("certificateChange() state=%s", state);
        if (isFinished())
        {
            return;
        }

        // Setting BAD_CERT before the block makes submitFiles keep that state rather than BLOCKED.
        // The listener then receives the new certificate metadata, and restart can later resume
        // from this state.
        state = STATE_BAD_CERT;
        submitFiles(new String[]{"bad-certificate"});
        statusListener.onCertificateChange(metadata);
    }

    public final void cancel()
    {
        // Reported through handleResult, which calls onCancel unless the job is already DONE, then
        // finishes it.
        final CalnolinJobResult result = new CalnolinJobResult.Builder("job-cancelled", jobId).build();
        handleResult(result);
    }

    @Override
    public final void handleStatus(CalnolinJobResult result)
    {
        Timber.d("success() state=%s", state);
        // A blocked job is unblocked before success is reported. onSuccess is skipped for a job
        // already DONE, so success is reported at most once; finish runs either way.
        if (state == STATE_BLOCKED)
        {
            statusListener.onUnblock();
        }

        if (state != STATE_DONE)
        {
            result = result.withFormatUriAndCapsTime(printFormat, uriScheme, capsElapsedTime);
            statusListener.onSuccess(result);
        }

        finish();
    }

    public final void finish()
    {
        // DONE is set first, so any handler called later sees the job as finished.
        state = STATE_DONE;
        if (jobFile != null && jobFile.delete())
        {
            Timber.d("Job done, deleted %s", jobFile);
        }

        core.printJobs.remove(printJob.getId().toString());
        core.releaseP2pConnection(printJob);

        if (core.wakeLock.isHeld())
        {
            core.wakeLock.release();
        }
    }

    @Override
    public final void handleError(CalnolinJobResult result)
    {
        Timber.d("fail() state=%s", state);
        // On a finished job the failure is passed to handleResult, which reports a cancel only
        // when the state is CANCELLING.
        if (isFinished())
        {
            handleResult(result);
            return;
        }
        else if (state == STATE_CREATED)
        {
            // A job that fails while still CREATED is queued first, with the document's page
            // count, so the listener sees a queue event before the failure. If the document is
            // missing, the stored pageCount is used instead.
            final PrintDocument document = printJob.getDocument();
            queue2(document != null ? document.getInfo().getPageCount() : pageCount);
        }

        result = result.withFormatUriAndCapsTime(printFormat, uriScheme, capsElapsedTime);
        statusListener.onFail(result);
        finish();
    }

    @Override
    public final void handleResult(CalnolinJobResult result)
    {
        Timber.d("cancel() state=%s", state);
        if (state != STATE_DONE)
        {
            result = result.withFormatUriAndCapsTime(printFormat, uriScheme, capsElapsedTime);
            statusListener.onCancel(result);
        }

        finish();
    }

    public final void queue2(int pageCount)
    {
        Timber.d("queue() state=%s with page count %d", state, pageCount);
        this.pageCount = pageCount;

        // The finishing list is null when jobOptions is not set yet; for example, when an error
        // arrives before capabilities.
        final JobQueuedParams params = new JobQueuedParams(pageCount, fileExtension,
                getFinishingList());
        statusListener.onQueue(params);
        state = STATE_QUEUED;
    }

    @Override
    public final void cancel2()
    {
        Timber.d("start() state=%s", state);
        if (isFinished())
        {
            return;
        }

        // Only QUEUED, SUBMITTING, SUBMITTED and BLOCKED move to STARTED with onStart. CREATED,
        // STARTED and BAD_CERT are left unchanged.
        switch (state)
        {
            case STATE_QUEUED:
            case STATE_SUBMITTING:
            case STATE_SUBMITTED:
            case STATE_BLOCKED:
                statusListener.onStart();
                state = STATE_STARTED;
                break;

            default:
                break;
        }
    }

    public final void sendCancelRequest(final boolean forward)
    {
        Timber.d("sendCancelIntent(%b)", forward);
        // With forward true, the local cancel result follows the printer's answer, whether that
        // answer succeeds or fails. With forward false, only the request is sent.
        final Wprint.OnResponseListener cancelResponseListener = new Wprint.OnResponseListener()
        {
            @Override
            public void onFailure(final Intent intent)
            {
                if (forward)
                {
                    cancel();
                }
            }

            @Override
            public boolean onResponse(final Intent intent)
            {
                if (forward)
                {
                    cancel();
                }
                return true;
            }
        };
        core.wprint.cancelPrintJobRequest(jobId, cancelResponseListener);
    }

    public final boolean isFinished()
    {
        return state == STATE_CANCELLING || state == STATE_DONE;
    }

    @Override
    public final void submitFiles(String[] reasons)
    {
        Timber.d("block() state=%s", state);
        if (isFinished())
        {
            return;
        }

        // Example: a job blocked with ["waiting-for-pin"] and called again with an array of the
        // same contents returns without notifying the listener.
        final boolean sameReasons = reasons != null && lastBlockReasons != null && state == STATE_BLOCKED &&
                Arrays.equals(reasons, lastBlockReasons);
        if (sameReasons)
        {
            return;
        }
        else if (state != STATE_STARTED)
        {
            // Any state other than STARTED gets onStart before the block is reported.
            statusListener.onStart();
        }

        statusListener.onBlock(reasons);
        lastBlockReasons = reasons;

        // CREATED, QUEUED and BAD_CERT keep their state. A prompt raised during validation
        // therefore leaves the job queued, and a certificate problem stays restartable.
        if (state != STATE_CREATED && state != STATE_QUEUED && state != STATE_BAD_CERT)
        {
            state = STATE_BLOCKED;
        }
    }

    public Bundle getCapabilities()
    {
        return this.capabilities;
    }

    public String getPrintFormat()
    {
        return printFormat;
    }

    public double getFileSize()
    {
        return fileSize;
    }

    public void restart()
    {
        Timber.d("restart() state=%s", state);
        // Only a live job in BAD_CERT resumes. The stored certificate for this printer is put into
        // capabilities under "printer-certificate", and retrieval, queueing and validation all run
        // again from CREATED.
        if (!isFinished() && state == STATE_BAD_CERT)
        {
            byte[] metadata = core.getCertificateStore().get(printJob.getInfo().getPrinterId().getLocalId());
            capabilities.putByteArray("printer-certificate", metadata);
            this.state = STATE_CREATED;
            startFileRetrieval();
        }
    }

    public final void validateAndSubmit()
    {
        // The checks run in a fixed order, and the first problem found sets reason. Reasons that
        // need an answer re-run this method afterwards, with a flag or option changed so the same
        // check passes the next time.
        final Bundle localCapabilities = this.capabilities;
        final CalnolinJobOptions localJobOptions = this.jobOptions;
        final int localPageCount = this.pageCount;
        final CalnolinCore localCore = this.core;
        final PrintJob localPrintJob = this.printJob;
        String reason = null;

        // The duplex size check runs only for documents of more than one page. For a two-sided
        // mode, the media size name is looked up in "unsupported-duplex-size-name".
        if (localPageCount > 1)
        {
            final PrintAttributes localPrintJobAttributes = localPrintJob.getInfo().getAttributes();

            final int sided = (localPrintJobAttributes != null)
                    ? localPrintJobAttributes.getDuplexMode()
                    : PrintAttributes.DUPLEX_MODE_NONE;

            boolean simplex = sided == PrintAttributes.DUPLEX_MODE_NONE;
            boolean docFormatUnsupported = false;

            final List<String> unsupportedSizeNames = this.capabilities
                    .getStringArrayList("unsupported-duplex-size-name");
            //Check the supported media sizes for duplex.
            if (!simplex && unsupportedSizeNames != null)
            {
                final MediaSizeMappings mediaSizeMappings =
                        MediaSizeMappings.getInstance(localCore.printService);
                final String mediaSizeName = mediaSizeMappings.getMediaSizeName(
                        localPrintJobAttributes.getMediaSize().getId());
                docFormatUnsupported = unsupportedSizeNames.contains(mediaSizeName);
            }
            if (docFormatUnsupported)
            {
                duplexSupported = false;
            }
        }

        // Once the user has confirmed, a job whose size can't be printed two-sided goes on
        // one-sided.
        if (!duplexSupported && !duplexConfirmed)
        {
            reason = "job-sides-unsupported";
        }
        else if ((boolean) localJobOptions.getPinPrinting().getValidSelection() &&
                !TextUtils.isEmpty(localJobOptions.getPin())
                && localJobOptions.getPinMaxLength() < localJobOptions.getPin().length())
        {
            // Example: PIN printing on, a maximum length of 4 and the PIN "12345" give this
            // reason. It ends in the default branch as a failure.
            reason = "failed-pin-length-incorrect";
        }
        else
        {
            // Wi-Fi Direct printers need a connected peer with an address before submission.
            if (PrinterIds.getType(printerId.getLocalId()) == PrinterIds.Type.WIFI_DIRECT)
            {
                final P2pManager.ConnectedDevice connectedDevice;

                connectedDevice = localCore.findConnectedDevice(printerId);
                if (connectedDevice == null || TextUtils.isEmpty(connectedDevice.address))
                {
                    reason = "failed-p2p-connection";
                }
            }

            if (reason == null)
            {
                // output is the staple selection and bind is the punch selection; 3 means none for
                // both.
                final int output = (int) localJobOptions.getStapleList().getValidSelection();
                final int bind = (int) localJobOptions.getPunchList().getValidSelection();
                //true = portrait, false = landscape
                final boolean measureOrientation =
                        localPrintJob.getInfo().getAttributes().getMediaSize().isPortrait();
                final boolean requestOrientation = localJobOptions.getMediaOrientation();

                // Finishing is remapped only when staple or punch is set and the requested
                // orientation differs from the page's. From a portrait page the value is found by
                // reverse lookup, from a landscape page by a forward lookup. For example, staple
                // 21 on a portrait page becomes 20, and 20 on a landscape page becomes 21.
                if ((output != 3 || bind != 3) && requestOrientation != measureOrientation)
                {
                    final int orientationFinishing = measureOrientation
                            ? findOrientationSwapKey(output) : ORIENTATION_SWAP_MAP.get(output);
                    final int orientationPunch = measureOrientation
                            ? findOrientationSwapKey(bind) : ORIENTATION_SWAP_MAP.get(bind);

                    // If the printer's available lists lack either remapped value, the user is
                    // asked to print without finishing. Otherwise the options are rewritten and
                    // the orientation follows the page.
                    if (!localJobOptions.getStapleList().getAvailable().contains(orientationFinishing)
                            || !localJobOptions.getPunchList().getAvailable().contains(orientationPunch))
                    {
                        reason = "needs-confirmation-without-finishing";
                    }
                    else
                    {
                        this.jobOptions.setStapleListValue(orientationFinishing);
                        this.jobOptions.setPunchListValue(orientationPunch);
                        this.jobOptions.setMediaOrientation(measureOrientation);
                    }
                }
            }

            if (reason == null)
            {
                final boolean isPrintWithPin = (boolean) localJobOptions.getPinPrinting().getValidSelection();
                final boolean isPinContain = !TextUtils.isEmpty(localJobOptions.getPin());
                // A required PIN prompts for input when PIN printing is off or the PIN is empty. A
                // required PIN that is present but not yet confirmed is reported to the listener
                // once.
                if (localJobOptions.isJobPasswordRequired() && (!isPrintWithPin || !isPinContain))
                {
                    reason = "failed-pin-missing";
                }
                else if (!pinConfirmed && localJobOptions.isJobPasswordRequired())
                {
                    reason = "pin-info-available";
                }
                else
                {
                    final boolean enabledAccounting = (boolean) this.jobOptions.getAccounting().getValidSelection();
                    final boolean accountIdExist = !TextUtils.isEmpty(this.jobOptions.getAccountingId());
                    final boolean accountUserExist = !TextUtils.isEmpty(this.jobOptions.getAccountingUser());
                    // hasValidIdEntry and hasValidUserEntry are true when that field is required
                    // but accounting is off or the field is empty; either one prompts for
                    // accounting data.
                    final boolean hasValidIdEntry = jobOptions.isAccountingIdRequired() &&
                            (!enabledAccounting || !accountIdExist);
                    final boolean hasValidUserEntry = jobOptions.isAccountingUserRequired() &&
                            (!enabledAccounting ||
                                    !accountUserExist);

                    if (hasValidIdEntry || hasValidUserEntry)
                    {
                        reason = "failed-accounting-missing";
                    }
                    else if (!accountingConfirmed && (jobOptions.isAccountingIdRequired()
                            || jobOptions.isAccountingUserRequired()))
                    {
                        reason = "accounting-info-available";
                    }
                    else
                    {
                        final List<String> uriAuthentications = localCapabilities.getStringArrayList("uri-authentication");
                        // "uri-authentication" capability contains no "none".
                        if (uriAuthentications != null && uriAuthentications.size() > 0
                                && !uriAuthentications.contains("none")
                                && TextUtils.isEmpty(authenticationUserPass) && !authenticationConfirmed)
                        {
                            reason = "canceled-authentication-rejected";
                        }
                        else
                        {
                            final String authType = localCapabilities.getString("auth-type");
                            // Bundle.getBoolean gives false for a missing "ssl" key, so basic
                            // authentication then fails the job as well.
                            if (authType != null && authType.equals("basic") && !localCapabilities.getBoolean(
                                    "ssl"))
                            {
                                reason = "needs-confirmation-auth-no-ssl";
                            }
                        }
                    }
                }
            }
        }

        // The builder keeps the reason, so the cancel results built by the listeners below carry
        // the original reason.
        final CalnolinJobResult.Builder builder = new CalnolinJobResult.Builder(reason, jobId);
        if (TextUtils.isEmpty(reason))
        {
            // An empty reason submits through JobSubmitTask unless the job has finished meanwhile.
            // Its callback reports only a cancellation or a non-empty reason.
            if (!isFinished())
            {
                new JobSubmitTask(localCore.printService).attach(new CalnolinPrintJobSubmitCallback(this)).execute();
            }
        }
        else
        {
            Timber.d("Job start error %s", reason);
            // Prompting cases block the job with a waiting reason and pass a listener. A yes or an
            // answer changes options and calls validateAndSubmit again; a no or cancel ends the
            // job through handleResult with this reason.
            switch (reason)
            {
                case "needs-confirmation-without-finishing":
                {
                    final ConfirmationListener withoutFinishingListener = new ConfirmationListener()
                    {
                        @Override
                        public void confirmNo()
                        {
                            final CalnolinJobResult result = builder.build();
                            handleResult(result);
                        }

                        @Override
                        public void confirmYes()
                        {
                            // Both finishings are set to 3 (none), so the re-run skips the
                            // orientation check.
                            jobOptions.setStapleListValue(3);
                            jobOptions.setPunchListValue(3);
                            validateAndSubmit();
                        }
                    };

                    submitFiles(new String[]{"waiting-for-finishings-confirmation"});
                    statusListener.confirmPrintWithoutFinishing(withoutFinishingListener);
                    break;
                }

                case "pin-info-available":
                {
                    statusListener.onPinInfoAvailable(this.jobOptions.getPin());
                    // The flag is set before the re-run, so this case is reached only once. The
                    // accounting case works the same way.
                    this.pinConfirmed = true;
                    validateAndSubmit();
                    break;
                }


                case "accounting-info-available":
                {
                    statusListener.onAccountingInfoAvailable(this.jobOptions.getAccountingId(),
                            this.jobOptions.getAccountingUser());
                    this.accountingConfirmed = true;
                    validateAndSubmit();
                    break;
                }

                case "needs-confirmation-auth-no-ssl":
                {
                    //The user-pass would not be encrypted.
                    handleError(builder.build());
                    break;
                }

                case "canceled-authentication-rejected":
                {
                    submitFiles(new String[]{"waiting-for-authentication-confirmation"});
                    // Without an authentication listener nobody can supply credentials, so the job
                    // is cancelled with this reason.
                    if (localCore.printerAuthenticationListener != null)
                    {
                        localCore.printerAuthenticationListener.onAuthenticationRequest(printerId,
                                "basic", Credentials.EMPTY);
                    }
                    else
                    {
                        handleResult(builder.build());
                    }
                    break;
                }

                case "failed-accounting-missing":
                {
                    submitFiles(new String[]{"waiting-for-accounting-confirmation"});
                    final PrinterAccountingListener accountingListener = new PrinterAccountingListener()
                    {
                        @Override
                        public void onAccountInfo(
                                final String accountingId,
                                final String accountingUser)
                        {
                            // An empty value keeps the stored id or user. Accounting is switched
                            // on, so the re-run checks the fields again and prompts again while a
                            // required one is still empty.
                            if (!TextUtils.isEmpty(accountingId))
                            {
                                jobOptions.setAccountingId(accountingId);
                            }
                            if (!TextUtils.isEmpty(accountingUser))
                            {
                                jobOptions.setAccountingUser(accountingUser);
                            }
                            jobOptions.getAccounting().setSelection(true);
                            validateAndSubmit();
                        }

                        @Override
                        public void onCancelled()
                        {
                            final CalnolinJobResult result = builder.build();
                            handleResult(result);
                        }
                    };

                    statusListener.onAccountingInfoMissing(jobOptions.isAccountingIdRequired(),
                            jobOptions.isAccountingUserRequired(), accountingListener);
                    break;
                }

                case "job-sides-unsupported":
                {
                    final ConfirmationListener withoutDuplexListener = new ConfirmationListener()
                    {
                        @Override
                        public void confirmNo()
                        {
                            final CalnolinJobResult result = builder.build();
                            handleResult(result);
                        }

                        @Override
                        public void confirmYes()
                        {
                            duplexConfirmed = true;
                            jobOptions.getDuplex().setSelection(1);
                            validateAndSubmit();
                        }
                    };

                    submitFiles(new String[]{"waiting-for-two-sided-confirmation"});
                    // Only this case records the elapsed times in the builder, so a "no" answer
                    // carries them.
                    builder.setValidateJobElapsedTime(validateJobElapsedTime);
                    builder.setPdfRenderedElapsedTime(pdfRenderedElapsedTime);
                    builder.setDataDeliveryElapsedTime(dataDeliveryElapsedTime);
                    statusListener.confirmPrintWithoutDuplex(withoutDuplexListener);
                    break;
                }

                case "failed-pin-missing":
                {
                    final PinPrintingListener pinPrintingListener = new PinPrintingListener()
                    {
                        @Override
                        public void onCancelled()
                        {
                            final CalnolinJobResult result = builder.build();
                            handleResult(result);
                        }

                        @Override
                        public void onPinInfo(final String pin)
                        {
                            // An empty PIN keeps the stored one. With PIN printing now selected,
                            // the re-run prompts again only if the PIN is still empty.
                            if (!TextUtils.isEmpty(pin))
                            {
                                jobOptions.setPin(pin);
                            }
                            jobOptions.getPinPrinting().setSelection(true);
                            validateAndSubmit();
                        }
                    };

                    submitFiles(new String[]{"waiting-for-pin"});
                    statusListener.onPinInfoMissing(jobOptions.isJobPasswordRequired(), pinPrintingListener);
                    break;
                }

                default:
                {
                    // The remaining reasons fail the job; for example, "failed-p2p-connection" and
                    // "failed-pin-length-incorrect".
                    handleError(builder.build());
                    break;
                }
            }
        }
    }

    public final ArrayList<Integer> getFinishingList()
    {
        final ArrayList<Integer> finishings = new ArrayList<>();

        //Return null when no options are set.
        if (jobOptions == null)
        {
            return null;
        }
        // Staple, punch and fold each contribute their list value when it is not 3. Otherwise they
        // contribute 4, 5 or 10 when their switch is on.
        if ((int) jobOptions.getStapleList().getValidSelection() != 3)
        {
            finishings.add((int) jobOptions.getStapleList().getValidSelection());
        }
        else if ((boolean) jobOptions.getStapleSwitch().getValidSelection())
        {
            finishings.add(4);
        }

        if ((int) jobOptions.getPunchList().getValidSelection() != 3)
        {
            finishings.add((int) jobOptions.getPunchList().getValidSelection());
        }
        else if ((boolean) jobOptions.getPunchSwitch().getValidSelection())
        {
            finishings.add(5);
        }

        if ((int) jobOptions.getFoldList().getValidSelection() != 3)
        {
            finishings.add((int) jobOptions.getFoldList().getValidSelection());
        }
        else if ((boolean) jobOptions.getFoldSwitch().getValidSelection())
        {
            finishings.add(10);
        }

        // Bind, saddle stitch and jog offset each add their fixed value (7, 8 or 14) when
        // selected.
        if ((boolean) jobOptions.getBind().getValidSelection())
        {
            finishings.add(7);
        }
        if ((boolean) jobOptions.getSaddleStitch().getValidSelection())
        {
            finishings.add(8);
        }
        if ((boolean) jobOptions.getJogOffset().getValidSelection())
        {
            finishings.add(14);
        }

        // No finishing selected
        if (finishings.isEmpty())
        {
            // Example: staple 3 with its switch on and nothing else selected gives [4]; nothing
            // selected at all gives [3].
            finishings.add(3);
        }

        return finishings;
    }

    public static int findOrientationSwapKey(final Integer value)
    {
        // Reverse lookup of ORIENTATION_SWAP_MAP. Because its values are unique, at most one key
        // matches: 21 gives 20, and a value not in the map, such as 100, gives 3.
        for (Map.Entry<Integer, Integer> integerIntegerEntry : ORIENTATION_SWAP_MAP.entrySet())
        {
            if (value.equals(integerIntegerEntry.getValue()))
            {
                return integerIntegerEntry.getKey();
            }
        }
        return 3;
    }

    public final void startFileRetrieval()
    {
        final PrintDocument printDocument = this.printJob.getDocument();
        if (printDocument == null)
        {
            // While the job is still CREATED, handleError queues it before reporting this failure.
            handleError(new CalnolinJobResult.Builder("failed-document-unavailable", jobId).build());
        }
        else
        {
            // A fresh renderer is made for each retrieval, because onPostExecute unbinds and
            // clears it.
            pdfRender = new PdfRender(core.printService);
            pdfRender.whenBound(new GetFileTask());
        }
    }

    public class JobSubmitTask extends AbstractAsyncTask<Void, Void, String>
    {
        /**
         * These fields are read from the print job when the task is built, on the caller's thread.
         * The address and port are resolved later, in doInBackground.
         */
        public final PrintJobInfo jobInfo;
        public final PrintAttributes attributes;
        public final boolean portrait;
        public final PrintDocumentInfo documentInfo;
        public final String printerLocalId;
        public final String requestingUser;
        public String printerAddress;
        public final PrinterIds.Type printerType;
        public int printerPort;

        public JobSubmitTask(final PrintService printService)
        {
            super(printService);
            final PrintJob localPrintJob = printJob;

            this.jobInfo = localPrintJob.getInfo();
            this.attributes = jobInfo.getAttributes();
            this.documentInfo = localPrintJob.getDocument().getInfo();
            this.printerLocalId = printerId.getLocalId();
            this.printerType = PrinterIds.getType(this.printerLocalId);
            this.requestingUser = jobOptions.getRequestingUser();
            // The orientation of the requested media size; it decides whether the source width and
            // height are swapped below.
            this.portrait = attributes.getMediaSize().isPortrait();
        }

        @Override
        public String doInBackground(Void... ignored)
        {
            Timber.v("Preparing job for submission");
            // Wi-Fi Direct jobs use the connected peer's address and port -1. A missing peer
            // cancels the task, and the submit callback reports that as a cancelled job.
            if (this.printerType == PrinterIds.Type.WIFI_DIRECT)
            {
                final P2pManager.ConnectedDevice connectedDevice = core.findConnectedDevice(printerId);
                this.printerAddress = connectedDevice != null ? connectedDevice.address : null;
                Timber.d("Printing with P2P address %s", printerAddress);
                if (this.printerAddress == null)
                {
                    cancel(true);
                }
                if (isCancelled())
                {
                    return null;
                }

                this.printerPort = -1;
            }
            else
            {
                this.printerAddress = core.getAddress(printerId);
                this.printerPort = PrintServiceUtil.getPort(this.printerAddress);
            }

            final Intent job = new Intent();
            job.putExtra("printer-local-id", this.printerLocalId);
            job.putExtra("capabilities-cache-key", printerLocalId);
            job.putExtra("authentication-token", connectionInfo.getAccessToken());
            job.putParcelableArrayListExtra("printer-uris", connectionInfo.getUris());

            // The data URI has the scheme "jobid" with the job id as its path.
            job.setData(new Uri.Builder()
                    .scheme("jobid")
                    .path(jobId)
                    .build());

            // Pass-through files keep their own MIME type
            if (filePassThrough)
            {
                job.setType(mimeType);
            }
            else
            {
                job.setType("application/pdf");
            }

            // An SSL requirement missing from sslRequiredValues falls back to "when-available".
            final String requiredSslValue = CalnolinCore.sslRequiredValues.get(
                    jobOptions.getSslRequired(), "when-available");
            job.putExtra("ssl", requiredSslValue);
            job.putExtra("print-job-handle", jobId);
            final PrintJobInfo jobInfo = this.jobInfo;
            job.putExtra("copies", jobInfo.getCopies());
            job.putExtra("client_job-id", jobId);
            job.putExtra("job-name", jobInfo.getLabel());
            job.putExtra("job-originating-user-name", requestingUser);
            job.putExtra("authentication-userpass", authenticationUserPass);

            // The PIN is sent only when PIN printing is selected.
            if ((boolean) jobOptions.getPinPrinting().getValidSelection())
            {
                job.putExtra("job-password", jobOptions.getPin());
            }
            if ((boolean) jobOptions.getAccounting().getValidSelection())
            {
                job.putExtra("job-accounting", "configured");
                job.putExtra("job-accounting-user-id", jobOptions.getAccountingUser());
                job.putExtra("job-accounting-id", jobOptions.getAccountingId());
            }
            else
            {
                job.putExtra("job-accounting", "not-configured");
            }

            if (filePassThrough)
            {
                // Pass-through jobs use the range stored with the file. A PDF copy sends the job's
                // selected page ranges, and an empty range string leaves "page-range" out.
                job.putExtra("page-range", FilePassThrough.getFilePageRange());
                job.putExtra("file-passthrough", filePassThrough);
            }
            else
            {
                final PageRange[] pages = jobInfo.getPages();
                final String pageRangeString = PageRangeUtil.pageRangesToString(pages);

                if (!TextUtils.isEmpty(pageRangeString))
                {
                    job.putExtra("page-range", pageRangeString);
                }
            }
            job.putExtra("pdf-render-resolution", "resolution-300-dpi");

            job.putExtra("printer-address", this.printerAddress);
            job.putExtra("printer-port-number", this.printerPort);

            final PrintAttributes attributes = this.attributes;

            // Any color mode other than monochrome is sent as color.
            final boolean monochrome = (attributes.getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME);
            job.putExtra("print-color-mode", monochrome ? "monochrome" : "color");
            job.putExtra("fill-page", false);
            job.putExtra("fit-to-page", false);

            job.putExtra("file-list", new String[]{jobFile.getAbsolutePath()});

            // Media dimensions in milli-inches
            final PrintAttributes.MediaSize mediaSize = jobInfo.getAttributes().getMediaSize();

            if (mediaSize != null)
            {
                job.putExtra("media-size-width", mediaSize.getWidthMils());
                job.putExtra("media-size-height", mediaSize.getHeightMils());
            }

            final MediaSizeMappings mediaSizeMappings =
                    MediaSizeMappings.getInstance(mContext);
            // Defaults to A4 when no media size name is known
            String mediaSizeName = mediaSizeMappings.getMediaSizeName(mediaSize == null ?
                    "" : mediaSize.getId());
            // mediaSizeName is used again below for the input tray check.
            if (TextUtils.isEmpty(mediaSizeName))
            {
                mediaSizeName = "iso_a4_210x297mm";
            }
            job.putExtra("media-size-name", mediaSizeName);
            job.putExtra("full-bleed", "off");

            job.putExtra("print-document-category", "Doc");
            final int contentType = documentInfo.getContentType();

            job.putExtra("page-count", pageCount);
            job.putExtra("full-bleed",
                    (boolean) jobOptions.getBorderless().getValidSelection() ? "on" : "off");

            final int printQuality = (int) jobOptions.getPrintQuality().getValidSelection();
            job.putExtra("print-quality", PRINT_QUALITIES.get(printQuality, "print-quality-default"));

            final int mediaTypeId = (int) jobOptions.getMediaType().getValidSelection();
            //Photographic, label and transparency media are printed one-sided.
            boolean duplex = duplexSupported && pageCount != 1 &&
                    mediaTypeId != 5 &&
                    mediaTypeId != 6 &&
                    mediaTypeId != 7 &&
                    mediaTypeId != 8 &&
                    mediaTypeId != 9 &&
                    mediaTypeId != 10;
            // Example: 3 pages on plain media (0) with long-edge duplex send
            // "two-sided-long-edge". The same job on glossy media (6), or a single page, sends
            // "one-sided".
            final int sides = duplex ? attributes.getDuplexMode() :
                    PrintAttributes.DUPLEX_MODE_NONE;

            job.putExtra("sides", DUPLEX_MODES.get(sides, "one-sided"));
            // An advanced media type replaces "media-type" and is sent only if it is listed in the
            // advanced map, with its "media-type." prefix removed. An unlisted advanced type sends
            // neither extra.
            if (jobOptions.getSelectedAdvancedMediaType() != null)
            {
                String advancedMediaType = jobOptions.getSelectedAdvancedMediaType();
                if (jobOptions.getAdvancedMediaTypeMap().containsKey(advancedMediaType))
                {
                    job.putExtra("advanced_media_type", advancedMediaType.replace("media-type.", ""));
                }
            }
            else
            {
                job.putExtra("media-type", MEDIA_TYPES.get(mediaTypeId));
            }
            // Non-photo content is fit to the page; photo content fills the page.
            if (contentType != PrintDocumentInfo.CONTENT_TYPE_PHOTO)
            {
                job.putExtra("print-document-category", "Doc");
                job.putExtra("fit-to-page", true);
            }
            else
            {
                job.putExtra("print-document-category", "Photo");
                job.putExtra("fill-page", true);
            }
            job.putExtra("prevent-print-scaling",
                    (Serializable) jobOptions.getPreventPrintScaling().getValidSelection());
            final ArrayList<Integer> finishingList = getFinishingList();
            // The boxed list is copied into an int array for the Intent extra. jobOptions is set
            // by this point, so the list is not null.
            int[] finishings = new int[finishingList.size()];
            int j = 0;
            for (Integer i : finishingList)
            {
                finishings[j++] = i;
            }
            job.putExtra("finishing", finishings);
            job.putExtra("orientation-requested",
                    ((attributes.getMediaSize() == null) || attributes.getMediaSize().isPortrait()) ?
                            "portrait" : "landscape");
            job.putExtra("alignment", 17);

            // Without number-up support, "number-up" is 0 and "print-order" is 8. With number-up
            // but no print-order support, "print-order" is 8.
            if (jobOptions.isNumberUpSupported())
            {
                job.putExtra("number-up", (Serializable) jobOptions.getNumberUp().getValidSelection());
                if (jobOptions.isPrintOrderSupported())
                {
                    job.putExtra("print-order", (Serializable) jobOptions.getPrintOrder().getValidSelection());
                }
                else
                {
                    job.putExtra("print-order", 8);
                }
            }
            else
            {
                job.putExtra("number-up", 0);
                job.putExtra("print-order", 8);
            }

            String traySelection = jobOptions.getSelectedInputTray();
            //Use the "auto" tray when the media size differs from the selected one.
            if (jobOptions.getSupportedInputTrays().size() > 1 &&
                    !mediaSizeName.equals(jobOptions.getMediaSize().getValidSelection()))
            {
                // With more than one input tray and a media size name that differs from the
                // selected media size option, the tray becomes "auto", in the job options as well
                // as in the Intent.
                traySelection = jobOptions.setInputTraySelection("auto").getSelectedInputTray();
            }
            job.putExtra("media-source", traySelection);

            final String selectedOutputTray = jobOptions.getSelectedOutputTray();

            job.putExtra("output-tray", selectedOutputTray);

            // face-up sends 0 and face-down sends 1. Other trays use their own status, defaulting
            // to 1.
            if (selectedOutputTray.equals("face-up"))
            {
                job.putExtra("face-up-down-status", 0);
            }
            else if (selectedOutputTray.equals("face-down"))
            {
                job.putExtra("face-up-down-status", 1);
            }
            else
            {
                if (jobOptions.getFaceUpDownStatus(selectedOutputTray) != null)
                {
                    job.putExtra("face-up-down-status", jobOptions.getFaceUpDownStatus(selectedOutputTray));
                }
                else
                {
                    job.putExtra("face-up-down-status", 1);
                }
            }

            job.putExtra("collate", (Serializable) jobOptions.getCollate().getValidSelection());

            // PDF file size in KB
            job.putExtra("pdf-file-size", fileSize);

            // The first page's size from PdfRenderer is in points and is divided by 72 to give
            // inches. A 612×792 page gives width 8.5 and height 11 in portrait; the two are
            // swapped for landscape. On failure only a warning is logged, and both extras are left
            // out.
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(jobFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(pfd))
            {
                try (PdfRenderer.Page page = renderer.openPage(0))
                {
                    // Source is pdf, get the original specs for width and height
                    if (this.portrait)
                    {
                        job.putExtra("source-height", page.getHeight() / 72.0f);
                        job.putExtra("source-width", page.getWidth() / 72.0f);
                    }
                    else
                    {
                        job.putExtra("source-width", page.getHeight() / 72.0f);
                        job.putExtra("source-height", page.getWidth() / 72.0f);
                    }
                }
            }
            catch (IOException e)
            {
                Timber.w("Error while getting source width, height: %s", e.toString());
            }

            job.putExtra("print-format", core.getSelectedPdl());

            // The response may arrive before the request call returns, so only a live job moves
            // to SUBMITTING before the request is sent.
            Timber.d("submit() state=%s", state);
            if (!isFinished())
            {
                state = STATE_SUBMITTING;
            }

            // Outcomes arrive through this listener, not through doInBackground's return value,
            // which is always null.
            core.wprint.sendPrintJobRequest(job, new Wprint.OnResponseListener()
            {

                @Override
                public void onFailure(final Intent intent)
                {
                    // A null intent is reported as "failed-jni-disconnected"; otherwise the
                    // response's "print-error" is used.
                    final String printError = (intent == null) ? "failed-jni-disconnected" : intent
                            .getStringExtra("print-error");

                    // Report a certificate change when the printer no longer uses encryption.
                    if (TextUtils.equals(printError, "printer-non-encrypted-error")
                            && !outerJob().isFinished() &&
                            core.getCertificateStore().get(printJob.getInfo().getPrinterId().getLocalId()) != null)
                    {
                        // Handled like a stored certificate meeting a printer without SSL in the
                        // capabilities listener: BAD_CERT, a "not-encrypted" block and a
                        // certificate change with no metadata, so restart can resume the job.
                        outerJob().state = STATE_BAD_CERT;
                        outerJob().submitFiles(new String[]{"not-encrypted"});
                        statusListener.onCertificateChange(null);
                    }
                    else
                    {
                        if (intent != null)
                        {
                            // Format, URI scheme and caps time are kept so that the failure result
                            // carries them.
                            printFormat = intent.getStringExtra("print-format");
                            uriScheme = intent.getStringExtra("uri-scheme");
                            capsElapsedTime = intent.getLongExtra("caps-elapsed-time", 0);
                        }
                        submitFail(printError);
                    }
                }

                @Override
                public boolean onResponse(final Intent intent)
                {
                    printFormat = intent.getStringExtra("print-format");
                    uriScheme = intent.getStringExtra("uri-scheme");
                    capsElapsedTime = intent.getLongExtra("caps-elapsed-time", 0);
                    submitSuccess();
                    return true;
                }

            });

            return null;
        }

        private void submitSuccess()
        {
            Timber.d("submitSuccess() state=%s", state);
            // A job cancelled while submitting gets a forwarded cancel request now that the
            // printer holds the job, and is reported cancelled when that request is answered.
            if (state == STATE_CANCELLING)
            {
                sendCancelRequest(true);
            }
            else
            {
                state = STATE_SUBMITTED;
            }
        }

        private void submitFail(String reason)
        {
            Timber.d("submitFail() reason=%s, state=%s", reason, state);
            if (state == STATE_CANCELLING)
            {
                outerJob().cancel();
            }
            else
            {
                // core translates the raw error for this printer before the job is failed.
                reason = core.getConnectionFailureMessage(printerId, reason);
                handleError(new CalnolinJobResult.Builder(reason, jobId).build());
            }
        }

        /**
         * Gives the anonymous response listener a reference to the job, since this refers to the
         * listener inside it.
         */
        final CalnolinPrintJob outerJob()
        {
            return CalnolinPrintJob.this;
        }
    }
}
