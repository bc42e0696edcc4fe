package com.qualcomm.OfficeRenderer.ips;

import android.util.Log;

import com.qualcomm.OfficeRenderer.sdkapi.IPSSettings;

import java.util.ArrayList;

/**
 * Java side of IPS argument processing program.
 */
public final class IPS {
    // exit states
    public static final int IPS_SUCCESS = 0;
    public static final int IPS_SPECIAL = 1;
    public static final int IPS_EOD = 2;

    public static final String STATE = "ips-state";

    private static final String TAG = "IPS";

    private String inputFile;

    private boolean libLoaded;

    // program's arguments
    private ArrayList<String> arglist;

    private IPSSettingsInternal settings;

    private IPSProcessState ipsProcessState;

    private String workingDirectory;

    /**
     * Override constructor that takes a argument list as a variable-length
     * <code>String</code> array. Each argument is added to the list.
     *
     * @param args variable number of arguments to be appended to this
     *             {@link IPS}'s agurment list.
     * @throws Exception
     */
    public IPS(String... args) throws Exception {
        // Constructing an IPS loads the native library first, so a failed load throws before any
        // argument is stored.
        inputFile = null;
        workingDirectory = null;
        libLoaded = false;
        settings = new IPSSettingsInternal();
        loadLibrary();
        arglist = new ArrayList<String>();

        // Zero-length arguments are dropped. A null element throws NullPointerException at
        // s.length().
        for (String s : args) {
            if (s.length() > 0) {
                arglist.add(s);
            }
        }
    }

    /**
     * Default constructor.
     *
     * @throws Exception
     */
    public IPS() throws Exception {
        inputFile = null;
        workingDirectory = null;
        libLoaded = false;
        settings = new IPSSettingsInternal();
        loadLibrary();
        arglist = new ArrayList<String>();
    }

    // attempt to load our JNI library before any instance of this class
    private void loadLibrary() throws Exception {
        // libLoaded starts false for every new instance, so each constructor calls
        // System.loadLibrary. The JVM ignores a repeat load of a library that is already loaded.
        if (!libLoaded) {
            try {
                System.loadLibrary("IPS");
            } catch (Throwable e) {
                // Any Throwable, including UnsatisfiedLinkError, is rethrown as a plain Exception,
                // so callers catch one type.
                throw new Exception("Unable to load JNI component for IPS: "
                        + e.getMessage());
            }
            libLoaded = true;
        }
    }

    /**
     * Append the given arguments to the current list of arguments.
     */
    public void addArg(String... args) {
        for (String s : args) {
            if (s.length() > 0) {
                arglist.add(s);
            }
        }
    }

    /**
     * Execute IPS program.
     *
     * @return resulting status code, also stored as the run mode.
     */
    public int exec() {
        int NumBufs = arglist.size();
        String args[] = new String[NumBufs];
        for (int i = 0; i < arglist.size(); i++) {
            args[i] = arglist.get(i);
        }

        // default status when no run happened or it did not succeed
        int result = 5;

        if(arglist.size() > 0){
            // reset cancel flag
            ipsProcessState.jobCancel = false;
            int ipsResult = runIPS(args); // call the native code
            Log.d(TAG, "IPSresult=" + ipsResult);

            int numPages = 0;
            if (ipsProcessState != null) {
                numPages = ipsProcessState.pageCount;
            }

            // A run succeeds only when the native code returns SUCCESS or EOD and no error came in
            // through setIPSError, which leaves returnedIPSStatus at -1.
            if (((ipsResult == IPS_SUCCESS) || (ipsResult == IPS_EOD))
                    && (ipsProcessState.returnedIPSStatus == -1)) {
                if (ipsProcessState.jobCancel) {
                    Log.d(TAG, "IPS success (job canceled) with total page count of " + numPages + "; ipsRunMode is " + ipsProcessState.getRunMode());
                    // A canceled run is reported to the handler as callback type 8 before 4 is
                    // returned.
                    ipsProcessState.handleJNICallback(8, 0, null, null, 0, null, null, null);
                    result = 4;
                } else {
                    if (numPages > 0) {
                        Log.d(TAG, "IPS success with total page count of " + numPages + "; ipsRunMode is " + ipsProcessState.getRunMode());
                        result = 2;
                    } else {
                        Log.i(TAG, "DirectOffice generated a single rendered file");
                        result = 2;
                    }
                }
            } else {
                Log.d(TAG, "IPS failed with total page count of " + numPages + "; ipsRunMode is " + ipsProcessState.getRunMode());
            }
        }

        // Writing the result over run mode 1 lets the running-job guard in IPSProcess.startJob
        // accept the next job.
        ipsProcessState.ipsRunMode.set(result);
        return result;
    }

    /**
     * Get {@link IPSProcessState} associated with this {@link IPS}.
     *
     * @return current process state instance.
     */
    public IPSProcessState getProcessState() {
        return ipsProcessState;
    }

    /**
     * Get {@link IPSSettingsInternal} associated with this {@link IPS}.
     *
     * @return current configuration parameter states.
     */
    public IPSSettingsInternal getSettings() {
        return settings;
    }

    private native int runIPS(String[] args);
    private native void jobCancel();

    /**
     * Set the currently executing {@link IPSProcessState}.
     *
     * @param ips process state.
     */
    public void setIPSProcessState(IPSProcessState ips) {
        ipsProcessState = ips;
    }

    /**
     * Set input file to be processed by Direct Office engine.
     *
     * @param fname absolute path the file name to be processed.
     */
    public void setInputFile(String fname) {
        inputFile = fname;
    }

    /**
     * Set cancel flag.
     *
     * @param value boolean value of the cancel flag.
     */
    public void setJobCancel(boolean value) {
        // The Java flag is set before the native side is told. A process state must already be
        // bound.
        ipsProcessState.jobCancel = value;
        this.jobCancel();
    }

    /**
     * Save the contents of the incoming {@link IPSSettings} object to this {@link IPS}
     * current configuration.
     *
     * @param settings {@link IPSSettings} instance.
     */
    public void setSettings(IPSSettings settings) {
        // The values go into the existing settings object, so references already returned by
        // getSettings stay current.
        this.settings.copy(settings);
    }

    /**
     * Set working directory.
     *
     * @param path file path of working directory.
     */
    public void setWorkingDir(String path) {
        workingDirectory = path;
    }
}
