package app.parcel;

import android.os.Parcelable;

/**
 * A convenience class to extend when you only want to implement the reader/writer.
 */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public final int describeContents() {
        // Final, so every subclass reports no special contents such as file descriptors.
        return 0;
    }
}
