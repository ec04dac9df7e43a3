/*
 * Shows or hides its content by animating its own layout height between 0 and the content's full
 * height. The expanded and animating flags form its state. expand and collapse act only when the
 * state allows and no animation is running, returning true when they start a change and false
 * otherwise. The flags are updated only when an animation ends, so isExpanded reports the old
 * state while it runs. The initial height is applied once, on first attach, and since expanded
 * starts false the layout begins collapsed.
 */
package com.tormetia.leader.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.tormetia.leader.R;

import javax.annotation.Nullable;

@SuppressWarnings("unused")
public class ExpandableLayout extends FrameLayout {
    /**
     * Milliseconds per animation, 750 unless set from XML. setAnimationDuration affects only
     * animations started afterwards, because the duration is read when each animator starts.
     */
    private long animationDuration;
    /**
     * initialized limits the height reset to the first attach, so detaching and reattaching keeps
     * whatever height expand or collapse left.
     */
    private boolean animating, expanded, initialized;
    private TimeInterpolator collapseInterpolator, expandInterpolator;
    private OnExpandListener onExpandListener;

    public ExpandableLayout(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ExpandableLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ExpandableLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public ExpandableLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout, defStyleAttr, defStyleRes);
        // First styleable attribute: animation duration in milliseconds
        animationDuration = styledAttributes.getInt(R.styleable.ExpandableLayout_animation_duration, 750);
        styledAttributes.recycle();
        // Each direction gets its own interpolator instance, so either can be replaced separately,
        // or both together through setInterpolator.
        expandInterpolator = new AccelerateDecelerateInterpolator();
        collapseInterpolator = new AccelerateDecelerateInterpolator();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(!initialized) {
            initialized = true;

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            setLayoutParams(params);
        }
    }

    public boolean toggle() {
        return toggle(true);
    }

    /**
     * Chooses collapse or expand by the current flag; during an animation both refuse, so this
     * returns false.
     */
    public boolean toggle(boolean animation) {
        return expanded ? collapse(animation) : expand(animation);
    }

    public boolean expand() {
        return expand(true);
    }

    public boolean collapse() {
        return collapse(true);
    }

    public boolean expand(boolean animation) {
        if (!expanded && !animating) {
            if (animation) {
                animating = true;

                // The listener is notified only on the animated path, as the animation starts; an
                // instant expand or collapse sends no callback.
                if (onExpandListener != null) {
                    onExpandListener.onExpand(this);
                }

                // The content is measured at the current width with an unspecified height to get
                // its full natural height, which is the animation's end value. For example,
                // content measuring 240 px animates the height from 0 to 240 over the duration.
                int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                measure(widthSpec, heightSpec);

                ValueAnimator animator = ValueAnimator.ofInt(0, getMeasuredHeight());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        ViewGroup.LayoutParams layoutParams = getLayoutParams();
                        // Each frame writes the animated value as a fixed pixel height and
                        // reapplies the params to request a new layout pass.
                        layoutParams.height = (int) valueAnimator.getAnimatedValue();
                        setLayoutParams(layoutParams);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewGroup.LayoutParams params = getLayoutParams();
                        // The height returns to WRAP_CONTENT at the end so later content changes
                        // still resize the view, and only then is the state updated.
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        setLayoutParams(params);
                        expanded = true;
                        animating = false;
                    }
                });
                animator.setInterpolator(expandInterpolator);
                animator.setDuration(animationDuration).start();
            } else {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
                expanded = true;
                animating = false;
            }

            return true;
        }

        return false;
    }

    public boolean collapse(boolean animation) {
        if (expanded && !animating) {
            if (animation) {
                animating = true;

                if (onExpandListener != null) {
                    onExpandListener.onCollapse(this);
                }

                // Collapse starts from the view's last measured height, so it needs no remeasure
                // before shrinking to 0.
                ValueAnimator animator = ValueAnimator.ofInt(getMeasuredHeight(), 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        ViewGroup.LayoutParams layoutParams = getLayoutParams();
                        layoutParams.height = (int) valueAnimator.getAnimatedValue();
                        setLayoutParams(layoutParams);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewGroup.LayoutParams params = getLayoutParams();
                        params.height = 0;
                        setLayoutParams(params);
                        expanded = false;
                        animating = false;
                    }
                });
                animator.setInterpolator(collapseInterpolator);
                animator.setDuration(animationDuration).start();
            } else {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = 0;
                setLayoutParams(params);
                expanded = false;
                animating = false;
            }

            return true;
        }

        return false;
    }

    public TimeInterpolator getCollapseInterpolator() {
        return collapseInterpolator;
    }

    public TimeInterpolator getExpandInterpolator() {
        return expandInterpolator;
    }

    public OnExpandListener getOnExpandListener() {
        return onExpandListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    public void setCollapseInterpolator(TimeInterpolator interpolator) {
        collapseInterpolator = interpolator;
    }

    public void setExpandInterpolator(TimeInterpolator interpolator) {
        expandInterpolator = interpolator;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        expandInterpolator = interpolator;
        collapseInterpolator = interpolator;
    }

    public void setOnExpandListener(OnExpandListener listener) {
        onExpandListener = listener;
    }

    /**
     * Callbacks fired when an animated expand or collapse begins, before any height change is
     * applied.
     */
    public interface OnExpandListener {
        void onCollapse(ExpandableLayout layout);
        void onExpand(ExpandableLayout layout);
    }
}
