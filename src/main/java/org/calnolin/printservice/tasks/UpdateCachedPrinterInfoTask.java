/*
 * Merges media and tray information from a request's extras into the cached printer capabilities
 * found under a cache key. Each field is compared with the cached value and replaced only when it
 * differs; if anything changed, the full capabilities bundle plus the printer URI is returned in a
 * capabilities intent, otherwise the task returns null.
 */
package org.calnolin.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;

import org.calnolin.common.PrinterInfo;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.WprintJni;
import org.calnolin.jni.WprintPrinterCapabilities;
import org.calnolin.printservice.WprintService;

import timber.log.Timber;

/**
 * Task that updates the cached printer capabilities.
 */
public class UpdateCachedPrinterInfoTask extends AbstractPrinterInfoTask
{
    public UpdateCachedPrinterInfoTask(ServiceMessage message,
                                       WprintService service,
                                       WprintJni jni)
    {
        super(message, service, jni);
    }

    //region AsyncTask

    @Override
    public Intent doInBackground(Void... params)
    {
        boolean updated = false;
        if (extras == null)
        {
            return null;
        }

        // The cache key falls back to the printer address when the capabilities-cache-key extra is
        // absent or null.
        String cacheKey = extras.getString("capabilities-cache-key", extras.getString("printer-address"));
        int[] mediaSizesNames = extras.getIntArray("media-size-name");
        int[] readyMediaSizes = extras.getIntArray("ready-media-sizes");
        int[] mediaSizeInTray = extras.getIntArray("media-size-input-tray");
        String mediaDefault = extras.getString("media-default");
        String[] inputTray = extras.getStringArray("input-tray");
        String[] mediaTypeInTray = extras.getStringArray("media-type-input-tray");

        // Nothing is cached under this key, so there is nothing to compare and no intent is
        // produced.
        PrinterInfo capabilities = getCachedPrinterInfo(cacheKey);
        if (capabilities == null)
        {
            return null;
        }

        //----------------------
        // Check if the cached printer capabilities need to be updated
        //----------------------
        WprintPrinterCapabilities printerCaps = (WprintPrinterCapabilities) capabilities.getPrinterCaps();
        // Arrays.equals treats two nulls as equal and null against non-null as different, so a
        // missing extra counts as a change when the cache holds a value, and the setter then
        // receives null.
        if (!Arrays.equals(mediaSizesNames, printerCaps.getMediaSizeNames()))
        {
            printerCaps.setMediaSizeNames(mediaSizesNames);
            updated = true;
        }

        if (!Arrays.equals(readyMediaSizes, printerCaps.getReadyMediaSizes()))
        {
            printerCaps.setReadyMediaSizes(readyMediaSizes);
            updated = true;
        }

        if (!Arrays.equals(mediaSizeInTray, printerCaps.getMediaSizeInTray()))
        {
            printerCaps.setMediaSizeInTray(mediaSizeInTray);
            updated = true;
        }

        // TextUtils.equals compares by content and accepts nulls, e.g. cached "x" and extra "x"
        // leave updated unchanged, while null against "x" marks a change.
        if (!TextUtils.equals(mediaDefault, printerCaps.getMediaDefault()))
        {
            printerCaps.setMediaDefault(mediaDefault);
            updated = true;
        }

        if (!Arrays.equals(inputTray, printerCaps.getInputTray()))
        {
            printerCaps.setInputTray(inputTray);
            updated = true;
        }

        if (!Arrays.equals(mediaTypeInTray, printerCaps.getMediaTypeInTray()))
        {
            printerCaps.setMediaTypeInTray(mediaTypeInTray);
            updated = true;
        }

        if (updated)
        {
            //----------------------
            // Broadcast the updated capabilities
            //----------------------
            Timber.d("Cached printer info updated.");

            Bundle capabilitiesBundle = printerCaps.getPrinterCapabilities();
            // The printer URI is added to the same bundle under printer-uri, next to the
            // capability fields.
            capabilitiesBundle.putParcelable("printer-uri", capabilities.getUri());

            Intent returnIntent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES").putExtras(capabilitiesBundle);
            return returnIntent;
        }

        return null;
    }

    //endregion
}
