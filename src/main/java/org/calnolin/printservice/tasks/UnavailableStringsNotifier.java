/*
 * Runnable that tells a MediaStringsListener no media strings could be obtained;
 * LanguageStringsFetcher posts it after every language fails or when the language list is empty.
 */
package org.calnolin.printservice.tasks;

public final class UnavailableStringsNotifier implements Runnable
{

    public final VendorMediaStrings.MediaStringsListener listener;

    public UnavailableStringsNotifier(VendorMediaStrings.MediaStringsListener listener_, int mode_)
    {
        this.mode = mode_;
        this.listener = listener_;
    }

    @Override
    public void run()
    {
        VendorMediaStrings.MediaStringsListener listener = this.listener;

        switch(mode)
        {
            default:
            // Runs on the thread of the Handler it was posted to.
            listener.onMediaStringsUnavailable();
            break;

            case 0: // '\0'
            listener.onMediaStringsUnavailable();
            break;
        }
    }

    private final int mode;
}
