/*
 * A minimal horizontal AdapterView: each layout pass asks the adapter for every item, measures it
 * and places it beside the previous one, with the whole row shifted left by mScrollX. A
 * GestureDetector, fed from dispatchTouchEvent, turns drags into a new clamped mScrollX followed
 * by requestLayout. It turns taps into performItemClick on the child under the finger. Adapter
 * data changes also call requestLayout, so scrolling and data updates both redraw through
 * onLayout, which recomputes the mContentWidth that bounds scrolling.
 */
package com.milero.sdk.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the adapter's items out in one row, scrolls them sideways with a drag and reports a tap on
 * an item to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    public ListAdapter mAdapter;
    // How far the row is scrolled to the left, in px.
    public int mScrollX = 0;
    /**
     * The total width of all items from the last layout. It is 0 before the first layout, so no
     * scrolling is possible until then.
     */
    public int mContentWidth = 0;
    public GestureDetector mGesture;

    public DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is needed for the detector to deliver the later
                // scroll and tap events.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // max is how far the row can move. For example, 900 px of content in a 600 px view
                // gives 300, and content narrower than the view gives 0.
                int max = Math.max(0, mContentWidth - getWidth());
                // distanceX is positive when the finger moves left, which reveals items further
                // right. The sum is clamped, so 280 + 40 becomes 300 when max is 300.
                mScrollX = Math.max(0, Math.min(max, mScrollX + (int) distanceX));
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are added in adapter order, so index i is also the adapter position
                // passed to performItemClick. Only x is compared with the child's bounds.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // A new adapter starts at the left end, and old children are dropped so none is offered to
        // it for reuse.
        mScrollX = 0;
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * No selection is kept here; the items carry their own selected state.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Rebinds every item (reusing the view it had) and places them left to right.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mAdapter == null) {
            return;
        }
        // Old children are kept by index and passed as convertView to the item at the same
        // position, so the adapter can rebind a view instead of inflating a new one.
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        int height = b - t;
        // Items start at -mScrollX, which shifts the whole row; mScrollX 120 puts the first item's
        // left edge at -120.
        int left = -mScrollX;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
            // A fixed lp.width is used exactly. A WRAP_CONTENT or MATCH_PARENT width gets
            // UNSPECIFIED, so the item takes its natural width.
            int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // A fixed height is used exactly. MATCH_PARENT fills the row's height, and
            // WRAP_CONTENT may use up to that height.
            int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            child.measure(widthSpec, heightSpec);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // left ends at the right edge of the last item minus the scroll, so adding mScrollX back
        // gives a width independent of scrolling. For example, three 200 px items with mScrollX
        // 100 end at 500, which gives 600.
        mContentWidth = left + mScrollX;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first, and the detector sees every event as well. The event
        // counts as handled if either one used it.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGesture.onTouchEvent(ev) || handled;
    }
}
