/*
 * Background job that resolves and downloads a printer's media strings, trying each requested
 * language in order until one yields lines. For each language it checks
 * VendorMediaStrings.mediaStringsCache first, then asks the native layer for the strings URI and
 * downloads it with VendorMediaStrings.fetchLines, caching any non-empty result. Each run that
 * completes posts one notifier to the handler: cached, fetched or unavailable.
 */
package org.calnolin.printservice.tasks;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.calnolin.jni.WprintJni;

import timber.log.Timber;

public final class LanguageStringsFetcher implements Runnable
{

    public final List languages;
    public final String host;
    public final int port;
    public final WprintJni jni;
    public final String ippResource;
    public final String uriScheme;
    public final String authToken;
    public final Handler handler;
    public final VendorMediaStrings.MediaStringsListener listener;

    public LanguageStringsFetcher(List languages,
                                  String host,
                                  int port,
                                  Handler handler,
                                  VendorMediaStrings.MediaStringsListener listener,
                                  WprintJni jni,
                                  String ippResource,
                                  String uriScheme,
                                  String authToken)
    {
        this.languages = languages;
        this.host = host;
        this.port = port;
        this.handler = handler;
        this.listener = listener;
        this.jni = jni;
        this.ippResource = ippResource;
        this.uriScheme = uriScheme;
        this.authToken = authToken;
    }

    @Override
    public void run()
    {
        final String address = host;
        final int port = this.port;
        final WprintJni jni = this.jni;
        final String resource = ippResource;
        final String uriScheme = this.uriScheme;
        final String authToken = this.authToken;
        for (Object language : languages)
        {
            //----------------------
            // Fetch printer-strings with requested language
            //----------------------
            String lang = (String) language;
            String lookup = address + ":" + port + ":" + lang;
            List<String> strings = VendorMediaStrings.mediaStringsCache.get(lookup);
            if (strings != null)
            {
                Timber.d("Returning cached result for language %s", lang);
                // A hit ends the whole run and later languages are not tried; a hit on a later
                // language is only reached after every earlier language failed to resolve or
                // download.
                handler.post(new CachedStringsNotifier(listener, strings, 1));
                return;
            }

            //----------------------
            // Make queries and look for first non-empty result
            //----------------------
            Timber.d("Fetch printer-strings-uri for language %s", lang);
            String printerStringsUri =
                    jni.callNativeGetStringsUriForLanguage(lang, "", address, port, resource, uriScheme, authToken);
            // An empty or null URI means no strings URI for this language; the loop moves on to
            // the next language without touching the cache.
            if (TextUtils.isEmpty(printerStringsUri))
            {
                Timber.e("Failed to get printer-strings-uri for language %s", lang);
                continue;
            }

            Timber.d("Resolved printer-strings-uri %s for lang %s", printerStringsUri, lang);
            ArrayList<String> lines = VendorMediaStrings.fetchLines(printerStringsUri);
            // An empty list is fetchLines' failure result, so it is never cached and the next
            // language is tried; a later call will attempt that download again.
            if (!lines.isEmpty())
            {
                VendorMediaStrings.mediaStringsCache.put(lookup, lines);
                handler.post(new FetchedStringsNotifier(listener, lines, 1));
                return;
            }
        }

        //----------------------
        // All attempts have failed
        //----------------------
        handler.post(new UnavailableStringsNotifier(listener, 1));
    }
}
