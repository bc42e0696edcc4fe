/*
 * Collects a printer's capabilities in fields and turns them into an Android Bundle keyed by
 * string names when getPrinterCapabilities is called. Boolean flags and integer codes become lists
 * of names through WprintMappings. Tray descriptor strings are summed into capacity values, and
 * the per-tray media arrays are merged index by index. The URI getters parse the stored strings
 * and return null when a string is null or empty. Every field is read only when the Bundle is
 * built, so the fields must be filled in before that call.
 */
package org.calnolin.jni;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.calnolin.common.PrinterCapabilities;

public final class WprintPrinterCapabilities implements PrinterCapabilities {
    private String mPrinterUri;
    private String mPrinterName;
    private String mPrinterUuid;
    private boolean mMandateJobPassword;
    private boolean mMandateAccountid;
    private boolean mMandateAccountuserid;
    private boolean mCanPinprint;
    /**
     * Only the first element is read, as the password length, so the array must be non-null and
     * hold at least one value by the time the Bundle is built.
     */
    private int[]   mSupportedMaxPinLength;
    private boolean mCanAccounting;

    private boolean mCanPrintColor;
    private boolean mCanSsl;
    private int  mPrintQualityDefault;

    /**
     * Paper size codes, not names; WprintMappings.getPaperSizeNames turns them into names for the
     * Bundle.
     */
    private int[]   mSupportedMediaSizes;
    private int[]   mAdditionalMediaSizes;
    private int[]   mSupportedMediaTypes;

    private boolean mSupportCollate;
    private boolean mCollateDefault;

    private int mFinishingsColSupported;
    private int[]   mSupportedFinishings;

    private int[]   mSupportedNumberUp;
    private int mNumberUpDefault;

    private boolean mSupportsQualityDraft;
    private boolean mSupportsQualityNormal;
    private boolean mSupportsQualityHigh;

    private int[]   mSupportedPrintOrder;
    private int mPrintOrderDefault;

    private String[]   mSupportedOutputTrays;
    private int[]   mFaceUpDownStatus;
    private String mOutputTrayDefault;

    private boolean mCanCopy;
    private boolean mIsSupported;

    private boolean mCanAuthenticate;
    private String mAuthType;
    private boolean mCanDuplex;

    private String mPrinterMake;
    private String mPrinterLocation;
    private String mSuppliesUri;

    private String mSecurePrinterUri;
    private boolean mCanCancel;

    private boolean mCanPrintBorderless;
    private boolean mSupportsJobPagesPerSet;

    private boolean mHasFacedownTray;
    private boolean mHasPhotoTray;
    private String mCalnolinCertification;
    private String mPrintWfds;

    private String[] mPrinterIconUris;
    private String[] mMarkerTypes;
    private String[] mMarkerNames;
    private String[] mMarkerColors;
    private int[]   mMarkerLowLevel;
    private int[]   mMarkerHighLevel;
    private int[]   mMarkerLevel;
    private byte[]  mCertificate;

    private int mSpoolerSize;

    private String[] mSupportedMediaTrays;
    private int[]   mUnupportedDuplexSizes;

    private String mPrinterDnsSdName;
    private int    mPrinterTopMargin;
    private int    mPrinterBottomMargin;
    private int    mPrinterLeftMargin;
    private int    mPrinterRightMargin;
    /**
     * Written to the Bundle as the string "T" or "F", not as a boolean.
     */
    private boolean mMultipleDocumentHandling;
    private String mMediaDefault;
    /**
     * Each entry is a semicolon-separated list of settings, and getMaxCapacity reads its
     * maxcapacity setting.
     */
    private String[] mPrinterOutputTrays;
    private String[] mPrinterInputTrays;

    private String[] mPrinterStringsLanguagesSupported;
    private String   mPrinterStringsUri;
    private String[] mSupportedMimeTypes;
    private byte[]   mNativeData;

    private String[] mMediaTypeInTray;
    /**
     * Read in parallel with mInputTray and mReadyMediaSizes, index by index, when
     * media-size-input-tray is built.
     */
    private int[]    mMediaSizeInTray;
    private String[] mInputTray;
    private int[]    mReadyMediaSizes;

    public WprintPrinterCapabilities() {}

    /**
     * Boxes each value into a new list in the same order. A null array throws
     * NullPointerException, so every array passed here must be set before getPrinterCapabilities
     * runs.
     */
    private ArrayList<Integer> convertToArrayList(int[] theseValues) {
        ArrayList<Integer> outputArrayList = new ArrayList<Integer>();
        for(int theseValue : theseValues) {
            outputArrayList.add(theseValue);
        }
        return outputArrayList;
    }

    /**
     * The copy gives a growable ArrayList, which putStringArrayList needs; Arrays.asList alone
     * returns a fixed-size view. A null array throws NullPointerException.
     */
    private ArrayList<String> convertToArrayList(String[] theseValues) {
        return new ArrayList<String>(Arrays.asList(theseValues));
    }

    /**
     * Sums one capacity per tray entry and returns it as a decimal string, or "F" when there is
     * nothing to sum. For example, ["type=main;maxcapacity=250", "maxcapacity=100"] gives "350".
     */
    private String getMaxCapacity(ArrayList<String> tray) {
        int capacity = 0;
        String outputCapacity;

        if (tray == null || tray.isEmpty()) {
            outputCapacity = "F";
        } else //tray is not empty
        {
            for (String trayItem : tray) {
                // Null or empty entries add nothing and don't stop the scan of the other trays.
                if (TextUtils.isEmpty(trayItem)) {
                    continue;
                }

                String[] splitItem = trayItem.split(";");

                for (String trayConfig : splitItem) {
                    // This is a substring match, so any segment that contains the word is tried,
                    // not only one named exactly maxcapacity.
                    if (trayConfig.contains("maxcapacity")) {
                        // If the segment has no '=', lastIndexOf returns -1 and the whole segment
                        // is parsed, which fails, so that segment is skipped.
                        String numberTemp = (trayConfig.substring(trayConfig.lastIndexOf('=') + 1)).trim();

                        try {
                            int number = Integer.parseInt(numberTemp);
                            capacity = capacity + number;
                            // Only the first maxcapacity value that parses in an entry counts.
                            // Values that fail to parse are ignored, and the search goes on in the
                            // same entry.
                            break;
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }

            // A total of zero or less, for example when no entry has a parseable value, reports
            // "F", just like an empty list.
            if (capacity > 0) {
                outputCapacity = String.valueOf(capacity);
            } else {
                outputCapacity = "F";
        }
    }
    return outputCapacity;
    }

    @Override
    public Bundle getPrinterCapabilities() {
        Bundle caps = new Bundle();

        caps.putString("printer-uri", mPrinterUri);
        caps.putString("printer-name", mPrinterName);
        caps.putString("printer-uuid", mPrinterUuid);
        caps.putString("calnolin-certified", mCalnolinCertification);
        caps.putString("print_wfds", mPrintWfds);
        caps.putString("printer-make-model", mPrinterMake);
        caps.putString("printer-location", mPrinterLocation);
        caps.putString("printer-supply-info-uri", mSuppliesUri);
        caps.putStringArray("printer-icons", mPrinterIconUris);
        caps.putStringArray("marker_types",  mMarkerTypes);
        caps.putStringArray("marker_names",  mMarkerNames);
        caps.putStringArray("marker_colors", mMarkerColors);
        caps.putIntArray("marker-high-level", mMarkerHighLevel);
        caps.putIntArray("marker-low-level", mMarkerLowLevel);
        caps.putIntArray("marker-level", mMarkerLevel);
        caps.putString("media-default", mMediaDefault);
        caps.putString("printer-dns-sd-name", mPrinterDnsSdName);
        caps.putInt("print-quality-default", mPrintQualityDefault);
        // A flag becomes a list of names here, so the Bundle holds lists for these capabilities
        // and not booleans.
        caps.putStringArrayList("print-color-mode", WprintMappings.getColorSpaceNames(mCanPrintColor));
        caps.putBoolean("ssl", mCanSsl);
        caps.putStringArrayList("job-password-supported", WprintMappings.getJobTypeNames(mCanPinprint));
        caps.putInt("job-password-length", mSupportedMaxPinLength[0]);
        caps.putBoolean("job-mandatory-attribute-jobpassword", mMandateJobPassword);
        caps.putStringArrayList("job-accounting", WprintMappings.getAccountingNames(mCanAccounting));
        caps.putBoolean("job-mandatory-attribute-accountid", mMandateAccountid);
        caps.putBoolean("job-mandatory-attribute-accountuserid", mMandateAccountuserid);
        caps.putString("auth-type",  mAuthType);
        caps.putStringArrayList("uri-authentication", WprintMappings.getAuthNames(mCanAuthenticate));
        // Output and input trays are summed separately; both arrays must be non-null, because
        // convertToArrayList doesn't accept null.
        caps.putString("output-tray-max-capacity", getMaxCapacity(convertToArrayList(mPrinterOutputTrays)));
        caps.putString("input-tray-max-capacity", getMaxCapacity(convertToArrayList(mPrinterInputTrays)));
        caps.putInt("finishings-col-supported", mFinishingsColSupported);
        caps.putStringArrayList("sides", WprintMappings.getDuplexNames(mCanDuplex));
        caps.putBoolean("duplex-supported", mCanDuplex);
        caps.putBoolean("supports-cancel", mCanCancel);
        caps.putBoolean("copies", mCanCopy);
        caps.putBoolean("job-pages-per-set-supported", mSupportsJobPagesPerSet);
        caps.putBoolean("is-supported", mIsSupported);
        caps.putBoolean("full-bleed-supported", mCanPrintBorderless);
        caps.putBoolean("has-facedown-tray", mHasFacedownTray);
        caps.putString("multiple-document-handling", mMultipleDocumentHandling ? "T" : "F");

        ArrayList<String> list;

        // Each size list is put only when the mapping returns non-null; otherwise the key is left
        // out of the Bundle.
        list = WprintMappings.getPaperSizeNames(mSupportedMediaSizes);
        if (list != null) {
            caps.putStringArrayList("media-size-name", list);
        }

        list = WprintMappings.getPaperSizeNames(mAdditionalMediaSizes);
        if (list != null) {
            caps.putStringArrayList("additional-media-size-name", list);
        }

        list = WprintMappings.getPaperSizeNames(mUnupportedDuplexSizes);
        if (list != null) {
            caps.putStringArrayList("unsupported-duplex-size-name", list);
        }

        list = WprintMappings.getPaperSizeNames(mReadyMediaSizes);
        if (list != null) {
            caps.putStringArrayList("ready-media-sizes", list);
        }

        caps.putStringArrayList("media-source", convertToArrayList(mSupportedMediaTrays));
        ArrayList<String> inputTray = null;
        ArrayList<String> readyMediaSizeName;
        // This copy is kept for the roll lookup below, and a second copy is the one stored under
        // input-tray.
        inputTray = convertToArrayList(mInputTray);
        caps.putStringArrayList("input-tray", convertToArrayList(mInputTray));

        // Builds one name for each entry of mMediaSizeInTray, in order. A mapped code gives its
        // paper size name. An unmapped code takes the ready media size name at the same index, but
        // only when the ready list and the input tray list have the same length and that tray's
        // name contains "roll". Otherwise it gets "UNKNOWN". For example, one unmapped code with
        // input tray ["roll-1"] and one ready size yields that ready size's name. If
        // mMediaSizeInTray is null, the list stays empty.
        ArrayList<String> mediaSize = new ArrayList<String>();
        if (mMediaSizeInTray != null) {
            for (int i = 0; i < mMediaSizeInTray.length; i++) {
                String paperSize = WprintMappings.PAPER_SIZE_MAP.get(mMediaSizeInTray[i]);
                if (paperSize != null) {
                    mediaSize.add(paperSize);
                } else
                {
                    // The ready size names are mapped again for each unmapped entry.
                    // inputTray.get(i) needs the input tray list to be at least as long as
                    // mMediaSizeInTray.
                    if (inputTray != null && (readyMediaSizeName=WprintMappings.getPaperSizeNames(mReadyMediaSizes)) != null &&
                        readyMediaSizeName.size() == inputTray.size() &&
                        inputTray.get(i).contains("roll")) {
                        mediaSize.add(readyMediaSizeName.get(i));
                    } else
                    {
                        mediaSize.add("UNKNOWN");
                }
            }
        }
        }
        caps.putStringArrayList("media-size-input-tray", mediaSize);

        caps.putStringArrayList("media-type-input-tray", convertToArrayList(mMediaTypeInTray));

        // The media type codes become names the same way as the sizes, and the key is left out on
        // a null result.
        list = WprintMappings.getPaperTypeNames(mSupportedMediaTypes);
        if (list != null) {
            caps.putStringArrayList("media-type", list);
        }

        caps.putIntegerArrayList("finishing", convertToArrayList(mSupportedFinishings));

        // The three quality flags are merged into one list of names.
        list = WprintMappings.getQualityNames(mSupportsQualityDraft, mSupportsQualityNormal,
                mSupportsQualityHigh);
        if (list != null) {
            caps.putStringArrayList("print-quality", list);
        }

        // Mime types keep their order and are put only when the array is set, so a null array
        // leaves the key out instead of throwing.
        if (mSupportedMimeTypes != null) {
            ArrayList<String> mimeTypes = new ArrayList<String>(
                    mSupportedMimeTypes.length);
            for (int i = 0; i < mSupportedMimeTypes.length; i++) {
                mimeTypes.add(mSupportedMimeTypes[i]);
            }
            caps.putStringArrayList("mime-types", mimeTypes);
        }

        caps.putIntegerArrayList("number-up-values", convertToArrayList(mSupportedNumberUp));
        caps.putIntegerArrayList("print-order-values", convertToArrayList(mSupportedPrintOrder));
        caps.putInt("number-up-default", mNumberUpDefault);
        caps.putInt("print-order-default", mPrintOrderDefault);
        caps.putStringArrayList("output-tray", convertToArrayList(mSupportedOutputTrays));
        caps.putString("output-tray-default", mOutputTrayDefault);
        caps.putIntegerArrayList("face-up-down-status", convertToArrayList(mFaceUpDownStatus));
        caps.putBoolean("collate", mSupportCollate);
        caps.putBoolean("collate-default", mCollateDefault);
        // The spooler size is published under the pdf-k-octets-size key.
        caps.putInt("pdf-k-octets-size", mSpoolerSize);
        caps.putInt("printer-top-margin", mPrinterTopMargin);
        caps.putInt("printer-bottom-margin", mPrinterBottomMargin);
        caps.putInt("printer-left-margin", mPrinterLeftMargin);
        caps.putInt("printer-right-margin", mPrinterRightMargin);
        caps.putStringArrayList("printer_strings_languages_supported", convertToArrayList(mPrinterStringsLanguagesSupported));
        caps.putString("printer_strings_uri", mPrinterStringsUri);
        // The certificate key is present only when setCertificate was given a non-null array.
        if(mCertificate != null)
            caps.putByteArray("printer-certificate", mCertificate);

        return caps;
    }

    public void setPrinterUri(String uri) {
        mPrinterUri = uri;
    }

    /**
     * A null or empty string gives null instead of a Uri; any other string is passed to Uri.parse
     * as it is.
     */
    @Override
    public Uri getPrinterUri() {
        if (!TextUtils.isEmpty(mPrinterUri)) {
            return Uri.parse(mPrinterUri);
        }
        return null;
    }

    public void setSecurePrinterUri(String uri) {
        mSecurePrinterUri = uri;
    }

    /**
     * Works the same as getPrinterUri, but on the value from setSecurePrinterUri.
     */
    @Override
    public Uri getSecurePrinterUri() {
        if (!TextUtils.isEmpty(mSecurePrinterUri)) {
            return Uri.parse(mSecurePrinterUri);
        }
        return null;
    }

    /**
     * Works the same as the other URI getters, but on the supplies string, which is also published
     * in the Bundle as printer-supply-info-uri.
     */
    @Override
    public Uri getSuppliesUri() {
        if (!TextUtils.isEmpty(mSuppliesUri)) {
            return Uri.parse(mSuppliesUri);
        }
        return null;
    }

    public void setCanSsl (boolean canSsl) {
        this.mCanSsl = canSsl;
    }

    /**
     * Returns the stored array of integer size codes itself, not names, so changes made to it show
     * in later Bundles.
     */
    public int[] getMediaSizeNames() {
        return mSupportedMediaSizes;
    }

    /**
     * Replaces the codes that media-size-name is built from.
     */
    public void setMediaSizeNames(int[] value) {
        mSupportedMediaSizes = value;
    }

    public int[] getMediaSizeInTray() {
        return mMediaSizeInTray;
    }

    /**
     * This array sets the length and order of media-size-input-tray.
     */
    public void setMediaSizeInTray(int[] value) {
        mMediaSizeInTray = value;
    }

    public String[] getMediaTypeInTray() {
        return mMediaTypeInTray;
    }

    public void setMediaTypeInTray(String[] value) {
        mMediaTypeInTray = value;
    }

    public String[] getInputTray() {
        return mInputTray;
    }

    /**
     * Tray names are checked for "roll" when a size code in the same slot has no mapping, and they
     * must be non-null before the Bundle is built.
     */
    public void setInputTray(String[] value) {
        mInputTray = value;
    }

    /**
     * These codes feed both ready-media-sizes and the roll fallback for trays whose size code has
     * no mapping.
     */
    public void setReadyMediaSizes(int[] values) {
        mReadyMediaSizes = values;
    }

    public int[] getReadyMediaSizes() {
        return mReadyMediaSizes;
    }

    public String getMediaDefault() {
        return mMediaDefault;
    }

    public void setMediaDefault(String value) {
        mMediaDefault = value;
    }

    /**
     * The array is stored as given and put into the Bundle as printer-certificate.
     */
    public void setCertificate(byte[] value) {
        mCertificate = value;
    }
}
