/*
 * SmartRefreshLayout component holding one centered gray TextView, used both as the refresh header
 * and as the load-more footer. The footer flag fixed at construction decides which side's states
 * it reacts to. onStateChanged maps each state of that side to a fixed label. setNoMoreData pins a
 * footer on its end-of-list text until the flag is cleared.
 */
package com.valtavia.library.weight.refresh;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;

/**
 * Default header and footer of every SmartRefreshLayout (set in BaseApp): a line of text telling
 * the pull state. The kernel alone, without a header or footer, never starts a refresh or a load.
 */
public class TextRefreshView extends SimpleComponent implements RefreshHeader, RefreshFooter {
    /**
     * True for the footer instance and false for the header; it never changes after construction.
     */
    private final boolean footer;
    private final TextView text;
    /**
     * Changed only through setNoMoreData; while it is true on a footer, state changes leave the
     * text alone.
     */
    private boolean noMoreData = false;

    public TextRefreshView(Context context, boolean footer) {
        // No attribute set and no default style: the view is built purely in code.
        super(context, null, 0);
        this.footer = footer;
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.parseColor("#999999"));
        text.setTextSize(13);
        text.setText(footer ? "上拉加载更多" : "下拉刷新");
        // Fixed height of 56 dp converted to pixels; at density 3.0 that is 168 px.
        addView(text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (56 * context.getResources().getDisplayMetrics().density)));
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        // Both get every state: each shows only its own side's.
        if ((footer ? !newState.isFooter : !newState.isHeader) || (footer && noMoreData)) {
            // Example: a footer receiving PullDownToRefresh (isFooter false) returns here, and so
            // does any footer state while noMoreData is true. A header never checks noMoreData.
            return;
        }
        switch (newState) {
            case PullDownToRefresh:
                text.setText("下拉刷新");
                break;
            case ReleaseToRefresh:
                text.setText("释放立即刷新");
                break;
            case Refreshing:
            // The released state and the in-progress state share one text.
            case RefreshReleased:
                text.setText("正在刷新…");
                break;
            case RefreshFinish:
                text.setText("刷新完成");
                break;
            case PullUpToLoad:
                text.setText("上拉加载更多");
                break;
            case ReleaseToLoad:
                text.setText("释放立即加载");
                break;
            case Loading:
            case LoadReleased:
                text.setText("正在加载…");
                break;
            case LoadFinish:
                text.setText("加载完成");
                break;
            // States not listed keep whatever text is already shown.
            default:
                break;
        }
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        // Clearing the flag puts the pull-up prompt back at once rather than waiting for the next
        // state change.
        text.setText(noMoreData ? "没有更多数据了" : "上拉加载更多");
        // true reports to the layout that this component handles the no-more-data display itself.
        return true;
    }
}
