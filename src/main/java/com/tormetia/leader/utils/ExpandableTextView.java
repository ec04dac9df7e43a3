/*
 * Shows text cut to a line limit with an end ellipsis, and grows or shrinks it to its full height
 * on request, optionally animating the layout height. expand measures the collapsed and full
 * heights and animates between them; collapse animates back to the height saved by the last
 * expand. The expanded and animating flags gate every state change, and maxLines, read once at
 * construction, is the limit each collapse restores. A listener learns whether the current text is
 * cut (checked after layout and after setText) and when an animated change starts.
 */
package com.tormetia.leader.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.tormetia.leader.R;

public class ExpandableTextView extends AppCompatTextView {
    private static final int MAXMODE_LINES = 1;

    /**
     * isExpandable can be reported many times, after each layout or text change while collapsed;
     * onExpand and onCollapse fire only for animated changes, at the start of the animation rather
     * than its end.
     */
    public interface OnExpandListener {
        void onExpand(ExpandableTextView textView);
        void onCollapse(ExpandableTextView textView);
        void isExpandable(ExpandableTextView textView, boolean expandable);
    }

    @SuppressWarnings("unused")
    public ExpandableTextView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The animation_duration attribute falls back to 750 ms. getMaxLines returns -1 when the
     * height limit was given in pixels rather than lines, and a negative maxLines makes expand,
     * collapse and the expandable check all do nothing.
     */
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView, defStyle, 0);

        animationDuration = a.getInt(R.styleable.ExpandableTextView_animation_duration, 750); // default 750ms

        a.recycle();

        maxLines = getMaxLines();

        expandInterpolator = new AccelerateDecelerateInterpolator();
        collapseInterpolator = new AccelerateDecelerateInterpolator();

        // enforce ellipsized mode of END
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The check runs here as well as in setText because getLayout returns null until the view has
     * been laid out, so a check made right after setText may find no layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        checkIfExpandable();
    }

    // recompute ExpandableTextView height if we switch from one text content to another
    @Override
    public void setText(CharSequence text, BufferType type) {

        // when new text is set while expanded, re-adjust the height
        if (expanded && !animating && maxLines >= 0) {
            // switch back to maxLines mode
            setMaxLines(maxLines);

            // collapse the ExpandableTextView height in order to update it
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);

            // Clearing the flag means the next expand measures the collapsed height again from the
            // new text.
            expanded = false;
        }

        // The text is set only after the line limit is restored, so it is laid out already
        // collapsed.
        super.setText(text, type);

        checkIfExpandable();
    }

    /**
     * Reports only while a listener is set, the view is collapsed and idle, and a line limit
     * exists; when expanded, the full text has no ellipsis and the answer would always be false.
     */
    private void checkIfExpandable() {
        if (onExpandListener != null && !expanded && !animating && maxLines >= 0) {
            Layout layout = this.getLayout();
            if (layout != null) {
                // Expandable when the text is cut at the line limit, e.g. 5 lines of text clipped to
                // maxLines 3. The ellipsized layout stops at that limit, so its last line shows it.
                onExpandListener.isExpandable(this, layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0);
            }
        }
    }

    /**
     * Returns false without doing anything while an animation runs or when maxLines is negative.
     */
    public boolean toggle() {
        return expanded ? collapse() : expand();
    }

    public boolean expand() {
        return expand(true);
    }

    public boolean collapse() {
        return collapse(true);
    }

    /**
     * Both branches save collapsedHeight, which collapse later uses as its target height.
     */
    public boolean expand(boolean animated) {
        if (expanded || animating || maxLines < 0)
            return false;

        if (animated) {
            animating = true;

            if (onExpandListener != null) {
                onExpandListener.onExpand(this);
            }
            // EXACTLY at the current width with an UNSPECIFIED height gives the text's natural
            // height under the current line limit, which is the collapsed height.
            measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            collapsedHeight = getMeasuredHeight();
            setMaxLines(Integer.MAX_VALUE);
            // The same measure after lifting the limit gives the full height; for example, 3
            // visible lines at 120 px and 5 full lines at 200 px animate the height from 120 to
            // 200 over animationDuration.
            measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            ValueAnimator valueAnimator = ValueAnimator.ofInt(collapsedHeight, getMeasuredHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    // Each frame pins the layout height to a fixed pixel value, which is what
                    // makes the view grow gradually instead of jumping.
                    lp.height = (int)animation.getAnimatedValue();
                    setLayoutParams(lp);
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    // Returning to WRAP_CONTENT at the end lets later width or text changes resize
                    // the view normally.
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    setLayoutParams(lp);

                    // The flags change only when the animation ends, so calls to toggle, expand or
                    // collapse during the animation return false.
                    expanded = true;
                    animating = false;
                }
            });
            valueAnimator.setInterpolator(expandInterpolator);
            valueAnimator.setDuration(animationDuration).start();
        } else {
            // The instant path still records collapsedHeight for a later collapse, but does not
            // call the listener.
            measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            collapsedHeight = getMeasuredHeight();
            setMaxLines(Integer.MAX_VALUE);
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);

            expanded = true;
            animating = false;
        }

        return true;
    }

    /**
     * Only works from the expanded state; the line limit is restored at the end, not the start.
     */
    public boolean collapse(boolean animated) {
        if (!expanded || animating || maxLines < 0)
            return false;

        if (animated) {
            animating = true;

            if (onExpandListener != null) {
                onExpandListener.onCollapse(this);
            }

            // The animation starts from the current measured height and ends at the height saved
            // by the last expand, even if the width has changed since then.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(getMeasuredHeight(), collapsedHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    lp.height = (int)animation.getAnimatedValue();
                    setLayoutParams(lp);
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Restoring the limit only after shrinking keeps the full text drawn during
                    // the animation; the ellipsis appears once the height reaches the collapsed
                    // size.
                    setMaxLines(maxLines);
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    setLayoutParams(lp);

                    expanded = false;
                    animating = false;
                }
            });

            valueAnimator.setInterpolator(collapseInterpolator);
            valueAnimator.setDuration(animationDuration).start();
        } else {
            setMaxLines(maxLines);
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);

            expanded = false;
            animating = false;
        }

        return true;
    }

    /**
     * Applies to animations started after this call.
     */
    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * Sets the same interpolator for both directions; the two setters below change one direction
     * each.
     */
    public void setInterpolator(TimeInterpolator interpolator) {
        expandInterpolator = interpolator;
        collapseInterpolator = interpolator;
    }

    public void setExpandInterpolator(TimeInterpolator interpolator) {
        expandInterpolator = interpolator;
    }

    public void setCollapseInterpolator(TimeInterpolator interpolator) {
        collapseInterpolator = interpolator;
    }

    public TimeInterpolator getExpandInterpolator() {
        return expandInterpolator;
    }

    public TimeInterpolator getCollapseInterpolator() {
        return collapseInterpolator;
    }

    public void setOnExpandListener(OnExpandListener listener) {
        onExpandListener = listener;
    }

    public OnExpandListener getOnExpandListener() {
        return onExpandListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    private long animationDuration;
    private int collapsedHeight;
    private TimeInterpolator expandInterpolator;
    private TimeInterpolator collapseInterpolator;
    private OnExpandListener onExpandListener;
    private boolean animating;
    /**
     * maxLines holds the limit from construction; setMaxLines calls made by this class never
     * change it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int maxLines;
    private boolean expanded;
}
