// Stand-in for BGABaseAdapter's BGAViewHolderHelper: finds a row's views by id (cached) and sets them;
// child clicks and long clicks are handed to the adapter's listeners with the row position.
package cn.bingoogolapple.baseadapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class BGAViewHolderHelper implements View.OnClickListener, View.OnLongClickListener {
    protected final SparseArray<View> mViews = new SparseArray<>();
    protected final View mConvertView;
    protected final ViewGroup mAdapterView;
    protected final BGARecyclerViewHolder mRecyclerViewHolder;
    protected BGAOnItemChildClickListener mOnItemChildClickListener;
    protected BGAOnItemChildLongClickListener mOnItemChildLongClickListener;

    public BGAViewHolderHelper(ViewGroup adapterView, BGARecyclerViewHolder holder) {
        mAdapterView = adapterView;
        mRecyclerViewHolder = holder;
        mConvertView = holder.itemView;
    }

    public void setOnItemChildClickListener(BGAOnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    public void setOnItemChildLongClickListener(BGAOnItemChildLongClickListener listener) {
        mOnItemChildLongClickListener = listener;
    }

    public void setItemChildClickListener(int viewId) {
        View view = getView(viewId);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    public void setItemChildLongClickListener(int viewId) {
        View view = getView(viewId);
        if (view != null) {
            view.setOnLongClickListener(this);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            if (view != null) {
                mViews.put(viewId, view);
            }
        }
        return (T) view;
    }

    public TextView getTextView(int viewId) {
        return getView(viewId);
    }

    public ImageView getImageView(int viewId) {
        return getView(viewId);
    }

    public BGAViewHolderHelper setText(int viewId, CharSequence text) {
        getTextView(viewId).setText(text == null ? "" : text);
        return this;
    }

    public BGAViewHolderHelper setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public int getPosition() {
        return mRecyclerViewHolder.getAdapterPositionWrapper();
    }

    @Override
    public void onClick(View v) {
        int position = getPosition();
        if (mOnItemChildClickListener != null && position >= 0) {
            mOnItemChildClickListener.onItemChildClick(mAdapterView, v, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = getPosition();
        if (mOnItemChildLongClickListener != null && position >= 0) {
            return mOnItemChildLongClickListener.onItemChildLongClick(mAdapterView, v, position);
        }
        return false;
    }
}
