/*
 * Downloads a printer icon in the background and passes it to a callback on the main thread.
 * doInBackground reads one URL and returns a cached bitmap when there is one. Otherwise it opens
 * an http or https connection, decodes the body of a 200 response and caches the result.
 * onPostExecute then calls onIconLoaded for a bitmap or onIconFailed for null. Every failure
 * (empty URL, other scheme, non-200 status, undecodable body, I/O error) ends in null, so the
 * caller sees each one as onIconFailed.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import timber.log.Timber;

final class IconFetchTask extends AsyncTask<String, Void, Bitmap> { // <params, progress, result>

    /**
     * Shared by all tasks and keyed by the URL string. LruCache counts each entry as one by
     * default, so this holds up to ten bitmaps and evicts the least recently used. Only successful
     * decodes are stored, so a failed URL is fetched again on the next request.
     */
    private static LruCache<String, Bitmap> iconCache = new LruCache<>(10);

    public interface IconCallback {

        void onIconLoaded(Bitmap icon);

        void onIconFailed();

    }

    private IconCallback callback;

    protected IconFetchTask(IconCallback callback) {
        this.callback = callback;
    }

    @Override
    @SuppressLint("SSLCertificateSocketFactoryGetInsecure")
    protected final Bitmap doInBackground(String... params) {
        // Only the first argument is read; any further URLs passed to execute are ignored.
        String iconUrl = params[0];
        if (TextUtils.isEmpty(iconUrl)) {
            return null;
        } else {
            Bitmap icon = iconCache.get(iconUrl);
            if (icon == null) {
                HttpURLConnection urlConnection = null;
                try {
                    Timber.d("Fetching icon from %s", iconUrl);
                    URL url = new URL(iconUrl);
                    String protocol = url.getProtocol();
                    if (protocol.equalsIgnoreCase("https")) {
                        // For icons over https, we skip certificate validation
                        HttpsURLConnection sslConnection = (HttpsURLConnection) url.openConnection();
                        sslConnection.setSSLSocketFactory(SSLCertificateSocketFactory.getInsecure(0, null));
                        sslConnection.setHostnameVerifier(new HostnameVerifier() {
                            @Override
                            @SuppressLint("BadHostnameVerifier")
                            public final boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        });
                        urlConnection = sslConnection;
                    } else if (protocol.equalsIgnoreCase("http")) {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    } else {
                        // Any scheme other than http or https returns null without opening a
                        // connection; the finally block then finds a null connection and skips
                        // disconnect.
                        return null;
                    }

                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    Timber.d("Connected with %d", urlConnection.getResponseCode());

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream is = urlConnection.getInputStream()) {
                            icon = BitmapFactory.decodeStream(is);
                        }
                    }

                    // A non-200 status, or a body BitmapFactory cannot decode, leaves icon null;
                    // that null is returned but not cached.
                    if (icon != null) {
                        iconCache.put(iconUrl, icon);
                    }

                    return icon;
                } catch (IllegalStateException | IOException e) {
                    // A malformed URL is also an IOException, so it lands here; execution then
                    // reaches the final return with icon still null.
                    Timber.e(e, "Failed to download printer icon");
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            } else {
                Timber.d("Returning cached icon for %s", iconUrl);
            }
            return icon;
        }
    }

    @Override
    protected final void onPostExecute(Bitmap icon) {
        super.onPostExecute(icon);

        if (icon != null) {
            callback.onIconLoaded(icon);
        } else {
            callback.onIconFailed();
        }
    }

}
