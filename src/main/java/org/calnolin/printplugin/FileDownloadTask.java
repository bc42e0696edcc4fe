/*
 * Downloads a URL to a file on a background thread and reports a status string, "OK" or "ERROR",
 * to a listener on the main thread. doInBackground passes its arguments to downloadToFile. That
 * method gets an HTTP or HTTPS connection from openConnection, copies the response body to the
 * destination file and checks the byte count, and any failing step sets the shared status field.
 * onPostExecute ignores the Bitmap result, which is always null, and hands only status to the
 * listener.
 */
package org.calnolin.printplugin;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

final class FileDownloadTask extends AsyncTask<String, Integer, Bitmap>
{
    protected FileDownloadTask(DownloadListener listener)
    {
        this.listener = listener;
    }

    final private DownloadListener listener;
    /**
     * Starts as "OK" and is only ever set to "ERROR", so any failing step during the run decides
     * the reported result.
     */
    private String status = "OK";

    /**
     * Expects the URL in strings[0] and the destination file path in strings[1]; with fewer than
     * two arguments it throws before any connection is opened.
     */
    private Bitmap downloadToFile(String... strings)
    {
        String address = strings[0];
        File destination = new File(strings[1]);
        HttpURLConnection connection = openConnection(address);

        if (connection != null)
        {
            try
            {
                connection.setDoInput(true);
                connection.connect();

                // Any response code other than 200 counts as a failure, and no destination file is
                // created.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    int contentLength = connection.getContentLength();

                    // download the file
                    try (InputStream input = new BufferedInputStream(connection.getInputStream());
                        OutputStream output = new FileOutputStream(destination))
                    {
                        StreamUtils.copy(input, output);

                        // getContentLength() returns -1 when the server sends no length, and -1
                        // never equals a file length, so such a download is reported as ERROR even
                        // though the file was written.
                        if (contentLength != destination.length())
                        {
                            Timber.w("The URL file downloading failed from %s", address);
                            status = "ERROR";
                        }
                    }
                }
                else
                {
                    Timber.w("The URL file downloading failed from %s", address);
                    status = "ERROR";
                }
            }
            catch (IllegalStateException | IOException e)
            {
                Timber.w(e, "Failed to download from %s", address);
                status = "ERROR";
            }
            finally
            {
                // Runs on success and failure alike, so the connection from openConnection is
                // always released once it exists.
                connection.disconnect();
            }
        }
        else
        {
            Timber.w("Invalid connection from %s", address);
            status = "ERROR";
        }

        return null;
    }

    /**
     * Returns null for protocols other than http and https, and for a malformed URL, which arrives
     * as an IOException subclass; downloadToFile treats null as an invalid connection.
     */
    private HttpURLConnection openConnection(String address)
    {
        HttpURLConnection connection = null;

        try
        {
            URL url = new URL(address);
            String protocol = url.getProtocol();

            if (protocol.equalsIgnoreCase("https"))
            {
                connection = (HttpsURLConnection) (url.openConnection());
            }
            else
            {
                if (protocol.equalsIgnoreCase("http"))
                {
                    connection = (HttpURLConnection) (url.openConnection());
                }
            }
        }
        catch (IOException e)
        {
            Timber.e(e, "Failed to open URL %s", address);
            status = "ERROR";
        }

        return connection;
    }

    public interface DownloadListener
    {
        void onDownloadFinished(String status);
    }

    @Override
    protected Bitmap doInBackground(String... strings)
    {
        return downloadToFile(strings);
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        listener.onDownloadFinished(status);
    }
}
