// Stand-in for XTabLayout: a horizontally scrolling row of tabs (text or a custom view) with an indicator
// under the selected one. As in the real widget, the first tab added becomes selected; selection changes
// (a tap or Tab.select()) are reported to the OnTabSelectedListeners as selected/unselected/reselected.
package com.androidkun.xtablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class XTabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    private final List<Tab> mTabs = new ArrayList<>();
    private final List<OnTabSelectedListener> mListeners = new ArrayList<>();
    private final TabStrip mTabStrip;
    private Tab mSelectedTab;
    private int mMode = MODE_FIXED;
    private int mDisplayNum;
    private ColorStateList mTabTextColors = ColorStateList.valueOf(Color.BLACK);

    public XTabLayout(Context context) {
        this(context, null);
    }

    public XTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        // Only the theme's colorAccent is read, for the indicator; xTab attributes set in a layout
        // (indicator, text colours, mode, display number) are ignored, unlike XTabLayout, which
        // reads them.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mTabStrip.mPaint.setColor(a.getColor(0, Color.BLACK));
        a.recycle();
        mTabStrip.mIndicatorHeight = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
        addView(mTabStrip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Tab newTab() {
        Tab tab = new Tab();
        tab.mView = new TabView(getContext(), tab);
        return tab;
    }

    public void addTab(Tab tab) {
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        mTabStrip.addView(tab.mView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tab.mView.update();
        if (mTabs.size() == 1) {
            selectTab(tab);
        }
        requestLayout();
    }

    public void removeAllTabs() {
        mTabStrip.removeAllViews();
        for (Tab tab : mTabs) {
            tab.mPosition = -1;
        }
        mTabs.clear();
        mSelectedTab = null;
        mTabStrip.setIndicatorPosition(-1, 0);
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void setTabMode(int mode) {
        mMode = mode;
        requestLayout();
    }

    public int getTabMode() {
        return mMode;
    }

    /** In MODE_SCROLLABLE, how many tabs share the visible width (fewer tabs fill it). */
    public void setxTabDisplayNum(int displayNum) {
        mDisplayNum = displayNum;
        requestLayout();
    }

    public void setTabTextColors(int normalColor, int selectedColor) {
        mTabTextColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{selectedColor, normalColor});
        for (Tab tab : mTabs) {
            tab.mView.update();
        }
    }

    public void setSelectedTabIndicatorColor(int color) {
        mTabStrip.mPaint.setColor(color);
        mTabStrip.invalidate();
    }

    public void setSelectedTabIndicatorHeight(int height) {
        mTabStrip.mIndicatorHeight = height;
        mTabStrip.invalidate();
    }

    /** Moves the indicator (and the scroll) to position + positionOffset; no listener is told. */
    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
        if (position < 0 || position >= mTabs.size()) {
            return;
        }
        mTabStrip.setIndicatorPosition(position, positionOffset);
        scrollToTab(position);
        if (updateSelectedText) {
            for (int i = 0; i < mTabs.size(); i++) {
                mTabs.get(i).mView.setSelected(i == position);
            }
        }
    }

    void selectTab(Tab tab) {
        Tab current = mSelectedTab;
        if (current == tab) {
            if (current != null) {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    mListeners.get(i).onTabReselected(tab);
                }
            }
            return;
        }
        int position = tab != null ? tab.mPosition : -1;
        setScrollPosition(position, 0f, true);
        if (current != null) {
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                mListeners.get(i).onTabUnselected(current);
            }
        }
        mSelectedTab = tab;
        if (tab != null) {
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                mListeners.get(i).onTabSelected(tab);
            }
        }
    }

    private void scrollToTab(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                View view = mTabStrip.getChildAt(position);
                if (view != null) {
                    smoothScrollTo(Math.max(0, view.getLeft() + view.getWidth() / 2 - getWidth() / 2), 0);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = mTabs.size();
        boolean fill = mMode == MODE_FIXED || (mDisplayNum > 0 && count <= mDisplayNum);
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabStrip.getChildAt(i).getLayoutParams();
            if (fill) {
                lp.width = 0;
                lp.weight = 1;
            } else if (mDisplayNum > 0 && width > 0) {
                lp.width = width / mDisplayNum;
                lp.weight = 0;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.weight = 0;
            }
        }
        ((LayoutParams) mTabStrip.getLayoutParams()).width = fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public final class Tab {
        private CharSequence mText;
        private View mCustomView;
        private int mPosition = -1;
        private TabView mView;

        private Tab() {
        }

        public Tab setText(CharSequence text) {
            mText = text;
            mView.update();
            return this;
        }

        public Tab setCustomView(View view) {
            mCustomView = view;
            mView.update();
            return this;
        }

        public View getCustomView() {
            return mCustomView;
        }

        public int getPosition() {
            return mPosition;
        }

        public void select() {
            selectTab(this);
        }
    }

    private class TabView extends FrameLayout {
        private final Tab mTab;
        private final TextView mTextView;

        TabView(Context context, Tab tab) {
            super(context);
            mTab = tab;
            int pad = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
            setPadding(pad, 0, pad, 0);
            mTextView = new TextView(context);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setSingleLine(true);
            mTextView.setTextSize(15);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTab.select();
                }
            });
        }

        void update() {
            removeAllViews();
            View custom = mTab.mCustomView;
            if (custom != null) {
                if (custom.getParent() instanceof ViewGroup) {
                    ((ViewGroup) custom.getParent()).removeView(custom);
                }
                addView(custom, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            } else {
                mTextView.setText(mTab.mText);
                mTextView.setTextColor(mTabTextColors);
                addView(mTextView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
        }
    }

    private static class TabStrip extends LinearLayout {
        final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int mIndicatorHeight;
        private int mPosition = -1;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
        }

        void setIndicatorPosition(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mPosition);
            if (tab == null || mIndicatorHeight <= 0) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            if (mOffset > 0 && next != null) {
                left += (next.getLeft() - left) * mOffset;
                right += (next.getRight() - right) * mOffset;
            }
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mPaint);
        }
    }
}
