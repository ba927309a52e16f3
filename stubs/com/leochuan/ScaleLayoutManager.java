// Stand-in for com.leochuan.ScaleLayoutManager (not served by the registry): a small working
// layout manager that lays the items in a horizontal row, the current one in the centre, and
// scales each item down with its distance from the centre, to the minimum scale one item away.
package com.leochuan;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class ScaleLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    private final int itemSpace;
    private final float minScale;
    private int offset;
    private int itemWidth;

    public ScaleLayoutManager(Builder builder) {
        itemSpace = builder.itemSpace;
        minScale = builder.minScale;
    }

    public static class Builder {
        private final int itemSpace;
        private float minScale = 1f;

        public Builder(Context context, int itemSpace) {
            this.itemSpace = itemSpace;
        }

        public Builder setMinScale(float minScale) {
            this.minScale = minScale;
            return this;
        }

        /** Only the horizontal orientation (0) is laid out. */
        public Builder setOrientation(int orientation) {
            // The argument is ignored here, while the library's builder keeps it and can lay the
            // items out vertically.
            return this;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    private int interval() {
        return itemWidth + itemSpace;
    }

    private int maxOffset() {
        return Math.max(0, (getItemCount() - 1) * interval());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (getItemCount() == 0) return;
        if (itemWidth == 0) {
            View first = recycler.getViewForPosition(0);
            measureChildWithMargins(first, 0, 0);
            itemWidth = getDecoratedMeasuredWidth(first);
            recycler.recycleView(first);
        }
        offset = Math.min(offset, maxOffset());
        layoutItems(recycler);
    }

    private void layoutItems(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int centre = getWidth() / 2;
        for (int i = 0; i < getItemCount(); i++) {
            int itemCentre = centre + i * interval() - offset;
            int left = itemCentre - itemWidth / 2;
            if (left + itemWidth < 0 || left > getWidth()) continue;
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int top = (getHeight() - getDecoratedMeasuredHeight(view)) / 2;
            layoutDecorated(view, left, top, left + itemWidth, top + getDecoratedMeasuredHeight(view));
            float distance = Math.min(1f, Math.abs(itemCentre - centre) / (float) interval());
            float scale = 1f - (1f - minScale) * distance;
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(maxOffset(), offset + dx));
        int consumed = target - offset;
        offset = target;
        layoutItems(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        offset = position * interval();
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) return null;
        return new PointF(targetPosition < getPosition(getChildAt(0)) ? -1f : 1f, 0f);
    }
}
