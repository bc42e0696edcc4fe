/*
 * Holds the settings of one print job and converts them to and from an Android Bundle keyed by
 * attribute names such as "sides" and "media-size-name". updateJobParams reads a Bundle into the
 * fields, turning string values into integer codes through WprintMappings.getKey. getJobParams
 * goes the other way, turning those codes back into strings with the same maps. Most keys change a
 * field only when present, but orientation and the job margins are rewritten on every update. The
 * copy constructor duplicates a job and gives the copy its own finishing and native-data arrays.
 */
package org.calnolin.jni;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;

import timber.log.Timber;

/**
 * Integer fields that pair with a WprintMappings map hold that map's key, not the string; the
 * string form exists only inside the Bundles built or read here.
 */
public final class WprintJobParams {
    /**
     * 0 means off. getJobParams writes "on" for any nonzero value, and updateJobParams only ever
     * stores 1 or 0.
     */
    private int mBorderless;
    private int mDuplex;
    private int mPdfRenderResolution;
    private String mClientJobId;
    private String mJobName = null;
    private String mJobOriginatingUserName = null;
    private int mPinprint;
    private int mUseSsl;
    private String mJobPassword = null;
    private String mJobAccountUserId = null;
    private String mJobAccountId = null;
    private int mAccounting;
    private int mAuthenticate;
    private int mMediaSize;
    private int mMediaType;
    private String mMediaTray;
    private int mQuality;
    private int mRenderFlags;
    private int mNumCopies;
    private int mColorSpace;
    private String mPageRange = null;

    private int mPrintableWidth;
    private int mPrintableHeight;
    private float mPageWidth;
    private float mPageHeight;
    private float mPageMarginTop;
    private float mPageMarginBottom;
    private float mPageMarginLeft;
    private float mPageMarginRight;

    private int mAlignment;
    private float mJobMarginTop;
    private float mJobMarginBottom;
    private float mJobMarginLeft;
    private float mJobMarginRight;

    /**
     * Set from "smart-document-scaling" and carried by the copy constructor, but getJobParams does
     * not write it.
     */
    private boolean mDocumentScaling;
    private boolean mFitToPage;
    /**
     * Orientation flags: after updateJobOrientationParam exactly one of auto, portrait and
     * landscape is true; a default-constructed object has all three false.
     */
    private boolean mAutoRotate;
    private boolean mFillPage;
    private boolean mPortraitMode;
    private boolean mLandscapeMode;

    /**
     * Length of mFinishing as last set by updateJobParams; the copy constructor leaves it at 0.
     */
    private int mFinishingNum;
    private String mUserPass;
    private int mNumberUp;
    private int mPrintOrder;
    private boolean mCollate;
    private boolean mFilePassthrough;
    private String mOutputTray;
    private int mFaceUpDownStatus;
    private double mPdfFileSize;
    private String mAdvancedMediaType;
    private float mSourceWidth;
    private float mSourceHeight;
    private boolean mPreventPrintScaling;
    private boolean mPrintAtScale;

    private String mDocumentCategory = null;
    /**
     * Apart from the copy constructor, no method in this class reads or writes it.
     */
    private byte[] mNativeData = null;
    private int[] mFinishing;

    /**
     * Copies every setting from jobParams except alignment, which starts at 0, and mFinishingNum,
     * which stays 0. Strings are shared because they are immutable. The two arrays get fresh
     * copies, so changing one job's finishing or native data never affects the other.
     */
    public WprintJobParams(WprintJobParams jobParams) {
        mAlignment = 0;
        mUserPass = null;
        mBorderless = jobParams.mBorderless;
        mDuplex = jobParams.mDuplex;
        mPdfRenderResolution = jobParams.mPdfRenderResolution;
        mClientJobId = jobParams.mClientJobId;
        mJobName = jobParams.mJobName;
        mJobOriginatingUserName = jobParams.mJobOriginatingUserName;
        mPinprint = jobParams.mPinprint;
        mUseSsl = jobParams.mUseSsl;
        mJobPassword = jobParams.mJobPassword;
        mAccounting = jobParams.mAccounting;
        mJobAccountUserId = jobParams.mJobAccountUserId;
        mJobAccountId = jobParams.mJobAccountId;
        mAuthenticate = jobParams.mAuthenticate;
        mMediaSize = jobParams.mMediaSize;
        mMediaType = jobParams.mMediaType;
        mMediaTray = jobParams.mMediaTray;
        mQuality = jobParams.mQuality;
        mRenderFlags = jobParams.mRenderFlags;
        mNumCopies = jobParams.mNumCopies;
        mColorSpace = jobParams.mColorSpace;
        mPrintableWidth = jobParams.mPrintableWidth;
        mPrintableHeight = jobParams.mPrintableHeight;
        mPageWidth = jobParams.mPageWidth;
        mPageHeight = jobParams.mPageHeight;
        mPageMarginTop = jobParams.mPageMarginTop;
        mPageMarginBottom = jobParams.mPageMarginBottom;
        mPageMarginLeft = jobParams.mPageMarginLeft;
        mPageMarginRight = jobParams.mPageMarginRight;
        mPageRange = jobParams.mPageRange;
        mJobMarginTop = jobParams.mJobMarginTop;
        mJobMarginBottom = jobParams.mJobMarginBottom;
        mJobMarginLeft = jobParams.mJobMarginLeft;
        mJobMarginRight = jobParams.mJobMarginRight;
        mDocumentScaling = jobParams.mDocumentScaling;
        mFitToPage = jobParams.mFitToPage;
        mAutoRotate = jobParams.mAutoRotate;
        mFillPage = jobParams.mFillPage;
        mPortraitMode = jobParams.mPortraitMode;
        mLandscapeMode = jobParams.mLandscapeMode;
        mDocumentCategory = jobParams.mDocumentCategory;
        mUserPass = jobParams.mUserPass;
        mNumberUp = jobParams.mNumberUp;
        mPrintOrder = jobParams.mPrintOrder;
        mCollate = jobParams.mCollate;
        mFilePassthrough = jobParams.mFilePassthrough;
        mOutputTray = jobParams.mOutputTray;
        mFaceUpDownStatus = jobParams.mFaceUpDownStatus;
        mPdfFileSize = jobParams.mPdfFileSize;
        mAdvancedMediaType = jobParams.mAdvancedMediaType;
        mSourceWidth = jobParams.mSourceWidth;
        mSourceHeight = jobParams.mSourceHeight;
        mPreventPrintScaling = jobParams.mPreventPrintScaling;
        mPrintAtScale = jobParams.mPrintAtScale;

        // A null array in the source stays null here rather than becoming an empty array.
        if (jobParams.mNativeData != null) {
            mNativeData = new byte[jobParams.mNativeData.length];
            System.arraycopy(jobParams.mNativeData, 0, mNativeData, 0, mNativeData.length);
        }

        if (jobParams.mFinishing != null) {
            mFinishing = new int [jobParams.mFinishing.length];
            System.arraycopy(jobParams.mFinishing, 0, mFinishing, 0, mFinishing.length);
        }
    }

    /**
     * Always sets exactly one orientation flag. A missing or empty value, and any string other
     * than exactly "portrait" or "landscape", selects auto-rotate; matching is case-sensitive, so
     * "Landscape" also gives auto.
     */
    private void updateJobOrientationParam(final Bundle restorePrintJobParams) {
        String orient = restorePrintJobParams.getString("orientation-requested");

        // Because of this default, a Bundle without the key resets a previously chosen portrait or
        // landscape back to auto, unlike most other keys.
        if (TextUtils.isEmpty(orient)) {
            orient = "auto";
        }
        if (orient.equals("portrait")) {
            mAutoRotate = false;
            mPortraitMode = true;
            mLandscapeMode = false;
        } else if (orient.equals("landscape")) {
            mAutoRotate = false;
            mPortraitMode = false;
            mLandscapeMode = true;
        } else {
            mAutoRotate = true;
            mPortraitMode = false;
            mLandscapeMode = false;
        }
    }

    /**
     * Builds a new Bundle from the current fields, turning each coded field back into its string
     * with the map that updateJobParams used to read it. Several fields that updateJobParams
     * reads, such as job name, job password, accounting ids, document category, alignment, job
     * margins and prevent-print-scaling, are not written here, so they do not travel in this
     * Bundle.
     */
    public Bundle getJobParams() {
        Bundle b = new Bundle();
        b.putString("client_job-id", mClientJobId);
        b.putString("ssl", WprintMappings.USE_SSL_MAP.get(mUseSsl));
        b.putString("job-password-supported", WprintMappings.PIN_PRINT_MAP.get(mPinprint));
        b.putString("job-accounting", WprintMappings.ACCOUNTING_MAP.get(mAccounting));
        b.putString("uri-authentication", WprintMappings.AUTHENTICATION_MAP.get(mAuthenticate));
        // Finishing array
        b.putIntArray("finishing", mFinishing);
        b.putString("sides", WprintMappings.DUPLEX_MAP.get(mDuplex));
        b.putInt("copies", mNumCopies);
        b.putString("print-quality", WprintMappings.QUALITY_MAP.get(mQuality));
        b.putBoolean("fit-to-page", mFitToPage);
        b.putBoolean("fill-page", mFillPage);
        // Auto is checked first, so it wins if several flags are set. When none is set, as after
        // the no-argument constructor, no orientation key is written, and a later updateJobParams
        // on this Bundle falls back to auto.
        if (mAutoRotate) {
            b.putString("orientation-requested", "auto");
        } else if (mLandscapeMode) {
            b.putString("orientation-requested", "landscape");
        } else if (mPortraitMode) {
            b.putString("orientation-requested", "portrait");
        }
        b.putString("media-size-name", WprintMappings.PAPER_SIZE_MAP.get(mMediaSize));
        b.putString("media-type", WprintMappings.PAPER_TYPE_MAP.get(mMediaType));
        b.putString("media-source", mMediaTray);
        b.putString("print-color-mode", WprintMappings.COLOR_SPACE_MAP.get(mColorSpace));
        // For example, 1 gives "on" and 0 gives "off".
        b.putString("full-bleed", mBorderless != 0 ? "on" : "off");
        b.putString("page-range", mPageRange);
        b.putString("pdf-render-resolution",
                WprintMappings.RESOLUTION_MAP.get(mPdfRenderResolution));

        // Printable pixel sizes, page size and page margins are never set by updateJobParams; they
        // keep values from the copy constructor or their default of 0.
        b.putInt("printable-pixel-width", mPrintableWidth);

        b.putInt("printable-pixel-height", mPrintableHeight);

        b.putFloat("page-width", mPageWidth);

        b.putFloat("page-height", mPageHeight);

        b.putFloat("page-margin-top", mPageMarginTop);

        b.putFloat("page-margin-left", mPageMarginLeft);

        b.putFloat("page-margin-right", mPageMarginRight);

        b.putFloat("page-margin-bottom", mPageMarginBottom);

        b.putFloat("source-width", mSourceWidth);

        b.putFloat("source-height", mSourceHeight);

        b.putString("authentication-userpass", mUserPass);

        b.putInt("number-up", mNumberUp);

        b.putInt("print-order", mPrintOrder);

        b.putString("output-tray", mOutputTray);

        // Written every time, although updateJobParams reads it back only when "output-tray" is
        // present.
        b.putInt("face-up-down-status", mFaceUpDownStatus);

        b.putBoolean("collate", mCollate);

        b.putBoolean("file-passthrough", mFilePassthrough);

        b.putDouble("pdf-file-size", mPdfFileSize);

        b.putString("advanced_media_type", mAdvancedMediaType);

        b.putBoolean("print_at_scale", mPrintAtScale);

        return b;

    }

    /**
     * Returns the integer code, not the string that USE_SSL_MAP gives for it.
     */
    public int getUseSsl() {
        return mUseSsl;
    }
    /**
     * Applies a Bundle onto the existing settings. For most keys a field changes only when its key
     * is present, so a partial Bundle updates just those settings. Orientation and the four job
     * margins are the exceptions and are reset when absent. Coded values go through
     * WprintMappings.getKey with the same map that getJobParams uses for that key.
     */
    public void updateJobParams(final Bundle restorePrintJobParams) {
        if (restorePrintJobParams.containsKey("full-bleed")) {
            // A missing or empty value gives 0, "on" gives 1, and any other text, such as "off" or
            // "ON", gives 0. If reading the value throws, borderless falls back to 0 and the
            // exception is logged at debug level.
            try {
                String val = restorePrintJobParams.getString("full-bleed");
                if (!TextUtils.isEmpty(val)) {
                    mBorderless = val.equals("on") ? 1 : 0;
                } else {
                    mBorderless = 0;
                }
            } catch (Exception e) {
                mBorderless = 0;
                Timber.d(e, "Exception caught setting borderless");
            }
        }
        if (restorePrintJobParams.containsKey("sides")) {
            mDuplex = WprintMappings.getKey(WprintMappings.DUPLEX_MAP,
                   restorePrintJobParams.getString("sides"));
        }
        if (restorePrintJobParams.containsKey("ssl")) {
            mUseSsl = WprintMappings.getKey(WprintMappings.USE_SSL_MAP,
                    restorePrintJobParams.getString("ssl"));
        }
        if (restorePrintJobParams.containsKey("copies")) {
            // Bundle.getInt returns 0 if the stored value is not an int.
            mNumCopies = restorePrintJobParams.getInt("copies");
        }
        if (restorePrintJobParams.containsKey("pdf-render-resolution")) {
            mPdfRenderResolution = WprintMappings.getKey(WprintMappings.RESOLUTION_MAP,
                   restorePrintJobParams.getString("pdf-render-resolution"));
        }
        if (restorePrintJobParams.containsKey("print-quality")) {
            mQuality = WprintMappings.getKey(WprintMappings.QUALITY_MAP,
                    restorePrintJobParams.getString("print-quality"));
        }
        if (restorePrintJobParams.containsKey("fit-to-page")) {
            mFitToPage = restorePrintJobParams.getBoolean("fit-to-page");
        }
        if (restorePrintJobParams.containsKey("fill-page")) {
            mFillPage = restorePrintJobParams.getBoolean("fill-page");
        }
        if (restorePrintJobParams.containsKey("smart-document-scaling")) {
            mDocumentScaling = restorePrintJobParams.getBoolean("smart-document-scaling");
        }
        if (restorePrintJobParams.containsKey("job-password-supported")) {
            mPinprint = WprintMappings.getKey(WprintMappings.PIN_PRINT_MAP,
                    restorePrintJobParams.getString("job-password-supported"));
        }
        if (restorePrintJobParams.containsKey("job-accounting")) {
            mAccounting = WprintMappings.getKey(WprintMappings.ACCOUNTING_MAP,
                    restorePrintJobParams.getString("job-accounting"));
        }
        if (restorePrintJobParams.containsKey("client_job-id")) {
            mClientJobId = restorePrintJobParams.getString("client_job-id");
        }
        if (restorePrintJobParams.containsKey("job-name")) {
            mJobName = restorePrintJobParams.getString("job-name");
        }
        if (restorePrintJobParams.containsKey("job-originating-user-name")) {
            mJobOriginatingUserName =
                    restorePrintJobParams.getString("job-originating-user-name");
        }
        if (restorePrintJobParams.containsKey("job-password")) {
            mJobPassword = restorePrintJobParams.getString("job-password");
        }
        if (restorePrintJobParams.containsKey("job-accounting-user-id")) {
            mJobAccountUserId = restorePrintJobParams.getString("job-accounting-user-id");
        }
        if (restorePrintJobParams.containsKey("job-accounting-id")) {
            mJobAccountId = restorePrintJobParams.getString("job-accounting-id");
        }
        if (restorePrintJobParams.containsKey("uri-authentication")) {
            mAuthenticate = WprintMappings.getKey(WprintMappings.AUTHENTICATION_MAP,
                    restorePrintJobParams.getString("uri-authentication"));
        }
        // Runs whether or not "orientation-requested" is present, so orientation is always
        // rewritten; see updateJobOrientationParam for the reset to auto.
        updateJobOrientationParam(restorePrintJobParams);
        if (restorePrintJobParams.containsKey("media-size-name")) {
            mMediaSize = WprintMappings.getKey(WprintMappings.PAPER_SIZE_MAP,
                    restorePrintJobParams.getString("media-size-name"));
        }
        if (restorePrintJobParams.containsKey("media-type")) {
            mMediaType = WprintMappings.getKey(WprintMappings.PAPER_TYPE_MAP,
                    restorePrintJobParams.getString("media-type"));
        }
        if (restorePrintJobParams.containsKey("media-source")) {
            mMediaTray = restorePrintJobParams.getString("media-source");
        }
        if (restorePrintJobParams.containsKey("print-color-mode")) {
            mColorSpace = WprintMappings.getKey(WprintMappings.COLOR_SPACE_MAP,
                    restorePrintJobParams.getString("print-color-mode"));
        }
        if (restorePrintJobParams.containsKey("page-range")) {
            mPageRange = restorePrintJobParams.getString("page-range");
        }
        if (restorePrintJobParams.containsKey("print-document-category")) {
            mDocumentCategory = restorePrintJobParams.getString("print-document-category");
        }
        // Margins are always reassigned: an absent key reads as 0 and negative values are clamped.
        // For example, -3.5 becomes 0 and 12 stays 12.
        mJobMarginTop = Math.max(restorePrintJobParams.getFloat("job-margin-top", 0), 0);
        mJobMarginLeft = Math.max(restorePrintJobParams.getFloat("job-margin-left", 0), 0);
        mJobMarginRight = Math.max(restorePrintJobParams.getFloat("job-margin-right", 0), 0);
        mJobMarginBottom = Math.max(restorePrintJobParams.getFloat("job-margin-bottom", 0), 0);
        if (restorePrintJobParams.containsKey("source-width")) {
            mSourceWidth = restorePrintJobParams.getFloat("source-width");
        }
        if (restorePrintJobParams.containsKey("source-height")) {
            mSourceHeight = restorePrintJobParams.getFloat("source-height");
        }
        // An explicit alignment wins. Otherwise the document category decides: "Photo" gives
        // Gravity.CENTER, "Doc" gives Gravity.FILL_HORIZONTAL, and any other category leaves the
        // previous alignment. This must follow the category read above so that a category in this
        // same Bundle is used; without one, the category stored earlier applies.
        if (restorePrintJobParams.containsKey("alignment")) {
            mAlignment = restorePrintJobParams.getInt("alignment");
        } else if (!TextUtils.isEmpty(mDocumentCategory)) {
            if (mDocumentCategory.equals("Photo")) {
                mAlignment = Gravity.CENTER;
            } else if (mDocumentCategory.equals("Doc")) {
                mAlignment = Gravity.FILL_HORIZONTAL;
            }
        }
        // Only a non-null array replaces the current one. It is copied into a new array, so later
        // writes to the Bundle's array do not change this job, and mFinishingNum records its
        // length; three entries give 3.
        if (restorePrintJobParams.containsKey("finishing") &&
                restorePrintJobParams.getIntArray("finishing") != null) {
            mFinishingNum = restorePrintJobParams.getIntArray("finishing").length;
            mFinishing = new int[mFinishingNum];
            System.arraycopy(restorePrintJobParams.getIntArray("finishing"),
                    0, mFinishing, 0, mFinishingNum);
        }
        if (restorePrintJobParams.containsKey("authentication-userpass")) {
            mUserPass = restorePrintJobParams.getString("authentication-userpass");
        }
        if (restorePrintJobParams.containsKey("number-up")) {
            mNumberUp = restorePrintJobParams.getInt("number-up");
        }
        if (restorePrintJobParams.containsKey("print-order")) {
            mPrintOrder = restorePrintJobParams.getInt("print-order");
        }
        // Face-up/down status is read only together with an output tray. If the Bundle has the
        // tray but no status, getInt yields 0.
        if (restorePrintJobParams.containsKey("output-tray")) {
            mOutputTray = restorePrintJobParams.getString("output-tray");
            mFaceUpDownStatus = restorePrintJobParams.getInt("face-up-down-status");

        }
        if (restorePrintJobParams.containsKey("collate")) {
            mCollate = restorePrintJobParams.getBoolean("collate");
        }
        if (restorePrintJobParams.containsKey("file-passthrough")) {
            mFilePassthrough = restorePrintJobParams.getBoolean("file-passthrough");
        }
        if (restorePrintJobParams.containsKey("pdf-file-size")) {
            mPdfFileSize = restorePrintJobParams.getDouble("pdf-file-size");
        }
        if (restorePrintJobParams.containsKey("advanced_media_type")) {
            mAdvancedMediaType = restorePrintJobParams.getString("advanced_media_type");
        }
        // Read and copied, but getJobParams does not write it back.
        if (restorePrintJobParams.containsKey("prevent-print-scaling")) {
            mPreventPrintScaling = restorePrintJobParams.getBoolean("prevent-print-scaling");
        }

        if (restorePrintJobParams.containsKey("print_at_scale")) {
            mPrintAtScale = restorePrintJobParams.getBoolean("print_at_scale");
        }

    }

    /**
     * Leaves every field at its Java default of 0, false or null, so no orientation flag is set
     * until updateJobParams runs.
     */
    public WprintJobParams() {}
}
