/*
 * Declares what a concrete pager adapter must supply: item count, update start, fragment detach
 * and state restore, plus a shared DataSetObservable for change observers.
 */
package app.pager;

import android.database.DataSetObservable;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class PagerAdapter {
    public final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getCount();
    public abstract void startUpdate(ViewGroup viewGroup);
    public abstract void detachFragment(int position, Fragment fragment);
    public abstract void restoreState(Parcelable state, ClassLoader loader);
}
