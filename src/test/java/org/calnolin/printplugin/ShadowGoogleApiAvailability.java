package org.calnolin.printplugin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Play services on the test device. Robolectric's device has none, so Google's own check answers
 * "missing"; a test that needs a device with Play services sets the status it reports (0 = there).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /**
     * The status a test gave; null leaves the answer to Google's check. A test that sets it resets
     * it when done: Robolectric runs no resetter of the properties file's shadows, and the next
     * test's CalnolinApplication reads it at start.
     */
    private static Integer status;

    @RealObject
    private GoogleApiAvailability realAvailability;

    public static void setStatus(Integer newStatus) {
        status = newStatus;
    }

    public static void reset() {
        status = null;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        if (status != null) {
            return status;
        }
        return reflector(AvailabilityReflector.class, realAvailability)
                .isGooglePlayServicesAvailable(context, minApkVersion);
    }

    @ForType(GoogleApiAvailability.class)
    interface AvailabilityReflector {
        @Direct
        int isGooglePlayServicesAvailable(Context context, int minApkVersion);
    }
}
