/*
 * Runnable that serves one URL's media strings. It checks the shared cache first, otherwise it
 * fetches the lines and caches a non-empty result. Each run posts exactly one notifier to the
 * handler: cached, fetched or unavailable.
 */
package mediastrings;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.printservice.tasks.CachedStringsNotifier;
import org.calnolin.printservice.tasks.FetchedStringsNotifier;
import org.calnolin.printservice.tasks.UnavailableStringsNotifier;
import org.calnolin.printservice.tasks.VendorMediaStrings;

/**
 * Fetches the media strings a printer serves at a URL and tells the listener on the handler's
 * thread. Results are kept in VendorMediaStrings' cache under the URL.
 */
public final class UriMediaStringsTask implements Runnable {
    public final String url;
    public final Handler handler;
    public final VendorMediaStrings.MediaStringsListener listener;
    /**
     * Passed unchanged to whichever notifier is posted.
     */
    private final int mode;

    public UriMediaStringsTask(String url, Handler handler,
                               VendorMediaStrings.MediaStringsListener listener, int mode) {
        this.url = url;
        this.handler = handler;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public void run() {
        // A cache hit skips the network fetch.
        List<String> strings = VendorMediaStrings.mediaStringsCache.get(url);
        if (strings != null) {
            handler.post(new CachedStringsNotifier(listener, strings, mode));
            return;
        }
        ArrayList<String> lines = VendorMediaStrings.fetchLines(url);
        // An empty fetch is not cached, so a later run for the same URL fetches again.
        if (lines.isEmpty()) {
            handler.post(new UnavailableStringsNotifier(listener, mode));
        } else {
            // The result is cached before it is posted, so runs that start after this point find
            // it.
            VendorMediaStrings.mediaStringsCache.put(url, lines);
            handler.post(new FetchedStringsNotifier(listener, lines, mode));
        }
    }
}
