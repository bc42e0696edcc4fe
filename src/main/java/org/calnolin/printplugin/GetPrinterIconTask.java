/*
 * Downloads a printer icon bitmap on a background thread and reports the outcome to a listener on
 * the UI thread. doInBackground takes the first URI and checks a static LRU cache that every task
 * instance shares. Only on a miss does it open an HTTP or HTTPS connection, decode a 200 response
 * into a Bitmap and cache it. onPostExecute then calls exactly one of the two listener methods,
 * depending on whether a bitmap came back.
 */
package org.calnolin.printplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class GetPrinterIconTask extends AsyncTask<String, Void, Bitmap> {
    private static final String LOG_TAG = "GetPrinterIconTask";
    /**
     * LruCache's default sizeOf counts entries, so this keeps at most 10 icons keyed by their full
     * URI string and evicts the least recently used one.
     */
    private static final int ICON_CACHE_SIZE = 10;
    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    /**
     * Called from onPostExecute without a null check, so the constructor must be given a non-null
     * listener.
     */
    DownloadPrinterIconListener mDownloadPrinterIconListener;

    //initialize icons cache
    private static LruCache<String, Bitmap> mPrinterIconCache = new LruCache<>(ICON_CACHE_SIZE);

    public interface DownloadPrinterIconListener {
        void onPrinterIconAvailable(Bitmap bitmap);
        void onPrinterIconUnavailable();
    }

    public GetPrinterIconTask(DownloadPrinterIconListener downloadPrinterIconListener) {
        mDownloadPrinterIconListener = downloadPrinterIconListener;
    }

    // Actual download method
    @Override
    protected Bitmap doInBackground(String... uri) {
        // Only the first argument is used; calling execute with no arguments would throw
        // ArrayIndexOutOfBoundsException here.
        String iconURI = uri[0];
        Bitmap bmpIcon = null;
        //return immediately if url is empty
        if (TextUtils.isEmpty(iconURI))
            return bmpIcon;

        //check if the icon is already cached
        bmpIcon = mPrinterIconCache.get(iconURI);
        //download icon only if it is not cached
        if (bmpIcon == null) {
            // Declared outside the try so the finally block can disconnect it after success,
            // failure or the early return below, where it is still null.
            HttpURLConnection con = null;

            try {
                URL url = new URL(iconURI);
                String protocol = url.getProtocol();
                if (protocol.equalsIgnoreCase(HTTPS)) {
                    con = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection) con).setSSLSocketFactory(SSLCertificateSocketFactory.getInsecure(0, null));
                    ((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            //Allowing connections to printer icon URL without hostname verification
                            return true;
                        }
                    });
                } else if (protocol.equalsIgnoreCase(HTTP)) {
                    con = (HttpURLConnection) url.openConnection();
                } else {
                    // Any other scheme, for example ftp, yields null without caching, so the
                    // listener receives onPrinterIconUnavailable.
                    return null;
                }

                con.setDoInput(true);
                con.connect();

                // A non-200 status leaves bmpIcon null, so nothing is cached and the next request
                // for this URI downloads again.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = con.getInputStream();
                    // decodeStream returns null for data it cannot decode as an image, which also
                    // skips caching.
                    bmpIcon = BitmapFactory.decodeStream(in);
                    in.close();
                }

                //caching printer icon
                if (bmpIcon != null)
                    mPrinterIconCache.put(iconURI, bmpIcon);

            } catch (IllegalStateException | IOException e) {
                // MalformedURLException is an IOException, so a malformed URI string also lands
                // here and the task returns null.
                Log.e(LOG_TAG, "Failed to download printer icon", e);
            } finally {
                if (con != null)
                    con.disconnect();
            }
        }
        return bmpIcon;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        super.onPostExecute(bm);
        // A null result covers an empty URI, an unsupported scheme, an error status, undecodable
        // data and caught exceptions.
        if (bm != null) {
            mDownloadPrinterIconListener.onPrinterIconAvailable(bm);
        } else {
            mDownloadPrinterIconListener.onPrinterIconUnavailable();
        }
    }

}
