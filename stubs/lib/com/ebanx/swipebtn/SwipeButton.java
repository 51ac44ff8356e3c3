// Stand-in for swipe-button (com.ebanx.swipebtn), which no registry serves: a button the user
// swipes to confirm. It is a RelativeLayout with a centred label (the standard android:text
// attribute of the XML tag, if any). A horizontal drag to the right of more than half its width,
// or a tap, turns it active; while active it shows the drawable given to setEnabledDrawable
// instead of the label, and touches do nothing more. toggleState() flips the state from code
// (also while disabled). Every change of state is told to the OnStateChangeListener. When
// disabled (setEnabled(false)) it ignores touches.
package com.ebanx.swipebtn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwipeButton extends RelativeLayout {

    private TextView label;
    private ImageView enabledView;
    private boolean active;
    private OnStateChangeListener onStateChangeListener;
    private float downX;
    private float downY;

    public SwipeButton(Context context) {
        super(context);
        init(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        label = new TextView(context);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            label.setText(a.getText(0));
            a.recycle();
        }
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(label, labelParams);

        enabledView = new ImageView(context);
        enabledView.setScaleType(ImageView.ScaleType.FIT_XY);
        enabledView.setVisibility(GONE);
        addView(enabledView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEnabledDrawable(Drawable drawable) {
        enabledView.setImageDrawable(drawable);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public void setSwipeButtonPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public boolean isActive() {
        return active;
    }

    public void toggleState() {
        setActive(!active);
    }

    private void setActive(boolean active) {
        this.active = active;
        label.setVisibility(active ? GONE : VISIBLE);
        enabledView.setVisibility(active ? VISIBLE : GONE);
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(active);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || active) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Keeps a scrolling parent from taking over a horizontal drag.
                if (Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                boolean tap = Math.abs(dx) < slop && Math.abs(dy) < slop;
                if (tap) {
                    performClick();
                }
                if (tap || dx > getWidth() / 2f) {
                    setActive(true);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
