package com.qualcomm.OfficeRenderer.ips;

import android.util.Log;

import com.qualcomm.OfficeRenderer.sdkapi.CallbackDescriptor;
import com.qualcomm.OfficeRenderer.sdkapi.ICallbackHandler;
import com.qualcomm.OfficeRenderer.sdkapi.IInputStream;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represent state of current Direct-Office engine for properties
 * associated with file being processed.
 *
 * <code>IPSProcessState</code> instances are bound to the lifecycle
 * of the <code>IPSProcess</code> that creates it.
 */
public class IPSProcessState {
    private static final String TAG = "IPSProcessState";

    public String doResourceDirectory;
    public IInputStream inputStream;
    public int pageCount;
    public int pageStart;
    public int totalPageNumber;
    public int previousPageCount;
    public boolean jobCancel;
    public boolean enableExcelAllSheets;
    public int pageEnd;
    public String sheetName;
    public String pdlOutputFilePath;
    public String pdlOutputFileName;
    public String outputFilePath;

    // if sequence of callback type is ENDED_FILE followed by ENDED_JOB, the variable can indicate the output filename
    public ArrayList<String> outputFiles = null;

    // page buffers for in-memory output
    public ArrayList<byte[]> outputBuffers = null;

    public int returnedIPSStatus = -1;
    public String errorMessage = null;
    public String amplifyingMessage = null;
    public IPSRunMode ipsRunMode;

    private IPSProcess mIPSProcess;

    /**
     * Constructor that takes the <code>IPSProcess</code> to bind this state
     * instance to.
     *
     * @param ips reference to an instance of {@link IPSProcess}.
     */
    public IPSProcessState(IPSProcess ips) {
        // The field initializers leave these fields null, so the defaults below are always
        // applied. setProcessState later overwrites the output path and name.
        mIPSProcess = ips;

        if (ipsRunMode == null) {
            ipsRunMode = new IPSRunMode();
        }
        if (outputFiles == null) {
            outputFiles = new ArrayList<String>();
        }
        if (outputBuffers == null) {
            outputBuffers = new ArrayList<byte[]>();
        }
        if ((doResourceDirectory == null) || doResourceDirectory.isEmpty()) {
            doResourceDirectory = "/System/disk/do";
        }
        if (pdlOutputFilePath == null) {
            pdlOutputFilePath = "/System/disk";
        }
        if (pdlOutputFileName == null) {
            pdlOutputFileName = "temp.pdf";
        }
    }

    /**
     * Callback for manual data population of IPS buffer.
     *
     * @return number of bytes read.
     */
    public int getInputBuffer(byte[] inputBuffer) {
        // This asks for up to the whole buffer and passes the stream's return value through.
        // inputStream must be set.
        return inputStream.read(inputBuffer, inputBuffer.length);
    }

    /**
     * Get current run mode.
     *
     * @return the output of {@link IPSRunMode#get()}.
     */
    public int getRunMode() {
        return ipsRunMode.get();
    }

    /**
     * JNI callback handler
     *
     * @param type see {@link CallbackDescriptor#type} for more details.
     * @param errorNumber error number.
     * @param errorString description text of error number.
     * @param outputFileName see {@link IPSProcessState#outputFilePath} for
     *                       more details.
     * @param pageNumber current page number event occured in.
     * @param sheetName name of Excel sheet.
     * @param filePath intended to be absolute path of additional file path of
     *                 interest.
     * @param amplifyingMessage additional text that amplifies on the current
     *                          callback event.
     */
    public void handleJNICallback(int type, int errorNumber, String errorString,
            String outputFileName,  int pageNumber, String sheetName,
            String filePath, String amplifyingMessage) {

        // construct a CallbackDescriptor to pass to the callbackHandler
        CallbackDescriptor cbd = new CallbackDescriptor();

        cbd.type = type;
        cbd.errorNumber = errorNumber;
        cbd.errorString = errorString;

        // For types 5 and 2 with no file name, the latest page's output is used: with pageCount 3
        // it reads index 2. Files take precedence over buffers.
        if (((type == 5)
                || (type == 2))
                && (outputFileName == null)) {

            if (!outputFiles.isEmpty()
                    && (outputFiles.size() >= pageCount)) {
                outputFileName = outputFiles.get(pageCount - 1);
            } else if (!outputBuffers.isEmpty()
                    && (outputBuffers.size() >= pageCount)) {
                byte[] pageBuffer = outputBuffers.get(pageCount - 1);
                Log.d(TAG, " Assign cbd.outputBuffer for page: " + (pageCount - 1));
                cbd.pageData = pageBuffer;
            }
        }

        cbd.outputFileName = outputFileName;
        cbd.pageNumber = pageNumber;
        cbd.sheetName = sheetName;
        cbd.details1 = filePath;
        cbd.details2 = amplifyingMessage;

        if (this.mIPSProcess != null && mIPSProcess.mCBHandler != null) {
            // finally, call the callback
            mIPSProcess.mCBHandler.processCallback(cbd);
        } else {
            // With no handler, the event is only logged and then dropped.
            Log.w(TAG, "handleJNICallback called with no handler in place: " + cbd.toString());
        }
    }

    /**
     * Increment internal page count.
     */
    public void incrementPageCount() {
        pageCount++;
        // The path is added even when it is null, so page n stays at index n-1.
        outputFiles.add(outputFilePath);

        String name = "<unknown>";
        if (outputFilePath != null) {
            name = outputFilePath;
        }
        Log.d(TAG, "Done printing page " + pageCount + " to " + name);
    }

    /**
     * Clear/initialize state properties.
     */
    public void reset() {
        // The error fields, returnedIPSStatus and the pdl output fields are left unchanged.
        sheetName = "";
        outputFilePath = "";
        pageCount = 0;
        totalPageNumber = 0;
        pageStart = 0;
        pageEnd = -1;
        jobCancel = false;
        enableExcelAllSheets = true;

        if (outputFiles != null)
            outputFiles.clear();

        if (outputBuffers != null)
            outputBuffers.clear();

        ipsRunMode.set(0);
    }

    /**
     * Report IPS / engine error.
     *
     * @param errorNumber error number.
     * @param errorString native error description.
     * @param amplifyingMessage additional error text.
     */
    public void setIPSError(int errorNumber, String errorString,
                            String amplifyingMessage) {
        // Any value other than -1 makes IPS.exec treat the run as failed, even when the native
        // code returned success.
        this.returnedIPSStatus = errorNumber;
        this.errorMessage = errorString;
        this.amplifyingMessage = amplifyingMessage;

        Log.d(TAG, "setIPSError: " + errorNumber + "; " + '"' + (errorString != null ? errorString : "<null>") + "(" + (amplifyingMessage != null ? amplifyingMessage : "<no additional>") + ")" + '"');

        // generate a CallbackDescriptor and pass to our handler
        if (this.mIPSProcess != null) {
            if (mIPSProcess.mCBHandler != null) {
                CallbackDescriptor cbd = new CallbackDescriptor();

                cbd.errorNumber = errorNumber;
                // For example, "Bad file" with "font" becomes "Bad file (font)". It is sent as
                // callback type 7.
                cbd.errorString = errorString
                        + ((this.amplifyingMessage != null) ? (" ("
                                + this.amplifyingMessage + ")") : "");

                cbd.type = 7;

                mIPSProcess.mCBHandler.processCallback(cbd);
            }
        }
    }

    public void setOutputBuffer(byte[] buffer) {
        pageCount++;
        // The page is copied, so later changes to the caller's array do not affect the stored
        // page. This also advances pageCount, which is shared with incrementPageCount.
        outputBuffers.add(Arrays.copyOf(buffer, buffer.length));
        Log.d(TAG, "Done printing page " + pageCount);
    }

    /**
     * Set run mode value.
     *
     * @param runMode current run mode to set.
     */
    public void setRunMode(int runMode) {
        ipsRunMode.set(runMode);
    }
}
