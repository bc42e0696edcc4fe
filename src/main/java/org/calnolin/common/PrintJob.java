package org.calnolin.common;

import android.os.Bundle;

import org.calnolin.jni.WprintJni;

/**
 * A job the print service has handed to the native library, under the native job handle. Its
 * settings are the extras of the print request; "print-job-handle" there is the client's id.
 */
public class PrintJob {
    private final int jobHandle;
    private final Bundle settings;
    private final WprintJni jni;
    private boolean canceled;

    public PrintJob(int jobHandle, Bundle settings, WprintJni jni) {
        this.jobHandle = jobHandle;
        this.settings = settings;
        this.jni = jni;
    }

    public int getJobHandle() {
        return jobHandle;
    }

    public String getJobUUID() {
        return settings.getString("print-job-handle");
    }

    public boolean getIsJobCanceled() {
        return canceled;
    }

    /**
     * 0 or more when the cancel was sent, below 0 on error.
     */
    public int cancelJob() {
        int result = jni.callNativeCancelJob(jobHandle);
        if (result >= 0) {
            canceled = true;
        }
        return result;
    }

    public int resumeJob() {
        return jni.callNativeResumeJob(jobHandle);
    }

    /**
     * Releases what the native library keeps for the job once it is done.
     */
    public void endJob() {
        jni.callNativeEndJob(jobHandle);
    }
}
