/*
 * Reports where a print job's settings differ from the settings a policy imposes. getPolicyParams
 * compares each job field with its policy counterpart. For each mismatch it records the job value
 * and the policy value under the same key in two parallel bundles, and returns both nested in one
 * outer bundle. Orientation is always included on the job side.
 */
package org.calnolin.jni;

import android.os.Bundle;

public final class WprintPolicyParams {
    private int mJobColor;
    private int mJobCopies;
    private int mJobDuplex;
    private int[] mJobFinishing;
    private int mJobMediaType;
    private int mJobNumberUp;
    private boolean mJobOrientation;
    private int mJobQuality;
    private String mJobAccountUserId;
    private String mJobAccountId;
    private int mPolicyColor;
    private int mPolicyCopies;
    private int mPolicyDuplex;
    private int[] mPolicyFinishing;
    private int mPolicyMediaType;
    private int mPolicyNumberUp;
    private int mPolicyQuality;
    private String mPolicyAccountUserId;
    private String mPolicyAccountId;

    /**
     * Collapses a media type to 5 when its mapped paper-type name is "photographic" or
     * "photographic-glossy", and to 0 otherwise, so two differing non-photo types both report 0.
     */
    private int convertMediaTypeValue(int mediaType) {
        String str = WprintMappings.PAPER_TYPE_MAP.get(mediaType);
        if ((str.equals("photographic")) || (str.equals("photographic-glossy"))) {
            return 5;
        }
        return 0;
    }

    public final Bundle getPolicyParams() {
        Bundle policyParams = new Bundle();
        Bundle policyValuesHours = new Bundle();
        Bundle jobValuesList = new Bundle();

        if (mPolicyCopies != mJobCopies) {
            jobValuesList.putInt("policy-copies", mJobCopies);
            policyValuesHours.putInt("policy-copies", mPolicyCopies);
        }
        if (mPolicyColor != mJobColor) {
            jobValuesList.putInt("policy-color", mJobColor);
            policyValuesHours.putInt("policy-color", mPolicyColor);
        }
        if (mPolicyDuplex != mJobDuplex) {
            jobValuesList.putInt("policy-duplex", mJobDuplex);
            policyValuesHours.putInt("policy-duplex", mPolicyDuplex);
        }
        if (mPolicyQuality != mJobQuality) {
            jobValuesList.putInt("policy-quality", mJobQuality);
            policyValuesHours.putInt("policy-quality", mPolicyQuality);
        }
        if (mPolicyNumberUp != mJobNumberUp) {
            jobValuesList.putInt("policy-number-up", mJobNumberUp);
            policyValuesHours.putInt("policy-number-up", mPolicyNumberUp);
        }
        // Both arrays take their full source lengths, and differing pairs are packed from the
        // front while the rest stay 0. For example, job {3,4,5} against policy {3,7,5} gives job
        // {4,0,0} and policy {7,0,0}.
        boolean finishingModified = false;
        int[] jobFinishing = new int[mJobFinishing.length];
        int[] policyFinishing = new int[mPolicyFinishing.length];
        int index = 0;
        // Loops over the job array only, so the policy array must be at least as long or indexing
        // throws.
        for (int i = 0; i < mJobFinishing.length; i++) {
            if (mPolicyFinishing[i] != mJobFinishing[i]) {
                jobFinishing[index] = mJobFinishing[i];
                policyFinishing[index] = mPolicyFinishing[i];
                index++;
                finishingModified = true;
            }
        }
        if (finishingModified) {
            jobValuesList.putIntArray("policy-finishing", jobFinishing);
            policyValuesHours.putIntArray("policy-finishing", policyFinishing);
        }
        // equals is called on the policy strings, so they must be non-null; a null job string just
        // counts as a difference.
        if (!mPolicyAccountUserId.equals(mJobAccountUserId)) {
            jobValuesList.putString("policy-account-user", mJobAccountUserId);
            policyValuesHours.putString("policy-account-user", mPolicyAccountUserId);
        }
        if (!mPolicyAccountId.equals(mJobAccountId)) {
            jobValuesList.putString("policy-account", mJobAccountId);
            policyValuesHours.putString("policy-account", mPolicyAccountId);
        }
        if (mPolicyMediaType != mJobMediaType) {
            jobValuesList.putInt("policy-media-type", convertMediaTypeValue(mJobMediaType));
            policyValuesHours.putInt("policy-media-type", convertMediaTypeValue(mPolicyMediaType));
        }
        // Written whatever the policy holds; the policy bundle never gets an orientation entry.
        jobValuesList.putBoolean("policy-orientation", mJobOrientation);
        policyParams.putBundle("policy-values-list", policyValuesHours);
        policyParams.putBundle("job-values-list", jobValuesList);
        return policyParams;
    }
}
