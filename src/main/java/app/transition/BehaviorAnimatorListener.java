/*
 * Sets the behavior's p field to null when the watched animation ends, including after a cancel,
 * so the behavior no longer holds that reference.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.ExpandableTransformationBehavior;

public final class BehaviorAnimatorListener extends AnimatorListenerAdapter {
    public final ExpandableTransformationBehavior behavior;

    public BehaviorAnimatorListener(ExpandableTransformationBehavior behavior) {
        super();
        this.behavior = behavior;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        ExpandableTransformationBehavior behavior = this.behavior;
        behavior.p = null;
    }
}
