/*
 * Stand-in for aakira's ExpandableLinearLayout (com.github.aakira:expandable-layout; not served): a
 * small LinearLayout that expands and collapses with a height animation, with only the members the
 * app calls. Collapsed when made, as the library's is by default; a collapsed layout is GONE.
 */
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows or hides its children by growing to or shrinking from their height.
 */
public class ExpandableLinearLayout extends LinearLayout {

    private boolean expanded;
    private int duration = 300;
    private TimeInterpolator interpolator = new LinearInterpolator();
    private ValueAnimator animator;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * Expands or collapses at once, without animation.
     */
    public void setExpanded(boolean expanded) {
        endAnimation();
        this.expanded = expanded;
        setVisibility(expanded ? VISIBLE : GONE);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Collapses when expanded, expands when collapsed, animated.
     */
    public void toggle() {
        endAnimation();
        expanded = !expanded;
        if (expanded) {
            setVisibility(VISIBLE);
            View parent = (View) getParent();
            int width = getWidth() > 0 ? getWidth() : parent != null ? parent.getWidth() : 0;
            measure(MeasureSpec.makeMeasureSpec(width, width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            animateHeight(0, getMeasuredHeight(), VISIBLE);
        } else {
            animateHeight(getHeight(), 0, GONE);
        }
    }

    private void endAnimation() {
        if (animator != null) {
            animator.end();
        }
    }

    /**
     * Animates the layout height from one value to the other, then puts back the height the
     * layout params had and the given visibility.
     */
    private void animateHeight(int from, int to, final int endVisibility) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null || duration <= 0) {
            setVisibility(endVisibility);
            return;
        }
        final int restingHeight = params.height;
        params.height = from;
        requestLayout();
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                params.height = restingHeight;
                setVisibility(endVisibility);
                requestLayout();
            }
        });
        animator.start();
    }
}
