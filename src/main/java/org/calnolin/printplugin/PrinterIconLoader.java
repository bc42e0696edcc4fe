/*
 * Downloads a printer's icon off the main thread and shows it in the printer info screen, or shows
 * a bundled printer drawable when no bitmap results. Only http and https URLs are fetched; an
 * empty URL or any other scheme yields null. Bitmaps go into a static cache shared by all tasks
 * and keyed by URL. onPostExecute casts the callback to PrinterInfoHandler.IconListener, so that
 * is the only kind of callback the constructor accepts.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.SSLCertificateSocketFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.calnolin.common.CoroutinesAsyncTask;

import timber.log.Timber;

import app.ui2.AllowAllHostnameVerifier;

public final class PrinterIconLoader extends CoroutinesAsyncTask<String, Void, Bitmap> {
    /**
     * With the default entry size of one, this cache holds ten bitmaps and evicts the least
     * recently used one.
     */
    public static final LruCache<String, Bitmap> iconCache = new LruCache<>(10);
    public final IconCallback callback;
    public final boolean useCacheOnly;

    public PrinterIconLoader(PrinterInfoHandler.IconListener callback, boolean useCacheOnly) {
        this.callback = callback;
        this.useCacheOnly = useCacheOnly;
    }

    @Override
    @SuppressLint("SSLCertificateSocketFactoryGetInsecure")
    public Bitmap doInBackground(String[] iconUrl) {
        String url = iconUrl[0];
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // When useCacheOnly is true, the cache is bypassed: every call downloads the icon, and the
        // result is not stored.
        Bitmap icon = useCacheOnly ? null : iconCache.get(url);
        if (icon != null) {
            Timber.d("Returning cached icon for %s", url);
        } else {
            HttpURLConnection connection = null;
            try {
                Timber.d("Fetching icon from %s", url);
                // A malformed URL throws a MalformedURLException, which is an IOException, so it
                // is logged below and the result is null.
                URL connUrl = new URL(url);
                String protocol = connUrl.getProtocol();
                if (protocol.equalsIgnoreCase("https")) {
                    HttpsURLConnection sslConn = (HttpsURLConnection) connUrl.openConnection();
                    sslConn.setSSLSocketFactory(
                            SSLCertificateSocketFactory.getInsecure(0, null));
                    sslConn.setHostnameVerifier(new AllowAllHostnameVerifier());
                    connection = sslConn;
                } else if (protocol.equalsIgnoreCase("http")) {
                    connection = (HttpURLConnection) connUrl.openConnection();
                } else {
                    return null;
                }
                connection.setDoInput(true);
                connection.connect();

                // Any code other than 200 leaves the icon null, which leads to the fallback
                // drawable.
                int responseCode = connection.getResponseCode();
                Timber.d("Connected with %d", responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (InputStream inputStream = connection.getInputStream()) {
                        // decodeStream returns null when the bytes are not a decodable image, in
                        // which case nothing is cached.
                        icon = BitmapFactory.decodeStream(inputStream);
                    }
                }
                if (icon != null && !useCacheOnly) {
                    iconCache.put(url, icon);
                }
            } catch (IllegalStateException | IOException e) {
                Timber.e(e, "Failed to download printer icon");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return icon;
    }

    /**
     * Both branches make the icon view visible; a null bitmap shows the bundled printer drawable.
     */
    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (bitmap != null) {
            PrinterInfoHandler.IconListener listener = (PrinterInfoHandler.IconListener) callback;
            listener.handler.activity.printerIcon.setImageBitmap(bitmap);
            listener.handler.activity.printerIcon.setVisibility(View.VISIBLE);
        } else {
            PrinterInfoHandler.IconListener listener = (PrinterInfoHandler.IconListener) callback;
            listener.handler.activity.printerIcon.setImageResource(R.drawable.ic_calnolin_printer);
            listener.handler.activity.printerIcon.setVisibility(View.VISIBLE);
        }
    }

    public interface IconCallback {
    }
}
