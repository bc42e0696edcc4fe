package app.pager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import n0.g0_2;
import n0.s_2;
import n0.y0_2;

/**
 * Dispatches the insets to every child of the pager and reports the smallest insets they left.
 */
public final class PagerInsetsListener implements s_2 {
    public final ViewPager pager;
    public final Rect insets;

    public PagerInsetsListener(ViewPager vp) {
        pager = vp;
        insets = new Rect();
    }

    @Override
    public final y0_2 a(View view, y0_2 insets) {
        // When m() holds, the children are skipped and the insets pass through unchanged.
        insets = g0_2.i(view, insets);
        if (insets.a_4.m())
            return insets;

        // The rect starts at the pager's own insets, so the minimums below can only shrink each
        // edge.
        Rect rect = this.insets;
        rect.left = insets.c();
        rect.top = insets.e();
        rect.right = insets.d();
        rect.bottom = insets.b();

        ViewGroup group = pager;
        int N = group.getChildCount();
        for (int i = 0; i < N; i++) {
            // Every child receives the same incoming insets, not what a previous child left.
            y0_2 i2 = g0_2.b(group.getChildAt(i), insets);
            // Each edge keeps the smallest value any child left; children leaving top 24 and 0
            // give 0.
            rect.left = Math.min(i2.c(), rect.left);
            rect.top = Math.min(i2.e(), rect.top);
            rect.right = Math.min(i2.d(), rect.right);
            rect.bottom = Math.min(i2.b(), rect.bottom);
        }

        insets = insets.g(rect.left, rect.top, rect.right, rect.bottom);
        return insets;
    }
}
