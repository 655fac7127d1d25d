// Stand-in for BGAPhotoPicker's BGASortableNinePhotoLayout: a grid (three columns) of photo paths/URLs,
// with a delete mark on each photo and a plus cell while editable, reordering by long press and drag while
// sortable, and every tap reported to its Delegate.
package cn.bingoogolapple.photopicker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.bingoogolapple.photopicker.imageloader.BGAImage;
import cn.bingoogolapple.photopicker.util.BGAPhotoPickerUtil;

public class BGASortableNinePhotoLayout extends ViewGroup {
    private static final int COLUMNS = 3;
    private ArrayList<String> mData = new ArrayList<>();
    private int mMaxItemCount = 9;
    /**
     * Starts false here, as do mPlusEnable and mSortable, unlike BGAPhotoPicker's layout, which is
     * editable, shows the plus cell and can be sorted from the start.
     */
    private boolean mEditable;
    private boolean mPlusEnable;
    private boolean mSortable;
    private Delegate mDelegate;
    private final int mGap;
    private int mDragIndex = -1;

    public BGASortableNinePhotoLayout(Context context) {
        this(context, null);
    }

    public BGASortableNinePhotoLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGASortableNinePhotoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attrs are passed to ViewGroup only, so attributes set in a layout file leave count,
        // columns, gap and flags unchanged, unlike BGAPhotoPicker's layout, which reads its own
        // styleable attributes.
        super(context, attrs, defStyleAttr);
        mGap = BGAPhotoPickerUtil.dp2px(context, 4);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** Keeps the given list as the photos (a null list becomes an empty one). */
    public void setData(ArrayList<String> photos) {
        mData = photos != null ? photos : new ArrayList<String>();
        refresh();
    }

    public ArrayList<String> getData() {
        return mData;
    }

    public void addMoreData(ArrayList<String> photos) {
        if (photos != null) {
            mData.addAll(photos);
            refresh();
        }
    }

    public void removeItem(int position) {
        mData.remove(position);
        refresh();
    }

    public int getItemCount() {
        return mData.size();
    }

    public void setMaxItemCount(int maxItemCount) {
        mMaxItemCount = maxItemCount;
        refresh();
    }

    public int getMaxItemCount() {
        return mMaxItemCount;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        refresh();
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setPlusEnable(boolean plusEnable) {
        mPlusEnable = plusEnable;
        refresh();
    }

    public boolean isPlusEnable() {
        return mPlusEnable;
    }

    public void setSortable(boolean sortable) {
        mSortable = sortable;
    }

    public boolean isSortable() {
        return mSortable;
    }

    private void refresh() {
        removeAllViews();
        for (int i = 0; i < mData.size(); i++) {
            addView(createPhotoCell(i));
        }
        if (mEditable && mPlusEnable && mData.size() < mMaxItemCount) {
            addView(createPlusCell());
        }
        requestLayout();
        invalidate();
    }

    private View createPhotoCell(final int position) {
        final String model = mData.get(position);
        final FrameLayout cell = new FrameLayout(getContext());
        ImageView photo = new ImageView(getContext());
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setBackgroundColor(Color.parseColor("#EEEEEE"));
        cell.addView(photo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        BGAImage.display(photo, 0, model, 0, 0);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onClickNinePhotoItem(BGASortableNinePhotoLayout.this, v, position, model, mData);
                }
            }
        });
        cell.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mEditable || !mSortable) {
                    return false;
                }
                mDragIndex = position;
                v.setAlpha(0.6f);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        });
        if (mEditable) {
            TextView delete = new TextView(getContext());
            delete.setText("×");
            delete.setTextColor(Color.WHITE);
            delete.setTextSize(14);
            delete.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor("#99000000"));
            delete.setBackground(bg);
            int size = BGAPhotoPickerUtil.dp2px(getContext(), 20);
            cell.addView(delete, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        mDelegate.onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout.this, v, position, model, mData);
                    }
                }
            });
        }
        return cell;
    }

    private View createPlusCell() {
        TextView plus = new TextView(getContext());
        plus.setText("+");
        plus.setTextSize(32);
        plus.setTextColor(Color.parseColor("#999999"));
        plus.setGravity(Gravity.CENTER);
        plus.setBackgroundColor(Color.parseColor("#F2F2F2"));
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onClickAddNinePhotoItem(BGASortableNinePhotoLayout.this, v, mData.size(), mData);
                }
            }
        });
        return plus;
    }

    private int itemSize(int width) {
        return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - mGap * (COLUMNS - 1)) / COLUMNS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = BGAPhotoPickerUtil.dp2px(getContext(), 80) * COLUMNS + mGap * (COLUMNS - 1) + getPaddingLeft() + getPaddingRight();
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int size = itemSize(width);
        int count = getChildCount();
        int childSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int height = getPaddingTop() + getPaddingBottom() + (rows == 0 ? 0 : rows * size + (rows - 1) * mGap);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = itemSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            int left = getPaddingLeft() + (i % COLUMNS) * (size + mGap);
            int top = getPaddingTop() + (i / COLUMNS) * (size + mGap);
            getChildAt(i).layout(left, top, left + size, top + size);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragIndex >= 0 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragIndex < 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = indexAt(event.getX(), event.getY());
                if (target >= 0 && target < mData.size() && target != mDragIndex) {
                    int from = mDragIndex;
                    mData.add(target, mData.remove(from));
                    mDragIndex = target;
                    refresh();
                    getChildAt(target).setAlpha(0.6f);
                    if (mDelegate != null) {
                        mDelegate.onNinePhotoItemExchanged(this, from, target, mData);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragIndex < getChildCount()) {
                    getChildAt(mDragIndex).setAlpha(1f);
                }
                mDragIndex = -1;
                return true;
            default:
                return true;
        }
    }

    private int indexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    public interface Delegate {
        void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models);

        void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models);
    }
}
