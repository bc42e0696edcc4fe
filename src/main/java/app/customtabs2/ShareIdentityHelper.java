/*
 * Turns sharing of the caller's identity with the launched activity on or off in the given
 * options.
 */
package app.customtabs2;

import android.app.ActivityOptions;

public final class ShareIdentityHelper {
    public static void setShareIdentity(ActivityOptions options, boolean enabled) {
        options.setShareIdentityEnabled(enabled);
    }
}
