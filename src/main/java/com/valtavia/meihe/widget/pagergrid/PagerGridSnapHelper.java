/*
 * Snaps a PagerGridLayoutManager's scrolling to whole pages. findSnapView picks the first item of
 * the nearest page, and findTargetSnapPosition picks the page a fling lands on.
 * calculateDistanceToFinalSnap turns that item into the distance left from the manager's current
 * offset, filling only the axis the manager scrolls. Other layout managers get no snap.
 */
package com.valtavia.meihe.widget.pagergrid;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * 让 PagerGridLayoutManager 停在整页上：松手时回到最近的一页，快速滑动时翻到前一页或后一页
 */
public class PagerGridSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager instanceof PagerGridLayoutManager) {
            PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
            // The distance is the target page's start minus the current scroll offset.
            int distance = manager.getPageOffset(manager.getPosition(targetView)) - manager.getOffset();
            out[manager.canScrollHorizontally() ? 0 : 1] = distance;
        }
        return out;
    }

    /**
     * The first item of the page nearest to the current offset.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof PagerGridLayoutManager)) {
            return null;
        }
        PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
        int pageLength = manager.getPageLength();
        if (pageLength <= 0) {
            return null;
        }
        // Adding half a page rounds to the nearest page: with length 1000, offset 1400 gives page
        // 1 and offset 1600 gives page 2.
        int page = (manager.getOffset() + pageLength / 2) / pageLength;
        return manager.findViewByPosition(page * manager.getPageSize());
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof PagerGridLayoutManager) || layoutManager.getItemCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        PagerGridLayoutManager manager = (PagerGridLayoutManager) layoutManager;
        int pageLength = manager.getPageLength();
        if (pageLength <= 0) {
            return RecyclerView.NO_POSITION;
        }
        int velocity = manager.canScrollHorizontally() ? velocityX : velocityY;
        // Division takes the page starting at or before the offset, and a positive velocity adds
        // one. With offset 1400 and length 1000, that is page 1, or page 2 when moving forward.
        int page = manager.getOffset() / pageLength + (velocity > 0 ? 1 : 0);
        // Clamping to the last item keeps a fling past the final page in range.
        return Math.min(page * manager.getPageSize(), manager.getItemCount() - 1);
    }
}
