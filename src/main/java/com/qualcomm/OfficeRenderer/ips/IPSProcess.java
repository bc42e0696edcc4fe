/*
 * Turns an IPSSettings request into one of two conversions: TIFF inputs go to TiffDecoder, and
 * every other input goes to the native IPS engine as a list of command-line style arguments.
 * setSettings must come first, because it picks the path. On the IPS path it creates IPS once,
 * binds a fresh IPSProcessState, copies the settings in and resets that state through
 * setProcessState. startJob then builds the argument list with setIPSArgs and calls exec.
 * IPSProcessState reads mCBHandler directly to deliver engine events, and mFileName is shared by
 * both paths for extension checks and output names.
 */
package com.qualcomm.OfficeRenderer.ips;

import android.content.Context;
import android.util.Log;

import com.qualcomm.OfficeRenderer.sdkapi.ICallbackHandler;
import com.qualcomm.OfficeRenderer.sdkapi.IIPSProcess;
import com.qualcomm.OfficeRenderer.sdkapi.IPSSettings;

import java.io.File;
import java.util.Locale;

/**
 * Java implementation of {@link IIPSProcess}.
 */
public class IPSProcess implements IIPSProcess {
    private final static String TAG = "IPSProcess";

    /**
     * Created lazily in initIPS; stays null if loading the native library fails, which is why
     * public methods check it before use.
     */
    private IPS mips = null;

    /**
     * Set by setSettings; it chooses the startJob branch and turns cancelJob into a no-op.
     */
    private boolean mIsTIFF = false;

    private boolean isDebuggable;

    /**
     * Last path component of the input file, including its extension, e.g. "report.docx".
     */
    private String mFileName;

    /**
     * Package-visible so the bound IPSProcessState can reach the handler when the engine reports
     * events or errors.
     */
    ICallbackHandler mCBHandler;

    /**
     * Kept only for the TIFF path, since TIFF jobs never copy settings into an IPS instance.
     */
    IPSSettings mTiffSettings;

    /**
     * Context handed to the TIFF decoder when it produces PDF output.
     */
    private Context mContext;

    private TiffDecoder mTiffDecoder;

    /**
     * Absolute path given to IPS on every startJob.
     */
    private String mWorkingDir;

    /**
     * Constructor that takes a working directory argument. The directory is
     * created if it does not exist.
     *
     * @param workingDir
     */
    public IPSProcess(String workingDir) {
        isDebuggable = BuildConfig.DEBUG;
        if (isDebuggable) {
            Log.d(TAG, "IPSProcess with the workingDir: " + workingDir);
        }

        // mkdir creates only the final directory level; missing parents are not created here.
        File file = new File(workingDir);
        if (!file.exists()) {
            file.mkdir();
        }

        mWorkingDir = file.getAbsolutePath();
    }

    /**
     * Set output mode based on incoming {@link IPSSettings}.
     *
     * @param incomingSettings {@link IPSSettings} instance.
     */
    private void configureOutputMode(IPSSettings incomingSettings) {
        // An empty value means no page or sheet argument is added at all.
        String pageArg = "";
        IPSProcessState ips = mips.getProcessState();

        // pageRange must be non-null; an empty string selects every page.
        if (!incomingSettings.pageRange.isEmpty()) {
            // PDF inputs pass the range text unchanged to the PDF option.
            if (mFileName.toLowerCase(Locale.US).endsWith(".pdf")) {
                pageArg = "-osOMPDF:PRINTPAGES="
                        + incomingSettings.pageRange;
            } else if (mFileName.toLowerCase(Locale.US).endsWith(".xps")
                    || mFileName.toLowerCase(Locale.US).endsWith(".ps")) {
                // Splits on runs of commas and hyphens and keeps only the first and last numbers,
                // e.g. "3-5,9" gives ["3","5","9"] and then -N3:9; values below 1 clamp to 1, and
                // non-numeric text throws NumberFormatException. The bounds are also stored in the
                // process state.
                String[] range = incomingSettings.pageRange.split("[,-]+"); //$NON-NLS-1$
                ips.pageStart = Integer.parseInt(range[0]);
                if(ips.pageStart < 1) {
                    ips.pageStart = 1;
                }
                ips.pageEnd = Integer.parseInt(range[range.length - 1]);
                if(ips.pageEnd < 1) {
                    ips.pageEnd = 1;
                }
                pageArg = "-N" + ips.pageStart + ":" + ips.pageEnd; //$NON-NLS-1$
            } else {
                // Other input types hand the range text unchanged to the document option.
                pageArg = "-osOMDO:DOPAGES=" + incomingSettings.pageRange;
            }
        }

        // a sheet selection takes the place of the page range argument
        if (incomingSettings.excelSheetName != null
                && !incomingSettings.excelSheetName.isEmpty()) {
            pageArg = "-osOMDO:EXCELSHEETS=" + incomingSettings.excelSheetName;
        }

        // At most one page or sheet argument is added, and it is added ahead of every argument
        // setIPSArgs adds later.
        if (!pageArg.isEmpty()) {
            mips.addArg(pageArg);
        }
    }

    /**
     * Initialize embedded IPS JNI and instance.
     */
    private void initIPS() {
        if (isDebuggable) {
            Log.d(TAG, "In initIPS()");
        }

        try {
            if (mips == null) {
                // The constructor loads the native library, so any failure lands in the catch
                // blocks and leaves mips null.
                mips = new IPS("IPS");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "JNI class was not found.");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // bind the ips instance to its current processState object
        if (mips != null) {
            // A new state on every call discards earlier counters and outputs; setProcessState
            // fills in the job values afterwards.
            mips.setIPSProcessState(new IPSProcessState(this));
        }
    }

    /**
     * Initialize TIFF decoder.
     */
    private void initTIFFDecoder() {
        Log.d(TAG, "In initTIFFDecoder");

        mTiffDecoder = new TiffDecoder();
    }

    /**
     * Check if incoming file is a TIFF type.
     *
     * @param inSettings {@link IPSSettings} instance.
     * @return <code>true</code> if <code>inSettings.inputFilePath</code> has
     *         a TIFF extension.
     */
    private boolean isTIFFFile(IPSSettings inSettings) {
        String name = inSettings.inputFilePath;
        String[] extensions = {"tif", "tiff"};
        String sLowName = name.toLowerCase();

        // Case-insensitive suffix test with no dot required, so "scan.TIFF" and "scan.tif" both
        // match.
        for (int i = 0; i < 2; i++) {
            if (sLowName.endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set IPS command-line arguments to values in the current configuration of
     * <code>mips</code>.
     */
    private void setIPSArgs() {
        if (isDebuggable) {
            Log.d(TAG, "In setIPSArgs()");
        }

        // Reads the copy made in setSettings, so setSettings must run before startJob calls this.
        IPSSettingsInternal inSettings = mips.getSettings();
        String memArg;
        String outputModeArg;
        String resolutionArg;
        String colorModeArg;
        String doScanModeArg;
        String nupArg = "";
        String ignorePrintAreaArg = "";
        String fitPagesHighArg = "";
        String fitPagesWideArg = "";
        String portraitArg = "";
        String customFontsArg = "";
        String doExcelSheetsArg = "";

        // Arguments reach runIPS in the order they are added, so the page argument comes first.
        configureOutputMode(inSettings);

        if (inSettings.useDraftMode == true) {
            mips.addArg("-osOMDO:DODRAFTMODE=TRUE");
        }

        //
        // Create string of command-line arguments based on the chosen values
        // in inSettings.
        //

        switch (inSettings.memoryAllocation) {
            // Supported sizes map directly, e.g. 128 gives -m128m; any other value, such as 100,
            // falls back to -m256m.
            case 64:
                memArg = "-m64m";
                break;
            case 128:
                memArg = "-m128m";
                break;
            case 256:
                memArg = "-m256m";
                break;
            case 512:
                memArg = "-m512m";
                break;
            default:
                memArg = "-m256m";
                break;
        }

        mips.addArg(memArg);

        if (inSettings.selectAllSheets == true) {
            doExcelSheetsArg = "-osOMDO:EXCELALLSHEETS=TRUE";
            mips.addArg(doExcelSheetsArg);
        }

        if (inSettings.enableCustomFonts == true) {
            customFontsArg = "-osOMDO:DOCUSTOMFONTS=TRUE";
            mips.addArg(customFontsArg);
        }
        // Code 2 emits PDF and code 3 emits PostScript, matching the .pdf and .ps names set in
        // setProcessState; 5 gives -On, 1 gives -Ot, and anything else, including 0, gives -Og.
        switch (inSettings.outputFileFormat) {
            case 5:
                outputModeArg = "-On";
                break;
            case 1:
                outputModeArg = "-Ot";
                break;
            case 2:
            case 3:
                // For PDF and PS the emit argument is added here. outputModeArg is then reused to
                // carry DOSCAN=ASNEED, which the add after the switch appends, so these formats
                // always scan as needed whatever doScanMode says.
                outputModeArg = 2 == inSettings.outputFileFormat ? "-osOMDO:DOEMIT=DOPDF"
                        : "-osOMDO:DOEMIT=DOPS";
                if (2 == inSettings.outputFileFormat) {
                    // Should apply only to PDF output
                    if (inSettings.isFilePerPage == true) {
                        mips.addArg("-osOMDO:DOFILEPERPAGE=TRUE");
                    }
                }
                mips.addArg(outputModeArg);

                outputModeArg = "-osOMDO:DOSCAN=ASNEED";
                break;
            case 0:
                // fall through
            default:
                outputModeArg = "-Og";
                break;
        }

        mips.addArg(outputModeArg);

        // Resolution, colour, scan, n-up, fitting and orientation options apply only to the
        // non-PDL formats.
        if (inSettings.outputFileFormat != 2
                && inSettings.outputFileFormat != 3) {

            resolutionArg = "-R" + inSettings.resolution;
            mips.addArg(resolutionArg);

            colorModeArg = "-Cg8"; // default greyscale
            // Any nonzero colorMode selects RGB; 0 keeps greyscale.
            if (inSettings.colorMode != 0) {
              // Override with rgb if requested
              colorModeArg = "-Crgb8i";
            }
            mips.addArg(colorModeArg);

            switch (inSettings.doScanMode) {
            // set to ASNEED for anything other than the values handled here
                case 1:
                    doScanModeArg = "-osOMDO:DOSCAN=NEVER";
                    break;
                case 3:
                    doScanModeArg = "-osOMDO:DOSCAN=ALWAYS";
                    break;
                default:
                    doScanModeArg = "-osOMDO:DOSCAN=ASNEED";
            }

            mips.addArg(doScanModeArg);

            // A nupNumber of 0 or less adds no n-up arguments.
            if (inSettings.nupNumber > 0) {
                if (mFileName.toLowerCase(Locale.US).endsWith(".pdf")) {
                    nupArg = "-osOMPDF:NUP=" + inSettings.nupNumber;
                } else {
                    nupArg = "-osOMDO:DONUPPAGES=" + inSettings.nupNumber;

                    // Orientation values outside 0 to 2 add nothing.
                    switch (inSettings.nupOrientation) {
                        case 0:
                            mips.addArg("-osOMDO:NUPORIENTATION=BESTFIT");
                            break;
                        case 1:
                            mips.addArg("-osOMDO:NUPORIENTATION=PORTRAIT");
                            break;
                        case 2:
                            mips.addArg("-osOMDO:NUPORIENTATION=LANDSCAPE");
                            break;
                    }
                    switch (inSettings.nupOrder) {
                        case 0:
                            // Order 0 is appended to nupArg after a space, so it travels inside
                            // the same argument string as the n-up count; the other orders are
                            // added as separate arguments ahead of it.
                            nupArg += " -osOMDO:NUPORDER=RIGHTDOWN";
                            break;
                        case 1:
                            mips.addArg("-osOMDO:NUPORDER=DOWNRIGHT");
                            break;
                        case 2:
                            mips.addArg("-osOMDO:NUPORDER=LEFTDOWN");
                            break;
                        case 3:
                            mips.addArg("-osOMDO:NUPORDER=DOWNLEFT");
                            break;
                    }
                    if (inSettings.nupBorder == true) {
                        mips.addArg("-osOMDO:NUPBORDER=TRUE");
                    }
                }

                // Added after the orientation, order and border arguments.
                mips.addArg(nupArg);
            }

            if (inSettings.ignorePrintArea == true) {
                ignorePrintAreaArg = "-osOMDO:IGNOREPRINTAREA=TRUE";
                mips.addArg(ignorePrintAreaArg);
            }
            if (inSettings.fitPagesHigh > 0) {
                fitPagesHighArg = "-osOMDO:FITPAGESHIGH="
                        + inSettings.fitPagesHigh;
                mips.addArg(fitPagesHighArg);
            }
            if (inSettings.fitPagesWide > 0) {
                fitPagesWideArg = "-osOMDO:FITPAGESWIDE="
                        + inSettings.fitPagesWide;
                mips.addArg(fitPagesWideArg);
            }
            // Only value 1 adds -L; any other value adds no orientation argument.
            if (inSettings.pageOrientation == 1) {
                portraitArg = "-L";
                mips.addArg(portraitArg);
            }
        }
    }

    /**
     * Resets the bound state for a new job and returns 0 in every case. It derives mFileName from
     * the input path, ensures the output directory exists and names the single PDF or PS output
     * file, deleting any existing file of that name. Must run after initIPS, since it dereferences
     * the process state.
     */
    private int setProcessState() {
        IPSSettingsInternal incomingSettings = mips.getSettings();

        if (isDebuggable) {
            StringBuilder sb = new StringBuilder();
            sb.append("in setProcessStat(): mSettings=");
            if (incomingSettings != null) {
                sb.append(incomingSettings.toString());
            } else {
                sb.append("<null>");
            }
            Log.d(TAG, sb.toString());
        }

        // Save the input file name
        String fileName = incomingSettings.inputFilePath.substring(incomingSettings.inputFilePath.lastIndexOf(File.separator) + 1);
        if (isDebuggable) {
            Log.d(TAG, "Input file name " + fileName);
        }
        // E.g. "/sdcard/docs/report.docx" yields "report.docx", so PDF output becomes
        // "report.docx.pdf".
        mFileName = fileName;

        File file = new File(incomingSettings.outputFileDirectory);
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories.
            file.mkdirs();
        }

        IPSProcessState ips = mips.getProcessState();
        ips.doResourceDirectory = incomingSettings.resourcesDirectory;
        ips.inputStream = incomingSettings.inputStream;
        // Run mode 0 lets the running-job check in startJob pass.
        ips.ipsRunMode.set(0);
        ips.pageCount = 0;
        ips.previousPageCount = 0;
        ips.totalPageNumber = 0;
        ips.jobCancel = false;
        ips.sheetName = null;
        ips.pageStart = 0;
        // These defaults apply until startJob's configureOutputMode overwrites them for XPS or PS
        // page ranges.
        ips.pageEnd = -1;

        //
        // PDF and PS output go to a single file in the output directory.
        //

        if (2 == incomingSettings.outputFileFormat) {
            ips.pdlOutputFileName = mFileName + ".pdf";
        } else if (3 == incomingSettings.outputFileFormat) {
            ips.pdlOutputFileName = mFileName + ".ps";
        } else {
            ips.pdlOutputFileName = null;
        }

        if ((2 == incomingSettings.outputFileFormat)
                || (3 == incomingSettings.outputFileFormat)) {
            ips.pdlOutputFilePath = incomingSettings.outputFileDirectory;
        } else {
            ips.pdlOutputFilePath = null;
        }

        if ((2 == incomingSettings.outputFileFormat)
                || (3 == incomingSettings.outputFileFormat)) {
            // Deleting the earlier output keeps a previous run's file from being mistaken for this
            // job's result.
            file = new File(ips.pdlOutputFilePath, ips.pdlOutputFileName);
            if (file.exists()) {
                Log.d(TAG, "setProcessState, " + ips.pdlOutputFileName
                        + " exists, will be deleted");
                file.delete();
            }
        }
        return 0;
    }

    @Override
    public void cancelJob() {
        if (isDebuggable) {
            Log.d(TAG, "In cancelJob()");
        }

        // set jobCancel flag to true
        if ((mIsTIFF) || (mips == null)) {
            return;
        }

        // Sets the state flag and calls the native cancel; when exec then sees the flag after a
        // successful run, it reports 4 and sends callback type 8.
        mips.setJobCancel(true);
    }

    @Override
    public IPSSettings getSettings() {
        if (mips != null) {
            return mips.getSettings();
        }
        return null;
    }

    @Override
    public void setCallbackHandler(ICallbackHandler cb) {
        mCBHandler = cb;
    }

    @Override
    public void setSettings(IPSSettings inSettings) {
        // inSettings and its inputFilePath must be non-null here, because the extension check
        // reads them before any null test.
        if (isTIFFFile(inSettings)) {
            mIsTIFF = true;
            mTiffSettings = inSettings;

            String fileName = inSettings.inputFilePath.substring(inSettings.inputFilePath.lastIndexOf(File.separator) + 1);
            mFileName = fileName;
            if (isDebuggable) {
                Log.d(TAG, "Input file name " + fileName);
            }

            initTIFFDecoder();
        } else {
            mIsTIFF = false;
            // Reuses an existing IPS instance but always binds a new process state to it.
            initIPS();

            StringBuilder sb = new StringBuilder();
            sb.append("In setSettings(IPSSettings): inbound ");
            if (inSettings != null) {
                sb.append(inSettings.toString());
            } else {
                sb.append("<null>");
            }
            Log.d(TAG, sb.toString());

            if (inSettings != null && mips != null) {
                mips.setSettings(inSettings);
            }

            if (mips != null) {
                setProcessState();
            }
        }
    }

    @Override
    public int startJob() {
        int ret = 0;

        if (isDebuggable) {
            Log.d(TAG, "In startJob()");
        }

        if (mIsTIFF) {
            if (isDebuggable) {
                Log.d(TAG, "In startJob(), processing a TIFF file");
            }
            if (mTiffDecoder == null) {
                // 5 is the same status exec returns when no run happened or it failed.
                return 5;
            }
            // Format 2 produces a PDF at the requested resolution; every other format produces a
            // PNG. ret is the decoder's own result.
            if (mTiffSettings.outputFileFormat == 2) {
                File newFile = new File(mTiffSettings.outputFileDirectory, mFileName + ".pdf");
                ret = mTiffDecoder.getPDFFromTIFF(mContext, mTiffSettings.resolution, mTiffSettings.inputFilePath, newFile.getAbsolutePath());
            } else {
                File newFile = new File(mTiffSettings.outputFileDirectory, mFileName + ".png");
                ret = mTiffDecoder.getPNGFromTIFF(mTiffSettings.inputFilePath, newFile.getAbsolutePath());
            }
        } else {
            if (isDebuggable) {
                Log.d(TAG, "In startJob(), processing an Office file");
            }
            if( mips != null){
                IPSProcessState ips = mips.getProcessState();
                // Appends this job's arguments to the IPS argument list before exec turns that
                // list into the native argv.
                setIPSArgs();
                mips.setWorkingDir(mWorkingDir);
                // getSettings returns the IPS copy of the settings on this path.
                if (getSettings().inputFilePath != null
                        && !getSettings().inputFilePath.isEmpty()) {
                    mips.setInputFile(getSettings().inputFilePath);
                }

                // run only if no job is already running
                if (ips.ipsRunMode.get() != 1) {
                    ips.ipsRunMode.set(1);
                    ret = mips.exec();
                }
            }
            else
                return 5;
        }

        if (isDebuggable) {
            Log.d(TAG, "In startJob(): return with result: " + ret);
        }

        // Either the decoder's result, exec's status (2 success, 4 canceled, 5 failure), or 0 when
        // the run was skipped.
        return ret;
    }
}
