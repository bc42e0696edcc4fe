/*
 * Runs one render job that turns a TIFF image into a PNG, or any other input into a PDF, inside
 * the app's private files directory. The constructor derives the extension, output mime type and
 * output path, and makes sure rendering resources are unpacked from the bundled Resources.zip
 * asset. It then wires an IPSProcess with settings and with this object as its callback handler.
 * start() runs the job. Results come back through processCallback, through start() itself for TIFF
 * and silent jobs, or through jobCancel(), and all of them reach the listener via handleCallback.
 */
package com.qualcomm.OfficeRenderer;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.qualcomm.OfficeRenderer.ips.BuildConfig;
import com.qualcomm.OfficeRenderer.ips.IPSProcess;
import com.qualcomm.OfficeRenderer.sdkapi.CallbackDescriptor;
import com.qualcomm.OfficeRenderer.sdkapi.ICallbackHandler;
import com.qualcomm.OfficeRenderer.sdkapi.IPSSettings;
import com.qualcomm.OfficeRenderer.sdkapi.RenderListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DirectOfficeRender implements ICallbackHandler {

    private static final String TAG = "DirectOfficeRender";

    private static final String DOCX_FILE_EXTENSION = "DOCX";
    private static final String DOC_FILE_EXTENSION = "DOC";
    private static final String XLSX_FILE_EXTENSION = "XLSX";
    private static final String XLS_FILE_EXTENSION = "XLS";
    private static final String PPTX_FILE_EXTENSION = "PPTX";
    private static final String PPT_FILE_EXTENSION = "PPT";
    private static final String TIFF_FILE_EXTENSION = "TIFF";
    private static final String TIF_FILE_EXTENSION = "TIF";
    private static final String MIME_TYPE__PDF = "application/pdf";
    private static final String MIME_TYPE__PNG = "image/png";
    /**
     * Both folders sit under getFilesDir(): resources receives the unpacked zip and tmp receives
     * the rendered output.
     */
    private static final String RESOURCES_BASE_DIR = "resources";
    private static final String TEMP_DIR = "tmp";
    private static final String INCOMPATIBLE_FILE = "Error: Incompatible file.";
    private static final String JOB_CANCEL_CALL_BACK = "Job cancel.";
    /**
     * Sent to the listener for every TIFF job, whether it succeeded or failed.
     */
    private static final String TIFF_CALL_BACK = "Tiff file.";

    // Return value of 0 indicates success
    private static final int RETURN_CODE_SUCCESS = 0;

    // input file path
    private String mInputFilePath = null;
    // output file path
    private String mOutputFilePath = null;
    /**
     * Either application/pdf or image/png, fixed in the constructor and reported with every
     * result.
     */
    private String mOutputMimeType;
    private String mExtension;
    private RenderListener mListener;

    private Context mContext = null;

    private String mErrorString = null;
    private int    mErrorNumber = 0;
    /**
     * Last reported code: 0 for success, 1 for a cancel or a failed TIFF job, 4 when no callback
     * arrived, and otherwise the process's error number.
     */
    private int    mReturnCode  = RETURN_CODE_SUCCESS;
    private      IPSProcess mLocalProcess = null;  /// The actual object that renders the document


    private         boolean isDebuggable = BuildConfig.DEBUG;
    /**
     * Set by processCallback. start() checks it right after startJob returns, so only callbacks
     * delivered before that return count.
     */
    private boolean receivedCallback = false;

    public DirectOfficeRender(Context context, String inputFilePath,  RenderListener listener) {

        if (isDebuggable) Log.d(TAG, "inputFilePath " + inputFilePath);

        mContext = context;
        File tempDir = new File(mContext.getFilesDir(), TEMP_DIR);
        String tempDirPath = tempDir.getAbsolutePath();
        mInputFilePath = inputFilePath;

        String inputFileName = new File(mInputFilePath).getName();

        // If MimeTypeMap yields no extension, fall back to parsing the file name.
        mExtension = MimeTypeMap.getFileExtensionFromUrl(inputFileName);
        if(isDebuggable) Log.d(TAG, "extension: " + mExtension);
        if (mExtension.isEmpty()) {
            mExtension = fileExtension(inputFileName);
            if (isDebuggable) Log.d(TAG, "(was empty) extension: " + mExtension);
            // With no extension at all the file is not treated as TIFF, so it is rendered to PDF.
            if (mExtension.isEmpty()) {
                if (isDebuggable) Log.e(TAG, "Extension not available.");
            }
        }

        // Based on the file extension, determine the output mime type and file path.
        if (isTIFFFile()) {
            if(isDebuggable) Log.d(TAG, "Processing a TIFF file (" + inputFileName + ")");
            mOutputMimeType = MIME_TYPE__PNG;
            // The full input name is kept, so "scan.tif" becomes tmp/scan.tif.png.
            mOutputFilePath = tempDirPath + File.separator + inputFileName + ".png";
        }
        else {
            if(isDebuggable) Log.d(TAG, "Processing an Office file (" + inputFileName + ")");
            mOutputMimeType = MIME_TYPE__PDF;
            mOutputFilePath = tempDirPath + File.separator + inputFileName + ".pdf";
        }

        File resourceDir = new File(mContext.getFilesDir(), RESOURCES_BASE_DIR);
        String resourceDirPath = resourceDir.getAbsolutePath();
        // Resources are unpacked when the folder is missing, is empty, or holds an incomplete
        // folder whose name contains "do".
        if (!resourceDir.exists())
        {
            Log.d(TAG,"No Resource Directory");
            installResources(resourceDirPath);
        }
        else
        {
            File[] files = resourceDir.listFiles();
            Log.d(TAG,"Resource directory " + resourceDir.getName() + " file size " + files.length);
            if (files.length == 0) {
                installResources(resourceDirPath);
            }
            else
            {
                // Only resource folders whose name contains "do" are counted.
                for (File file : files) {
                    if (file.getName().contains("do")) {
                        String[] resourceEntries = file.list();
                        Log.d(TAG, "Resource directory " + file.getName() + " file size " + resourceEntries.length);
                        // Fewer than 6 entries counts as incomplete and unpacks the whole zip
                        // again over the root; each such folder triggers its own unpack.
                        if (resourceEntries.length < 6) {
                            installResources(resourceDirPath);
                        }
                    }
                }
            }
        }
        // mOutputFilePath always ends in .pdf or .png at this point, so setIPSSettings returns
        // real settings here.
        IPSSettings  settings = setIPSSettings(resourceDirPath);

        mLocalProcess = new IPSProcess(tempDir.getAbsolutePath());
        mLocalProcess.setSettings(settings);
        // From here on, callbacks from the process land in processCallback.
        mLocalProcess.setCallbackHandler(this);

        mListener = listener;

        // Cleared so start() can tell whether any callback arrived during its job.
        receivedCallback = false;
    }

    /**
     * Get the file extension, or an empty string if no
     * extension exists.
     * */
    private String fileExtension(String path) {
        // Get last index of '.' and also the last index of either a local or UNIX
        // path separator.
        return (path.lastIndexOf('.') > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')))
                ? path.substring(path.lastIndexOf('.') +1)
                : ""; // Not found
    }

    // Private method to handle notification to application via listener callback
    private void handleCallback(int code, String errorString) {
        if (isDebuggable) Log.d(TAG, "in handleCallback with code: " + code + " and errorString: " + errorString);

        // The output path is reported even when the code means failure or cancel.
        mListener.onFinished(mOutputFilePath, mOutputMimeType, code, errorString);
    }

    /**
     * Any unpacking failure is only printed; the constructor still builds settings pointing at the
     * resources folder.
     */
    private void installResources(String resourcePath)
    {
        try {
            unzipResources(resourcePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Determine if the indicated file is an Office file based on the file extension.
     *
     * @return whether the extension indicates a valid file type for this task.
     */
    private boolean isOfficeFile() {
        return !(mExtension == null || mExtension.isEmpty()) &&
                (mExtension.equalsIgnoreCase(PPT_FILE_EXTENSION) ||
                mExtension.equalsIgnoreCase(PPTX_FILE_EXTENSION) ||
                mExtension.equalsIgnoreCase(DOC_FILE_EXTENSION) ||
                mExtension.equalsIgnoreCase(DOCX_FILE_EXTENSION) ||
                mExtension.equalsIgnoreCase(XLS_FILE_EXTENSION) ||
                mExtension.equalsIgnoreCase(XLSX_FILE_EXTENSION));
    }

    private boolean isTIFFFile() {
        // Matching ignores case, so "Tif", "TIF" and "tiff" all select PNG output; a null or empty
        // extension gives false.
        return !(mExtension == null || mExtension.isEmpty()) && ((mExtension.equalsIgnoreCase(TIFF_FILE_EXTENSION)) ||
                (mExtension.equalsIgnoreCase(TIF_FILE_EXTENSION)));
    }

    private  IPSSettings setIPSSettings(String resourcePath) {
        IPSSettings settings = new IPSSettings();
        settings.inputFilePath = mInputFilePath;

        // Set the output file format: 2 for PDF, 0 for PNG
        String dotExtension = mOutputFilePath.substring(mOutputFilePath.lastIndexOf("."));
        // For ".../tmp/report.docx.pdf" the text from the last dot is ".pdf", giving format 2; any
        // other ending would return null.
        if (dotExtension.equalsIgnoreCase(".pdf")) {
            settings.outputFileFormat = 2;
        }
        else if (dotExtension.equalsIgnoreCase(".png")) {
            settings.outputFileFormat = 0;
        }
        else {
            return null;
        }


        // The parent of the output path is the tmp folder, the same one given to IPSProcess.
        settings.outputFileDirectory = new File(mOutputFilePath).getParent();

        // Points at the "do" folder inside the unpacked resources, the kind of folder whose entry
        // count the constructor checks.
        settings.resourcesDirectory = resourcePath + File.separator + "do";
        settings.useDraftMode = true;
        return settings;
    }

    private void unzipResources(String resourceRootPath) throws IOException {
        File resourceDir = new File(resourceRootPath);

        AssetManager assetManager = mContext.getAssets();
        ZipInputStream inputStream = null;

        if(assetManager != null )
        {
            inputStream = new ZipInputStream(assetManager.open("Resources.zip"));
            // Returns before creating any folder if the stream reports nothing available.
            if (inputStream.available() == 0) {
                Log.e(TAG, "zipResources could not be accessed");
                return;
            }
        } else {
            Log.e(TAG, "AssetManager was unable to be accessed");
        }

        // mkdirs() returns false when the folder already exists, so success is judged by exists()
        // instead.
        resourceDir.mkdirs();
        if (!resourceDir.exists()) {
            Log.e(TAG, "Resource directory could not be created");
            return;
        }

        ZipEntry zipEntry;
        while ((zipEntry = inputStream.getNextEntry()) != null) {
            String name = zipEntry.getName();
            // Entry names are resolved under the resource root, keeping the zip's folder layout.
            File file = new File(resourceDir, name);
            File parent = file.getParentFile();
            // Parents are created before the directory check, so a directory entry only creates
            // its parent. The directory itself appears once a file inside it is written, and an
            // empty one is never created.
            parent.mkdirs();
            if (zipEntry.isDirectory()) {
                continue;
            }
            // An existing file of the same name is overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream);

            try {
                byte[] buffer = new byte[1024];
                int count;
                // read() returns -1 at the end of the current entry, not of the whole zip, so each
                // loop copies exactly one file.
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.flush();
            } finally {
                // Runs even when copying fails, syncing to disk before the stream is closed.
                fileOutputStream.getFD().sync(); // force file to fully write
                outputStream.close();
            }
            inputStream.closeEntry();
        }
        inputStream.close();
        Log.d(TAG,"Resources have been installed!");
    }

    /**
     * Cancels only once: clearing mLocalProcess makes later calls return false and turns start()
     * into a no-op. The listener is told with code 1.
     */
    public boolean jobCancel() {
        if(isDebuggable) Log.d(TAG, "DirectOfficeTask/jobCancel: ... jobCancel");
        if ( mLocalProcess != null ) {
            mLocalProcess.cancelJob();
            mLocalProcess = null;
            mReturnCode = 1;
            handleCallback(1, JOB_CANCEL_CALL_BACK);
            return true;
        } else  {
            return false;
        }

    }

    // Receives callback events from the IPS process
    @Override
    public void processCallback(CallbackDescriptor descriptor) {
        // A null descriptor is ignored and does not count as a received callback.
        if (descriptor != null) {
            Log.d(TAG, "in processCallback(); " + descriptor.toString());

            // These fields and the flag are set for every descriptor, even for types other than 6,
            // 7 and 8, which notify no one.
            mErrorString = descriptor.errorString;
            mErrorNumber = descriptor.errorNumber;
            receivedCallback = true;

            int type = descriptor.type;
            switch (type) {
                case 6: { // CALLBACK_DOC_DONE
                    if(isDebuggable) Log.d(TAG, "processCallback, CALLBACK_DOC_DONE");
                    // Success is reported with whatever error string the descriptor carried.
                    mReturnCode = 0;
                    handleCallback(0, mErrorString);
                    break;
                }
                case 7: // CALLBACK_FATAL_ERROR
                case 8: { // CALLBACK_CANCELED
                    if (isDebuggable) {
                        if (type == 8) {
                            Log.e(TAG, "processCallback, CALLBACK_CANCELED, error #: " + mErrorNumber);
                        } else {
                            Log.e(TAG, "processCallback, CALLBACK_FATAL_ERROR, error #: " + mErrorNumber);
                        }
                    }
                    // The listener receives the process's own error number as the code.
                    mReturnCode=mErrorNumber;
                    handleCallback(mReturnCode, mErrorString);
                }
            }
        }
    }

    /**
     * Does nothing after jobCancel() has cleared the process.
     */
    public void start() {
        if ( mLocalProcess != null ) {
            if(isDebuggable) Log.d(TAG, "Call IPSProcess:startJob");
            int errStringId = mLocalProcess.startJob();
            if (isTIFFFile()) {
                // For TIFF the result comes from startJob's return value: any non-zero value
                // becomes code 1, and zero becomes 0.
                mReturnCode = (errStringId != 0) ? 1 : 0;
                handleCallback(mReturnCode, TIFF_CALL_BACK);
            } else if (!receivedCallback) {
                if(isDebuggable) Log.e(TAG, "In start(): no callbacks received, " + INCOMPATIBLE_FILE);
                mReturnCode = 4;
                handleCallback(mReturnCode, INCOMPATIBLE_FILE);
            }
        }
    }
}
