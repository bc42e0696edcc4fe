/*
 * Finds where a URL redirects and hands that location to the share activity. In the background it
 * requests the URL with redirects turned off and reads the Location header. On the main thread it
 * loads that location into the activity's web view and sets up its client, or finishes the
 * activity with a download error when there is none.
 */
package org.calnolin.printplugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.calnolin.common.CoroutinesAsyncTask;

import timber.log.Timber;

/**
 * Expands a URL by reading the location it redirects to
 */
public final class UrlExpandTask extends CoroutinesAsyncTask<String, Void, String> {
    /**
     * Typed as the empty ExpandHost but set only from a ShareToPrintActivity, so onPostExecute
     * casts it back.
     */
    public final ExpandHost m_host;

    /**
     * Host that receives the expanded URL
     */
    public interface ExpandHost {

    }

    public UrlExpandTask(ShareToPrintActivity host) {
        m_host = host;
    }

    @Override
    public final String doInBackground(String... params) {
        String url = params[0];
        HttpURLConnection urlConnection = null;
        String result = null;

        try {
            URL expandUrl = new URL(url);
            urlConnection = (HttpURLConnection) expandUrl.openConnection();

            if (urlConnection != null) {
                // Redirects must be turned off before the request is sent; getHeaderField then
                // sends it, so the redirect's own Location is read instead of followed. A response
                // that is not a redirect usually has no Location, giving null.
                urlConnection.setInstanceFollowRedirects(false);
                result = urlConnection.getHeaderField("Location");
            } else {
                Timber.w("Invalid connection from %s", url);
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException, so it lands here too and leaves result null.
            Timber.e("Failed to open URL %s", url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    public final void onPostExecute(String location) {
        ((ShareToPrintActivity) m_host).mCrashlytics.log("onUrlExpandTaskDone() result = " + location);

        // null covers both a missing header and any failure in the background step.
        if (location != null) {
            ((ShareToPrintActivity) m_host).mWebView.loadUrl(location);
            ((ShareToPrintActivity) m_host).setupWebViewClient();
        } else {
            ((ShareToPrintActivity) m_host)
                    .finishError(((ShareToPrintActivity) m_host)
                            .getString(R.string.calnolin_web_downloading_error));
        }
    }
}
