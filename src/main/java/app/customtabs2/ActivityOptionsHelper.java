/*
 * Gives callers an ActivityOptions object created by makeBasic, with no custom transition set.
 */
package app.customtabs2;

import android.app.ActivityOptions;

public final class ActivityOptionsHelper {
    public static ActivityOptions newBasicOptions() {
        return ActivityOptions.makeBasic();
    }
}
