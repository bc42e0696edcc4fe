/*
 * Runnable that hands a list of media strings, found in VendorMediaStrings.mediaStringsCache by
 * LanguageStringsFetcher, to a MediaStringsListener. It is posted to a Handler, so run executes on
 * that handler's thread, which is the main looper when started through downloadByLanguage.
 */
package org.calnolin.printservice.tasks;

import android.util.LruCache;

import java.util.List;

public final class CachedStringsNotifier implements Runnable
{

    public final List list;
    public final VendorMediaStrings.MediaStringsListener listener;

    public CachedStringsNotifier(VendorMediaStrings.MediaStringsListener listener, List list, int mode)
    {
        this.mode = mode;
        this.listener = listener;
        this.list = list;
    }

    @Override
    public void run()
    {
        VendorMediaStrings.MediaStringsListener listener = this.listener;
        List list = this.list;

        switch(mode)
        {
            default:
            {
                LruCache<String, List<String>> cache = VendorMediaStrings.mediaStringsCache;
                // The list is the object the LruCache returned, so a listener that modifies it
                // also changes the cached entry seen by later hits.
                listener.onMediaStringsAvailable(list);
                break;
            }

            case 0: // '\0'
            {
                LruCache<String, List<String>> cache = VendorMediaStrings.mediaStringsCache;
                listener.onMediaStringsAvailable(list);
                break;
            }
        }
    }

    private final int mode;
}
