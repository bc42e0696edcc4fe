/*
 * Handles the result of a Google Play services location-settings check for an activity. When the
 * task failed with an ApiException, status 6 launches the exception's resolution intent and status
 * 17 opens the system location source settings. Both launches use the requestCode given at
 * construction, so the activity can match the result. Other statuses are only logged, and a
 * successful task does nothing.
 */
package app.ui2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import timber.log.Timber;

public final class LocationSettingsResultListener implements OnCompleteListener<LocationSettingsResponse> {
    public final Activity activity;
    public final int requestCode;

    public LocationSettingsResultListener(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onComplete(Task<LocationSettingsResponse> gVar) {
        Activity activity = this.activity;
        int requestCode = this.requestCode;
        try {
            // Lets the checked ApiException raised by the task result be caught below
            if (false) {
                throw (ApiException) null;
            }
            // getResult throws the task's ApiException when the check failed; on success the
            // response itself is not used.
            gVar.getResult(ApiException.class);
        } catch (ApiException apiException) {
            Timber.e((Exception) apiException);
            Exception exception = null;
            switch (apiException.getStatusCode()) {
                // Status 6 is cast to ResolvableApiException for its resolution, and a null
                // resolution skips the launch.
                case 6:
                    try {
                        PendingIntent pendingIntent = ((ResolvableApiException) apiException).getResolution();
                        if ((pendingIntent != null ? 1 : 0) != 0) {
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
                        }
                    } catch (IntentSender.SendIntentException e) {
                        exception = e;
                    }
                    break;
                case 17:
                    try {
                        activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), requestCode);
                    } catch (ActivityNotFoundException e2) {
                        exception = e2;
                    }
                    break;
                default:
                    break;
            }
            // A failure to launch either screen is logged here, in addition to the API error
            // logged above.
            if (exception != null) {
                Timber.e(exception);
            }
        }
    }
}
