package in.talnonix.android.talnonix.utilities;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shows or hides a view by animating its height, used for the action rows that open under a
 * tapped card.
 */
public class ExpandCollapse {

    /**
     * Grows the view from nothing to its full wrap_content height over durationMs and leaves it
     * VISIBLE. A view that is already showing at its natural height is left as it is, so a
     * container keeps following a child that expands inside it.
     */
    public static void expand(final View v, int durationMs) {
        final ViewGroup.LayoutParams params = v.getLayoutParams();
        if (v.getVisibility() == View.VISIBLE && v.getAnimation() == null
                && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return;
        }

        // Measures against the parent's inner width so wrapped text gets its real height. A parent
        // 1080 px wide with 16 px padding on each side gives an exact 1048 px. Before the parent
        // is laid out its width is 0, and the view is then measured as if its width were
        // unlimited.
        View parent = (View) v.getParent();
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Starts at 1 px: a height of 0 can keep the view from being laid out and animated.
        params.height = 1;
        v.setLayoutParams(params);
        v.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hands back WRAP_CONTENT rather than the measured number, so
                // content that changes later still resizes the view. Earlier frames never go below
                // the 1 px start.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : Math.max(1, (int) (targetHeight * interpolatedTime));
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMs);
        v.startAnimation(animation);
    }

    /**
     * Shrinks the view from its current height to nothing over durationMs, then makes it GONE and
     * gives it back its wrap_content height for the next expand.
     */
    public static void collapse(final View v, int durationMs) {
        // The height from the last measure. A view that was never measured gives 0, and then only
        // the final step, going GONE, has any effect.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // For initialHeight 200 at interpolatedTime 0.25 this is 200 - 50 = 150.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMs);
        v.startAnimation(animation);
    }
}
