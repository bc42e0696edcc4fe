/*
 * Parcelable value returned by render. writeToParcel and createFromParcel must keep the same field
 * order, first the uri and then the MIME type.
 */
package com.directoffice.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The output of a DirectOffice render: the file's URI and its MIME type.
 */
public final class RenderedFile implements Parcelable {
    public final String uri;
    public final String mimeType;

    public RenderedFile(String uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(mimeType);
    }

    public static final Creator<RenderedFile> CREATOR = new Creator<RenderedFile>() {
        @Override
        public RenderedFile createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString becomes uri,
            // matching the write order.
            return new RenderedFile(source.readString(), source.readString());
        }

        @Override
        public RenderedFile[] newArray(int size) {
            return new RenderedFile[size];
        }
    };
}
