/*
 * Wraps the standard list fragment view in a pull-to-refresh layout and turns the refresh spinner
 * off whenever the fragment pauses, stops or loses its view. The inner layout tells the refresh
 * gesture whether the list can still scroll up, so pulling down starts a refresh only when the
 * list is at its top. setOnRefreshListener must be called between onCreateView and onDestroyView,
 * while setRefreshing simply does nothing outside that span.
 */
package com.torrolix.and.gliderun.view.fragment.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrolix.and.util.Logs;

public class SwipeRefreshListFragment extends ListFragment {

    public View contentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list fragment's own view is kept as contentView and re-parented into the refresh
        // layout, which is returned so it becomes the fragment's root.
        contentView = super.onCreateView(inflater, container, savedInstanceState);

        mSwipeRefreshLayout = new ScrollAwareRefreshLayout(contentView.getContext());
        mSwipeRefreshLayout.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return mSwipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the list right away instead of ListFragment's progress indicator.
        setListShown(true);
    }

    @Override
    public void onPause() {
        setRefreshing(false);

        super.onPause();
    }

    @Override
    public void onStop() {
        setRefreshing(false);

        super.onStop();
    }

    /**
     * Posting to the main looper lets this be called from any thread. The change runs after the
     * current message, and if the view has been destroyed by then, setRefreshing ignores it.
     */
    public final void setRefreshingLater(final boolean refreshing) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public final void run() {
                setRefreshing(refreshing);
            }
        });

    }

    @Override
    public void onDestroyView() {
        setRefreshing(false);
        // Detaches the list view and drops both references so the fragment holds nothing from the
        // destroyed view hierarchy.
        mSwipeRefreshLayout.removeAllViews();
        mSwipeRefreshLayout = null;
        contentView = null;
        super.onDestroyView();
    }

    public final void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Catching the NullPointerException makes calls before onCreateView or after onDestroyView
     * no-ops.
     */
    public final void setRefreshing(boolean refreshing) {
        try {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        } catch (NullPointerException e) {
            // The layout is gone once the view has been destroyed
        }
    }

    final class ScrollAwareRefreshLayout extends SwipeRefreshLayout {

        public ScrollAwareRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public final boolean canChildScrollUp() {
            try {
                ListView listView = getListView();
                // 0 is View.VISIBLE. A hidden list is reported as unable to scroll up, which lets
                // the refresh gesture through.
                if (listView.getVisibility() == 0) {
                    // On API 14 and later the view answers directly, with -1 meaning upward. Older
                    // versions infer the answer: the list can scroll up if its first visible row
                    // is past position 0, or if the top row's top edge is above the top padding,
                    // for example top -8 with padding 0.
                    if (Build.VERSION.SDK_INT >= 14) {
                        return ViewCompat.canScrollVertically(listView, -1);
                    } else {
                        return listView.getChildCount() > 0 && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop());
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                Logs.logFormattedError(SwipeRefreshListFragment.class.getName(), "Possible too late scroll check", e);
                return false;
            }
        }

    }

}
