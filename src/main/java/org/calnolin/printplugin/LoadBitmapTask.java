/*
 * Reads an image from a content Uri off the main thread in two passes: first only its bounds, then
 * its pixels at a power-of-two reduction. On the main thread it then hands the bitmap to
 * PrintHelper, fitted to the page and oriented by the image's shape. A read failure yields null,
 * which onPostExecute turns into the error text for the callback.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.print.PrintHelper;

import java.io.IOException;
import java.io.InputStream;

import org.calnolin.common.CoroutinesAsyncTask;

import timber.log.Timber;

/**
 * Decodes a shared image in the background and prints it through PrintHelper. The callback gets an
 * empty result once the print dialog is done with the image, or the error text when it can't be
 * read.
 */
public final class LoadBitmapTask extends CoroutinesAsyncTask<Uri, Void, Bitmap> {
    public final Context context;
    public final String documentName;
    public final DisplayMetrics displayMetrics;
    public final SplitInstallHelper.SplitInstallCallback callback;

    public LoadBitmapTask(Context context, String documentName, DisplayMetrics displayMetrics,
                          SplitInstallHelper.SplitInstallCallback callback) {
        this.context = context;
        this.documentName = documentName;
        this.displayMetrics = displayMetrics;
        this.callback = callback;
    }

    @Override
    public Bitmap doInBackground(Uri... uris) {
        // Only the first Uri is read, so execute must be given at least one.
        Uri uri = uris[0];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Non-positive bounds mean the stream held no decodable image, and the null result
            // leads to the reading error.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Keeps the decoded image within twice the screen's longer side, halving as needed.
            int limit = 2 * Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int sampleSize = 1;
            // For example, a 1080x2400 screen gives a limit of 4800, and a 6000x4000 image needs a
            // sampleSize of 2, since 6000/2 = 3000 fits. A zero limit ends the loop at once.
            while (limit > 0 && Math.max(options.outWidth, options.outHeight) / sampleSize > limit) {
                sampleSize *= 2;
            }
            // Fresh options clear inJustDecodeBounds, and the stream is opened again because the
            // first pass consumed it.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            Timber.e(e, "Could not read the image %s", uri);
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            callback.handleShareResult(context.getString(R.string.calnolin_image_reading_error));
            return;
        }
        PrintHelper printHelper = new PrintHelper(context);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        // An image wider than it is tall prints landscape; a square one prints portrait.
        printHelper.setOrientation(bitmap.getWidth() > bitmap.getHeight()
                ? PrintHelper.ORIENTATION_LANDSCAPE : PrintHelper.ORIENTATION_PORTRAIT);
        // The empty string reports success once the print flow is done with the bitmap.
        printHelper.printBitmap(documentName, bitmap, () -> callback.handleShareResult(""));
    }
}
