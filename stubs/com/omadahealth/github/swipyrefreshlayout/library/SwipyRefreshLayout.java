// Replacement for the SwipyRefreshLayout library, which no registry serves: a layout around one
// list; a vertical pull past the list's top or bottom edge, longer than PULL_DP, calls
// onRefresh with that edge when the finger is lifted. It draws no spinner.
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipyRefreshLayout extends FrameLayout {

    private static final float PULL_DP = 64;

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private OnRefreshListener listener;
    private float startY;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        // No spinner is drawn, so there is nothing to show or hide.
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) startY = event.getY();
        return direction(event) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) startY = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            SwipyRefreshLayoutDirection direction = direction(event);
            if (direction != null && listener != null) listener.onRefresh(direction);
        }
        return true;
    }

    /** The edge being pulled past, or null while the pull is too short or the list can scroll. */
    private SwipyRefreshLayoutDirection direction(MotionEvent event) {
        float pull = event.getY() - startY, limit = PULL_DP * getResources().getDisplayMetrics().density;
        if (getChildCount() == 0 || Math.abs(pull) < limit) return null;
        if (pull > 0 && !getChildAt(0).canScrollVertically(-1)) return SwipyRefreshLayoutDirection.TOP;
        if (pull < 0 && !getChildAt(0).canScrollVertically(1)) return SwipyRefreshLayoutDirection.BOTTOM;
        return null;
    }
}
