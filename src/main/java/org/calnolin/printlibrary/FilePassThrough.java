/*
 * Receives a broadcast that names a document to print and stores it in static fields for other
 * code to read. On the pass-through action it takes the file URI and canonicalizes its path. It
 * rejects files inside the app's data directory, except the files/tmp work copies. It then opens
 * the file read-only and sets filePassThroughAccess, and only after that reads the optional MIME
 * type, job id and page range. The static getters and closeFilePfd share this state with every
 * instance, and the latest broadcast overwrites it.
 */
package org.calnolin.printlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import timber.log.Timber;

public class FilePassThrough extends BroadcastReceiver {

    public static final String MPS_ACTION_FILE_PASS_THROUGH = "org.calnolin.printplugin.FILE_PASS_THROUGH";
    public static final String MPS_FILE_URI = "org.calnolin.printplugin.FILE_URI";
    public static final String MPS_FILE_MIME = "org.calnolin.printplugin.FILE_MIME";
    public static final String MPS_FILE_JOB_ID = "org.calnolin.printplugin.FILE_JOB_ID";
    public static final String MPS_PAGE_RANGE = "org.calnolin.printplugin.PAGE_RANGE";
    /**
     * Static and shared by all receivers and readers, so each accepted broadcast replaces the
     * previous values.
     */
    public static Uri fileUri;
    public static String fileMimeType;
    public static String fileJobId;
    public static String filePageRange;
    public static Boolean filePassThroughAccess = false;
    public static ParcelFileDescriptor filePfd;

    public FilePassThrough() {}

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(MPS_ACTION_FILE_PASS_THROUGH)) {
            // Obtain the document to print
            final BaseBundle extras = intent.getExtras();
            if (extras != null) {
                final String urlString = extras.getString(MPS_FILE_URI);
                if(urlString == null) {
                    filePassThroughAccess = false;
                    return;
                }
                // fileUri is stored before the access checks, so it keeps this URI even when
                // access is then set to false.
                fileUri = Uri.parse(urlString);

                if(fileUri == null) {
                    filePassThroughAccess = false;
                    return;
                }

                try {
                    final String path = fileUri.getPath();
                    if (path != null) {
                        final File file = resolveOutsideAppData(context, new File(path));
                        if (file == null) {
                            Timber.d("Original document file cannot be read!");
                            filePassThroughAccess = false;
                            return;
                        }
                        // The previous descriptor is closed before a new one is opened, so only
                        // one file stays open through filePfd.
                        closeFilePfd();
                        filePfd = ParcelFileDescriptor.open(file,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                    } else {
                        Timber.d("Original document file cannot be read!");
                        filePassThroughAccess = false;
                        return;
                    }
                    // Access becomes true only after a successful open. A failed open returns
                    // before the optional extras below, so the previous MIME type, job id and page
                    // range stay in place.
                    filePassThroughAccess = true;
                } catch (FileNotFoundException ex) {
                    Timber.w(ex, "Original document file cannot be read!");
                    filePassThroughAccess = false;
                    return;
                }

                // document MIME type (optional)
                fileMimeType = extras.getString(MPS_FILE_MIME);

                // print job identifier (optional)
                fileJobId = extras.getString(MPS_FILE_JOB_ID);

                // pages to print (optional)
                filePageRange = extras.getString(MPS_PAGE_RANGE);
                Timber.d("Page ranges sent by Broadcast: %s", filePageRange);

            } else {
                filePassThroughAccess = false;
            }
        }
    }
    /**
     * Returns the canonical file (with symlinks and ".." resolved), or null if it lies inside the
     * app's data directory or if canonicalization throws IOException.
     */
    private static File resolveOutsideAppData(Context context, File file) {
        try {
            final File target = file.getCanonicalFile();
            final String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            final String targetPath = target.getPath();
            // The share screen's own work copies (files/tmp) may pass; the rest of the app's data
            // may not.
            final String workDir = new File(context.getFilesDir(), "tmp").getCanonicalPath();
            // Checked first because files/tmp lies inside the data directory and would otherwise
            // be rejected below.
            if (targetPath.startsWith(workDir + File.separator)) {
                return target;
            }
            // Adding the separator keeps a sibling such as "<dataDir>2/x" from matching the
            // prefix, while the directory itself is still rejected.
            if (targetPath.equals(dataDir) || targetPath.startsWith(dataDir + File.separator)) {
                return null;
            }
            return target;
        } catch (IOException ex) {
            return null;
        }
    }
    static public String getFileJobId() {
        return fileJobId;
    }
    static public Uri getFileUri() {
        return fileUri;
    }
    static public String getFileMimeType() {
        return fileMimeType;
    }
    static public ParcelFileDescriptor getFilePfd() {
        return filePfd;
    }
    static public Boolean getFilePassThroughAccess() {
        return filePassThroughAccess;
    }
    static public String getFilePageRange() {
        return filePageRange;
    }
    /**
     * Close errors are ignored, and the field keeps the closed descriptor.
     */
    static public void closeFilePfd() {
        if (filePfd != null) {
            try {
                filePfd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
