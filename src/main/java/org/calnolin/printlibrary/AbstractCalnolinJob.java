/*
 * Base for a print job tied to one printer and job id. It holds the shared core, the target
 * printer, the job id and a status listener. Submitting file paths or raw bytes, cancelling, and
 * reacting to status, result and error reports are left to subclasses.
 */
package org.calnolin.printlibrary;

import android.print.PrinterId;

abstract class AbstractCalnolinJob {
    public final CalnolinCore    core;
    public final PrinterId      printerId;
    public final String         jobId;
    public final PrintStatusListener  statusListener;

    public AbstractCalnolinJob(CalnolinCore core, String jobId, final PrinterId printerId,
                      final PrintStatusListener statusListener) {
        this.core = core;
        this.jobId = jobId;
        this.printerId = printerId;
        this.statusListener = statusListener;
    }

    public abstract void submitFiles(final String[] paths);

    public abstract void sendData(final byte[] data);

    public abstract void cancel2();

    public abstract void handleStatus(final CalnolinJobResult status);

    public abstract void handleResult(final CalnolinJobResult result);

    public abstract void handleError(final CalnolinJobResult error);
}
