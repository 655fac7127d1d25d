// Stand-in for BGABaseAdapter's BGARecyclerViewHolder: a row holder that carries its BGAViewHolderHelper.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BGARecyclerViewHolder extends RecyclerView.ViewHolder {
    protected BGAViewHolderHelper mViewHolderHelper;
    protected BGARecyclerViewAdapter mAdapter;

    public BGARecyclerViewHolder(BGARecyclerViewAdapter adapter, ViewGroup parent, View itemView) {
        super(itemView);
        mAdapter = adapter;
        mViewHolderHelper = new BGAViewHolderHelper(parent, this);
    }

    public BGAViewHolderHelper getViewHolderHelper() {
        return mViewHolderHelper;
    }

    /** The row's position in its own adapter's data, leaving out the header rows of a wrapping adapter. */
    public int getAdapterPositionWrapper() {
        int position = getAdapterPosition();
        if (mAdapter != null && position != RecyclerView.NO_POSITION) {
            position -= mAdapter.getHeadersCountFor(this);
        }
        return position;
    }
}
