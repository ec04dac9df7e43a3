/*
 * Stand-in for it.sephiroth.android.library.tooltip.Tooltip (target-tooltip-library is not served).
 * Shows the text in a popup by the anchor (a view, or a point in the window) and closes it by its
 * close policy: a touch inside and/or outside once the activate delay has passed, and the timeout
 * when it is above 0. The arrow, overlay, floating animation and style are not drawn.
 */
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new PopupTooltipView(context, builder);
    }

    public enum Gravity {
        /**
         * Only TOP and BOTTOM exist in this stub; the library's Gravity also has LEFT, RIGHT and
         * CENTER.
         */
        TOP, BOTTOM
    }

    public interface TooltipView {
        void show();
    }

    public static class Builder {
        private View mAnchorView;
        private Point mAnchorPoint;
        private Gravity mGravity;
        private ClosePolicy mClosePolicy = new ClosePolicy();
        private long mShowDuration;
        private long mActivateDelay;
        private CharSequence mText;
        private int mMaxWidth;

        public Builder anchor(View view, Gravity gravity) {
            mAnchorView = view;
            mAnchorPoint = null;
            mGravity = gravity;
            return this;
        }

        public Builder anchor(Point point, Gravity gravity) {
            mAnchorView = null;
            mAnchorPoint = point;
            mGravity = gravity;
            return this;
        }

        /** Closes after milliseconds when above 0. */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            mClosePolicy = policy;
            mShowDuration = milliseconds;
            return this;
        }

        /** Touches do not close the tooltip during the first milliseconds. */
        public Builder activateDelay(long milliseconds) {
            mActivateDelay = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            mMaxWidth = maxWidth;
            return this;
        }

        /**
         * Ignored in this stub, which draws no arrow; the library draws one pointing at the anchor
         * when this is true.
         */
        public Builder withArrow(boolean value) {
            return this;
        }

        /**
         * Ignored here; the library shows its overlay when this is true.
         */
        public Builder withOverlay(boolean value) {
            return this;
        }

        /**
         * Ignored here, so the popup stays still; the library moves the tooltip back and forth
         * using the duration and radius given.
         */
        public Builder floatingAnimation(AnimationBuilder builder) {
            return this;
        }

        /**
         * Ignored here; the popup always uses white 14sp text on a dark rounded background rather
         * than the style given.
         */
        public Builder withStyleId(int styleId) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static class ClosePolicy {
        private boolean mInside;
        private boolean mConsumeInside;
        private boolean mOutside;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            mInside = close;
            mConsumeInside = consume;
            return this;
        }

        /** A touch outside goes on to the views below whatever consume says. */
        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            // The consume flag is dropped, unlike in the library, where a true consume keeps the
            // outside touch from reaching the views below.
            mOutside = close;
            return this;
        }
    }

    public static class AnimationBuilder {
        public AnimationBuilder setDuration(long duration) {
            return this;
        }

        public AnimationBuilder setRadius(int radius) {
            return this;
        }

        public AnimationBuilder build() {
            return this;
        }
    }

    private static class PopupTooltipView implements TooltipView {
        private final Context mContext;
        private final Builder mBuilder;

        PopupTooltipView(Context context, Builder builder) {
            mContext = context;
            mBuilder = builder;
        }

        @Override
        public void show() {
            final View parent = mBuilder.mAnchorView != null ? mBuilder.mAnchorView.getRootView()
                    : mContext instanceof Activity ? ((Activity) mContext).getWindow().getDecorView() : null;
            if (parent == null || parent.getWindowToken() == null) {
                return;
            }

            final float density = mContext.getResources().getDisplayMetrics().density;
            final TextView textView = new TextView(mContext);
            textView.setText(mBuilder.mText);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (8 * density));
            if (mBuilder.mMaxWidth > 0) {
                textView.setMaxWidth(mBuilder.mMaxWidth);
            }
            final GradientDrawable background = new GradientDrawable();
            background.setColor(Color.argb(0xE6, 0x30, 0x30, 0x30));
            background.setCornerRadius(4 * density);
            textView.setBackground(background);

            final PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            final ClosePolicy policy = mBuilder.mClosePolicy;
            final long shownAt = SystemClock.uptimeMillis();
            popup.setOutsideTouchable(policy.mOutside);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (SystemClock.uptimeMillis() - shownAt < mBuilder.mActivateDelay) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (policy.mOutside) {
                            popup.dismiss();
                        }
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN && policy.mInside) {
                        popup.dismiss();
                        return policy.mConsumeInside;
                    }
                    return false;
                }
            });

            // Where the anchor is, in the window: x is its middle, top and bottom its edges.
            final int anchorX;
            final int anchorTop;
            final int anchorBottom;
            if (mBuilder.mAnchorView != null) {
                final int[] location = new int[2];
                mBuilder.mAnchorView.getLocationInWindow(location);
                anchorX = location[0] + mBuilder.mAnchorView.getWidth() / 2;
                anchorTop = location[1];
                anchorBottom = location[1] + mBuilder.mAnchorView.getHeight();
            } else {
                anchorX = mBuilder.mAnchorPoint.x;
                anchorTop = mBuilder.mAnchorPoint.y;
                anchorBottom = mBuilder.mAnchorPoint.y;
            }
            textView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.AT_MOST));
            final int width = textView.getMeasuredWidth();
            final int height = textView.getMeasuredHeight();
            final int x = Math.max(0, Math.min(anchorX - width / 2, parent.getWidth() - width));
            final int y = mBuilder.mGravity == Gravity.TOP ? anchorTop - height : anchorBottom;
            popup.showAtLocation(parent, android.view.Gravity.NO_GRAVITY, x, Math.max(0, y));

            if (mBuilder.mShowDuration > 0) {
                textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup.dismiss();
                    }
                }, mBuilder.mShowDuration);
            }
        }
    }
}
