/*
 * Carries one status report from the print library (printer state, job state or page progress)
 * plus optional certificate and media data, and turns it into an Android Bundle for the
 * StatusParams interface. Instances come back from WprintJni.nativeGetPrinterStatus. The class has
 * only a private constructor and no setters, so the shown Java code only reads these fields.
 * fillInStatusBundle picks one of three branches by which state string is non-empty and writes
 * that branch's keys. It then appends each certificate or media field that is non-null, and
 * getStatusBundle runs it on a fresh Bundle.
 */
package org.calnolin.jni;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import org.calnolin.common.StatusParams;

public final class WprintCallbackParams implements StatusParams
{
    private int mJobId;
    private String mPrinterState = null;
    private String mJobState = null;
    private String mJobDoneResult = null;
    /**
     * Entries may be null or empty; updateBlockedReasons drops those before anything is published.
     */
    private String[] mBlockedReasons = null;
    private boolean mPageStartInfo;
    private int mCopyNum;
    private int mPageNum;
    private int mCurrentPage;
    private int mTotalPages;
    /**
     * Stored as an int; fillInStatusBundle publishes it, like mCorruptedFile, as a boolean where
     * any nonzero value means true.
     */
    private int mPageTotalUpdate;
    private long mValidateJobElapsedTime;
    private long mPdfRenderedElapsedTime;
    private long mDataDeliveryElapsedTime;
    private int mCorruptedFile;
    private byte[] mCertificate;

    private int[] mSupportedMediaSizes;
    private String mMediaDefault;
    private String[] mInputTray;
    private int[] mMediaSizeInTray;
    private String[] mMediaTypeInTray;

    private int[] mReadyMediaSizes;
    private int mBlockedReasonsCount;
    private int mCallbackId;
    private int mJobDoneResultCount;
    private int mJobStateCount;

    private WprintCallbackParams()
    {
    }

    /**
     * Copies only non-empty reasons, so {"a", "", null} becomes {"a"}; if none survive, or the
     * array is null or empty, no key is written and any value already under that key stays.
     */
    private void updateBlockedReasons(Bundle bundle)
    {
        if (mBlockedReasons != null && mBlockedReasons.length > 0)
        {
            ArrayList<String> blockedReasonsList = new ArrayList<>();
            for (String reason : mBlockedReasons)
            {
                if (TextUtils.isEmpty(reason) == false)
                {
                    blockedReasonsList.add(reason);
                }
            }
            if (blockedReasonsList.isEmpty() == false)
            {
                String[] blockedReasonsArray = new String[blockedReasonsList.size()];
                blockedReasonsList.toArray(blockedReasonsArray);
                bundle.putStringArray("print-job-blocked-info", blockedReasonsArray);
            }
        }
    }

    @Override
    public Bundle fillInStatusBundle(Bundle bundle)
    {
        // Printer state wins: when it is non-empty, job state and page fields are ignored even if
        // they are set.
        if (TextUtils.isEmpty(mPrinterState) == false)
        {
            bundle.putString("printer-status", mPrinterState);
            updateBlockedReasons(bundle);
        }
        else if (TextUtils.isEmpty(mJobState) == false)
        {
            // Records whether the caller's bundle held nothing before this call; through
            // getStatusBundle it is true because that bundle is new.
            bundle.putBoolean("status-printer-state", bundle.isEmpty());
            bundle.putString("print-job-status", mJobState);
            // Timing values are written only once a done result exists, the same test isJobDone
            // uses.
            if (TextUtils.isEmpty(mJobDoneResult) == false)
            {
                bundle.putString("print-job-done-result", mJobDoneResult);
                bundle.putLong("validate-job-elapsed-time", mValidateJobElapsedTime);
                bundle.putLong("pdf-rendered-elapsed-time", mPdfRenderedElapsedTime);
                bundle.putLong("data-delivery-elapsed-time", mDataDeliveryElapsedTime);
            }
            updateBlockedReasons(bundle);
        }
        else
        {
            // Reached only when both state strings are null or empty, giving a page-progress
            // report instead.
            bundle.putBoolean("status-page-info", bundle.isEmpty());
            bundle.putBoolean("page-start-info", mPageStartInfo);
            bundle.putInt("copy-num", mCopyNum);
            bundle.putInt("page-num", mPageNum);
            bundle.putInt("current-page", mCurrentPage);
            bundle.putInt("total-pages", mTotalPages);
            bundle.putBoolean("page-total-update", mPageTotalUpdate != 0);
            bundle.putBoolean("page-corrupted", mCorruptedFile != 0);
        }
        // The fields from here on are added after whichever branch ran, each only when non-null.
        if (mCertificate != null)
        {
            bundle.putByteArray("printer-certificate", mCertificate);
        }
        if (mSupportedMediaSizes != null)
        {
            bundle.putIntArray("media-size-name", mSupportedMediaSizes);
        }
        if (mReadyMediaSizes != null)
        {
            bundle.putIntArray("ready-media-sizes", mReadyMediaSizes);
        }
        if (mMediaSizeInTray != null)
        {
            bundle.putIntArray("media-size-input-tray", mMediaSizeInTray);
        }
        if (mMediaDefault != null)
        {
            bundle.putString("media-default", mMediaDefault);
        }
        if (mInputTray != null)
        {
            bundle.putStringArray("input-tray", mInputTray);
        }
        if (mMediaTypeInTray != null)
        {
            bundle.putStringArray("media-type-input-tray", mMediaTypeInTray);
        }
        return bundle;
    }

    @Override
    public String getJobId()
    {
        // Decimal form of the int id, e.g. 42 becomes "42".
        return Integer.toString(mJobId);
    }

    @Override
    public String getJobState()
    {
        return mJobState;
    }

    @Override
    public String getPrinterState()
    {
        return mPrinterState;
    }

    @Override
    public Bundle getStatusBundle()
    {
        return fillInStatusBundle(new Bundle());
    }

    @Override
    public boolean isJobDone()
    {
        // Any non-empty done result counts as done, whatever its text.
        return TextUtils.isEmpty(mJobDoneResult) == false;
    }
}
