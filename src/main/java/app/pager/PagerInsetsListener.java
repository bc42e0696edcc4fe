/*
 * Window insets are applied to the pager first, then offered to each child page, and the pager
 * returns the smallest value seen on each side. One Rect field is reused across calls as scratch
 * space.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Dispatches the insets to every child of the pager and reports the smallest insets they left.
 */
public final class PagerInsetsListener implements OnApplyWindowInsetsListener {
    public final ViewPager pager;
    public final Rect insets;

    public PagerInsetsListener(ViewPager vp) {
        pager = vp;
        insets = new Rect();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // When the insets are consumed, the children are skipped and the insets pass through unchanged.
        insets = ViewCompat.onApplyWindowInsets(view, insets);
        if (insets.isConsumed())
            return insets;

        // Starts from the insets the pager itself returned, so the later minima can only shrink
        // them.
        Rect rect = this.insets;
        rect.left = insets.getSystemWindowInsetLeft();
        rect.top = insets.getSystemWindowInsetTop();
        rect.right = insets.getSystemWindowInsetRight();
        rect.bottom = insets.getSystemWindowInsetBottom();

        ViewGroup group = pager;
        int N = group.getChildCount();
        // Every child gets the same pager-level insets, not what an earlier child left, so
        // children don't affect each other. Example: pager bottom 48, children return 48 and 0,
        // result bottom is 0.
        for (int i = 0; i < N; i++) {
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(group.getChildAt(i), insets);
            rect.left = Math.min(childInsets.getSystemWindowInsetLeft(), rect.left);
            rect.top = Math.min(childInsets.getSystemWindowInsetTop(), rect.top);
            rect.right = Math.min(childInsets.getSystemWindowInsetRight(), rect.right);
            rect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), rect.bottom);
        }

        // Only the system window insets are replaced; any other inset types pass through as the
        // pager returned them.
        insets = insets.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
        return insets;
    }
}
