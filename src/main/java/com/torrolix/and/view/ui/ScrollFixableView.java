package com.torrolix.and.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position and whose scrolling can be switched off, so that a
 * child (a chart) can take the drags for itself.
 */
public class ScrollFixableView extends ScrollView {

    public interface OnScrollListener {
        /**
         * scrollY is how far the content is scrolled from the top, in px.
         */
        void onScroll(int scrollY);
    }

    private OnScrollListener onScrollListener;
    private boolean scrollingEnabled = true;

    public ScrollFixableView(Context context) {
        super(context);
    }

    public ScrollFixableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
