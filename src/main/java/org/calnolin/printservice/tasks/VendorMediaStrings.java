/*
 * Holds the shared media-strings cache and the helpers that download strings from a printer.
 * downloadByLanguage and downloadByUri each start a one-shot background executor and hand results
 * back through a main-looper Handler to a MediaStringsListener. fetchLines performs the HTTP or
 * HTTPS download itself, following a few redirects and returning the body as lines, with an empty
 * list meaning failure.
 */
package org.calnolin.printservice.tasks;

import android.net.SSLCertificateSocketFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import mediastrings.UriMediaStringsTask;

import org.calnolin.jni.WprintJni;

import timber.log.Timber;

/**
 * Downloads and caches the vendor media strings of a printer.
 */
public final class VendorMediaStrings
{
    /**
     * Define how large the cache can grow.
     */
    private static final int CACHE_LIMIT = 100;
    /**
     * Initialize cache.
     */
    public static final LruCache<String, List<String>> mediaStringsCache =
            new LruCache<>(CACHE_LIMIT);

    /**
     * Returns the body of uriString split into lines, or an empty list on any failure: unsupported
     * protocol, too many redirects, a redirect without Location, a non-200 status, or an I/O
     * error.
     */
    public static ArrayList<String> fetchLines(String uriString)
    {
        HttpURLConnection urlConnection = null;
        ArrayList<String> lines = new ArrayList<>();
        int redirectCount = 0;
        // Trace: the first request runs with count 0 and each 301 or 302 raises it, so after three
        // redirects the fourth loop pass stops before connecting, having made three requests.
        final int maxRedirects = 3;

        try
        {
            while (true)
            {
                if (redirectCount >= maxRedirects)
                {
                    Timber.e("Too many redirects encountered; giving up.");
                    break;
                }

                //----------------------
                // Open URL connection
                //----------------------
                Timber.d("Fetch strings from %s", uriString);

                URL targetURL = new URL(uriString);
                String protocol = targetURL.getProtocol();

                // The protocol test ignores case, so "HTTPS" and "https" both take the TLS path;
                // any scheme other than http or https ends the loop with no lines.
                if (protocol.equalsIgnoreCase("https"))
                {
                    HttpsURLConnection httpsUrlConnection =
                            (HttpsURLConnection) targetURL.openConnection();

                    urlConnection = httpsUrlConnection;

                    //----------------------
                    // Use the default SSL socket factory and accept any hostname
                    //----------------------
                    SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0, null);
                    httpsUrlConnection.setSSLSocketFactory(factory);
                    httpsUrlConnection.setHostnameVerifier(new AcceptAllHostnameVerifier());
                }
                else if (protocol.equalsIgnoreCase("http"))
                {
                    urlConnection = (HttpURLConnection) targetURL.openConnection();
                }
                else
                {
                    Timber.d("Unknown protocol %s", protocol);
                    break;
                }

                urlConnection.setDoInput(true);
                // Each blocking read waits at most 5000 ms before throwing; the catch turns that
                // timeout into an empty result.
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();
                Timber.d("Received response code: %d", urlConnection.getResponseCode());

                int status = urlConnection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                {
                    //----------------------
                    // Handle redirect status
                    //----------------------
                    if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                            status == HttpURLConnection.HTTP_MOVED_TEMP)
                    {
                        // Only 301 and 302 are followed; other 3xx codes such as 307 fall through
                        // to the give-up break.
                        String location = urlConnection.getHeaderField("Location");
                        if (location == null)
                        {
                            break;
                        }
                        URL base = new URL(uriString);
                        URL next = new URL(base, location);  // Deal with relative URLs.
                        uriString = next.toExternalForm();
                        Timber.d("Redirect to: %s", uriString);
                        redirectCount++;
                        // The current connection is closed here because the next pass reassigns
                        // urlConnection, and finally only disconnects the last one.
                        urlConnection.disconnect();
                        continue;
                    }

                    // Give up on any other response code
                    break;
                }

                //----------------------
                // Open connection input stream
                //----------------------
                try (InputStream inputStream = urlConnection.getInputStream();
                     BufferedReader reader = new BufferedReader(
                             new InputStreamReader(inputStream)))
                {
                    String line;
                    // readLine strips line terminators; a 200 response with an empty body yields
                    // an empty list, which callers treat as failure.
                    while ((line = reader.readLine()) != null)
                    {
                        Timber.d("Read line: %s", line);
                        lines.add(line);
                    }
                }

                // After a successful read the loop ends; the while only repeats for redirects.
                break;
            }
        }
        catch (IOException | IllegalStateException exception)
        {
            Timber.e(exception, "Failed to download strings: ", exception);
            // Clearing makes a download that failed mid-body look the same as one that never
            // started, so partial lines are never returned or cached.
            lines.clear();
        }
        finally
        {
            if (urlConnection != null)
            {
                // Disconnects whichever connection was opened last, including after an exception.
                urlConnection.disconnect();
            }
        }

        return lines;
    }

    //==========================================================================
    // Public Helper Methods
    //==========================================================================

    /**
     * Fetch the media strings for the first of the given languages that yields any.
     *
     * @param address   Address of the printer.
     * @param port      Port number.
     * @param resource  Resource path on the printer.
     * @param uriScheme URI scheme of the printer.
     * @param authToken Authentication token.
     * @param language  Languages to try, in order.
     * @param listener  Listener notified with the downloaded strings.
     */
    public static void downloadByLanguage(String address,
                                          int port,
                                          String resource,
                                          String uriScheme,
                                          String authToken,
                                          List<String> language,
                                          MediaStringsListener listener)
    {
        Timber.v("VendorMediaStrings.downloadByLanguage(%s://%s:%d/%s)", uriScheme, address, port, resource);
        // A new single-thread executor per call; shutdown right after execute lets the queued
        // fetch finish and then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so listener callbacks run on the main thread whatever thread
        // called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call creates its own WprintJni instance for the native strings-URI lookup.
        WprintJni wprintJni = new WprintJni();
        LanguageStringsFetcher languageStringsFetcher = new LanguageStringsFetcher(language,
                                                                                   address,
                                                                                   port,
                                                                                   handler,
                                                                                   listener,
                                                                                   wprintJni,
                                                                                   resource,
                                                                                   uriScheme,
                                                                                   authToken);
        executor.execute(languageStringsFetcher);
        executor.shutdown();
    }

    /**
     * Downloads the string list at the address provided.
     *
     * @param address  URL of the strings to download.
     * @param listener Which listener to notify when the download results.
     */
    public static void downloadByUri(String address, MediaStringsListener listener)
    {
        Timber.v("VendorMediaStrings.downloadByUri(%s)", address);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The main-looper handler and listener are passed as they are, so any callback the task
        // posts through that handler runs on the main thread.
        UriMediaStringsTask task = new UriMediaStringsTask(address, handler, listener, 1);
        executor.execute(task);
        executor.shutdown();
    }

    //==========================================================================
    // Interfaces
    //==========================================================================

    public interface MediaStringsListener
    {
        /**
         * Called on the handler's thread with the downloaded or cached list, which may be the
         * cache's own entry.
         */
        void onMediaStringsAvailable(List<String> mediaStrings);

        /**
         * Called when no language produced strings; a LanguageStringsFetcher run that completes
         * posts one of these two callbacks.
         */
        void onMediaStringsUnavailable();
    }
}
