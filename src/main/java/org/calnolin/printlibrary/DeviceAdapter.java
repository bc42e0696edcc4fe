/*
 * An ArrayAdapter with no layout resource, used to hold discovered devices such as
 * BleBeaconsDevice entries.
 */
package org.calnolin.printlibrary;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ArrayAdapter;

public class DeviceAdapter<T> extends ArrayAdapter<T> {
    public DeviceAdapter(final Context context) {
        super(context, 0);
    }

    /**
     * Calls onChanged on the new observer at once, before registering it, so it syncs with the
     * current contents.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            observer.onChanged();
        }
        super.registerDataSetObserver(observer);
    }

}
