/*
 * Callback that receives a Bundle; implementers decide how to use it.
 */
package app.events;

import android.os.Bundle;

public interface BundleListener {
    void onBundle(Bundle bundle);
}
