/*
 * Lays items out page by page. Each page is a rows-by-columns block the size of the view less
 * padding, and pages sit end to end along the scroll direction. A single offset along that
 * direction holds the whole scroll state: fill derives the visible pages from it, scrollBy clamps
 * and moves it, and layout rescales it when the page length changes. Page count and page index are
 * cached so the listener hears only changes. The package-level getters expose the offset and page
 * maths.
 */
package com.valtavia.meihe.widget.pagergrid;

import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 分页网格：每页 rows 行 columns 列，按页横向（或竖向）排列，配合 PagerGridSnapHelper 整页翻动。
 * 高度为 wrap_content 时按第一项的高度量出一页的高度。
 */
public class PagerGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    public interface PageListener {
        void onPageSizeChanged(int pageSize);

        void onPageSelect(int pageIndex);
    }

    private final int mRows, mColumns, mOrientation;
    private int mOffset;//沿翻页方向已滚动的距离
    private int mLastPageLength;//上次布局时的页长
    /**
     * -1 means not yet computed, so the first layout reports both values to a listener that is
     * already set.
     */
    private int mPageCount = -1, mPageIndex = -1;
    private PageListener mPageListener;

    public PagerGridLayoutManager(int rows, int columns, int orientation) {
        mRows = rows;
        mColumns = columns;
        mOrientation = orientation;
    }

    /**
     * A listener set after the pages are known hears the page count at once.
     */
    public void setPageListener(PageListener listener) {
        mPageListener = listener;
        // Only the count is replayed; the page index is reported on its next change.
        if (listener != null && mPageCount >= 0) {
            listener.onPageSizeChanged(mPageCount);
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        // Only a height that is not exact is derived: one page tall from the first item's height,
        // so 3 rows of 120px plus 10px padding on each side give 380px, capped by an AT_MOST
        // limit.
        if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY) {
            int itemHeight = 0;
            if (state.getItemCount() > 0) {
                View first = recycler.getViewForPosition(0);
                // The first item is measured at the column width it will get, so wrapping content
                // yields the right height.
                int itemWidth = (width - getPaddingLeft() - getPaddingRight()) / mColumns;
                first.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                itemHeight = first.getMeasuredHeight();
                recycler.recycleView(first);
            }
            int wanted = itemHeight * mRows + getPaddingTop() + getPaddingBottom();
            height = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.isPreLayout()) {
            return;
        }
        int pageSize = mRows * mColumns;
        // Ceiling division: 13 items at 8 per page make 2 pages, and no items make 0.
        setPageCount((state.getItemCount() + pageSize - 1) / pageSize);
        int pageLength = getPageLength();
        if (mLastPageLength > 0 && pageLength != mLastPageLength) {
            // Keeps the nearest page when the page length changes: offset 1000 at 720px rounds to
            // page 1, which becomes 1080 at 1080px.
            mOffset = (mOffset + mLastPageLength / 2) / mLastPageLength * pageLength;
        }
        mLastPageLength = pageLength;
        // Clamped after rescaling, since fewer items or a smaller page can leave the old offset
        // past the last page.
        mOffset = Math.max(0, Math.min(mOffset, getMaxOffset()));
        fill(recycler);
        setPageIndex(getPageIndex());
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        // consumed is the part of delta that fit; returning less tells RecyclerView that the edge
        // was reached.
        int offset = Math.max(0, Math.min(mOffset + delta, getMaxOffset()));
        int consumed = offset - mOffset;
        mOffset = offset;
        fill(recycler);
        return consumed;
    }

    @Override
    public void onScrollStateChanged(int state) {
        // The page is settled when scrolling stops, not on every frame.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            setPageIndex(getPageIndex());
        }
    }

    @Override
    public void scrollToPosition(int position) {
        // Jumps to the start of the position's page, so position 9 at 8 per page goes to page 1;
        // the layout pass then clamps and fills.
        mOffset = position / (mRows * mColumns) * getPageLength();
        requestLayout();
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        int direction = Integer.signum(getPageOffset(targetPosition) - mOffset);
        return mOrientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    /**
     * Lays out the items of the pages that show at the current offset and recycles the others.
     */
    private void fill(RecyclerView.Recycler recycler) {
        // Every view is scrapped first and re-added, so the children match the current offset.
        detachAndScrapAttachedViews(recycler);
        int pageLength = getPageLength();
        // Before the view has a size nothing is placed, but old views are still recycled below.
        if (pageLength > 0) {
            int pageSize = mRows * mColumns;
            int itemWidth = getUsableWidth() / mColumns;
            int itemHeight = getUsableHeight() / mRows;
            // The pages touched by the visible span: offset 1000 with 720px pages shows pages 1
            // and 2.
            int firstPage = mOffset / pageLength;
            int lastPage = (mOffset + pageLength - 1) / pageLength;
            int end = Math.min(getItemCount(), (lastPage + 1) * pageSize);
            for (int i = firstPage * pageSize; i < end; i++) {
                int page = i / pageSize;
                // Items fill a page row by row: with 4 columns and 8 per page, item 13 is on page
                // 1, row 1, column 1.
                int row = i % pageSize / mColumns;
                int column = i % mColumns;
                int left = getPaddingLeft() + column * itemWidth;
                int top = getPaddingTop() + row * itemHeight;
                if (mOrientation == HORIZONTAL) {
                    left += page * pageLength - mOffset;
                } else {
                    top += page * pageLength - mOffset;
                }
                View view = recycler.getViewForPosition(i);
                addView(view);
                // Passing the used space leaves the child exactly one cell to fill.
                measureChildWithMargins(view, getUsableWidth() - itemWidth, getUsableHeight() - itemHeight);
                layoutDecorated(view, left, top, left + itemWidth, top + itemHeight);
            }
        }
        // Scrap that was not re-added this pass is recycled; the list is copied because recycling
        // changes it.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    private int getUsableWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getUsableHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    int getPageLength() {
        return mOrientation == HORIZONTAL ? getUsableWidth() : getUsableHeight();
    }

    int getPageSize() {
        return mRows * mColumns;
    }

    int getOffset() {
        return mOffset;
    }

    /**
     * Scroll offset at which the page holding position starts.
     */
    int getPageOffset(int position) {
        // Position 9 with 8 per page and 720px pages starts at 720.
        return position / getPageSize() * getPageLength();
    }

    private int getMaxOffset() {
        return Math.max(0, mPageCount - 1) * getPageLength();
    }

    private int getPageIndex() {
        int pageLength = getPageLength();
        // Rounds to the nearest page, so a scroll past halfway counts as the next page.
        return pageLength <= 0 ? 0 : (mOffset + pageLength / 2) / pageLength;
    }

    private void setPageCount(int pageCount) {
        if (pageCount == mPageCount) {
            return;
        }
        mPageCount = pageCount;
        if (mPageListener != null) {
            mPageListener.onPageSizeChanged(pageCount);
        }
    }

    private void setPageIndex(int pageIndex) {
        if (pageIndex == mPageIndex) {
            return;
        }
        mPageIndex = pageIndex;
        if (mPageListener != null) {
            mPageListener.onPageSelect(pageIndex);
        }
    }
}
