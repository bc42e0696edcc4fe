package app.printui;

import androidx.fragment.app.Fragment;

/**
 * Fragment that reports a result code to its listener.
 */
public abstract class CallbackFragment extends Fragment {
    /**
     * Optional and may be null, so callers check it before reporting.
     */
    public CallbackFragment.Listener listener;

    public interface Listener {
        void onResult(int reqCode);
    }
}
