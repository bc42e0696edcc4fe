/*
 * Makes the fragment's progress overlay visible once the watched animation ends, which also
 * happens after a cancel.
 */
package app.printui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import org.calnolin.printplugin.fragments.AddPrivateCloudFragment;

public final class ShowCloudViewListener extends AnimatorListenerAdapter {
    public final AddPrivateCloudFragment fragment;

    public ShowCloudViewListener(AddPrivateCloudFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        fragment.progressOverlay.setVisibility(View.VISIBLE);
    }
}
