// Stand-in for BGABaseAdapter's BGARecyclerViewAdapter: binds a list of models to rows inflated from a
// layout id (the view type is the layout id), hands child clicks to the listeners, and can wrap itself
// with header views (getHeaderAndFooterAdapter).
package cn.bingoogolapple.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BGARecyclerViewAdapter<M> extends RecyclerView.Adapter<BGARecyclerViewHolder> {
    protected int mDefaultItemLayoutId;
    protected Context mContext;
    protected List<M> mData = new ArrayList<>();
    protected RecyclerView mRecyclerView;
    protected BGAOnItemChildClickListener mOnItemChildClickListener;
    protected BGAOnItemChildLongClickListener mOnItemChildLongClickListener;
    private BGAHeaderAndFooterAdapter mHeaderAndFooterAdapter;

    public BGARecyclerViewAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            mContext = recyclerView.getContext();
        }
    }

    public BGARecyclerViewAdapter(RecyclerView recyclerView, int defaultItemLayoutId) {
        this(recyclerView);
        mDefaultItemLayoutId = defaultItemLayoutId;
    }

    /** The view type is the layout id of the row; override to choose a layout per position. */
    @Override
    public int getItemViewType(int position) {
        if (mDefaultItemLayoutId == 0) {
            throw new IllegalStateException("give the row layout id to the constructor or override getItemViewType");
        }
        return mDefaultItemLayoutId;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public BGARecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mContext == null) {
            mContext = parent.getContext();
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        BGARecyclerViewHolder holder = new BGARecyclerViewHolder(this, parent, itemView);
        BGAViewHolderHelper helper = holder.getViewHolderHelper();
        helper.setOnItemChildClickListener(mOnItemChildClickListener);
        helper.setOnItemChildLongClickListener(mOnItemChildLongClickListener);
        setItemChildListener(helper, viewType);
        return holder;
    }

    /** Registers the child views whose clicks reach the item child listeners. */
    protected void setItemChildListener(BGAViewHolderHelper helper, int viewType) {
    }

    @Override
    public void onBindViewHolder(BGARecyclerViewHolder viewHolder, int position) {
        BGAViewHolderHelper helper = viewHolder.getViewHolderHelper();
        helper.setOnItemChildClickListener(mOnItemChildClickListener);
        helper.setOnItemChildLongClickListener(mOnItemChildLongClickListener);
        fillData(helper, position, getItem(position));
    }

    @Override
    public void onBindViewHolder(BGARecyclerViewHolder viewHolder, int position, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, position, payloads);
    }

    protected abstract void fillData(BGAViewHolderHelper helper, int position, M model);

    public void setOnItemChildClickListener(BGAOnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    public void setOnItemChildLongClickListener(BGAOnItemChildLongClickListener listener) {
        mOnItemChildLongClickListener = listener;
    }

    public M getItem(int position) {
        return mData.get(position);
    }

    public List<M> getData() {
        return mData;
    }

    /** Keeps the given list as the data (a null list becomes an empty one) and redraws. */
    public void setData(List<M> data) {
        mData = data != null ? data : new ArrayList<M>();
        notifyDataSetChangedWrapper();
    }

    public void addMoreData(List<M> data) {
        if (data != null && !data.isEmpty()) {
            int start = mData.size();
            mData.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }
    }

    public void addFirstItem(M model) {
        mData.add(0, model);
        notifyItemInserted(0);
    }

    public void removeItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        mData.clear();
        notifyDataSetChangedWrapper();
    }

    public void notifyDataSetChangedWrapper() {
        notifyDataSetChanged();
    }

    public void addHeaderView(View headerView) {
        getHeaderAndFooterAdapter().addHeaderView(headerView);
    }

    /** The adapter to set on the RecyclerView when headers are used: the header views, then these rows. */
    public BGAHeaderAndFooterAdapter getHeaderAndFooterAdapter() {
        if (mHeaderAndFooterAdapter == null) {
            mHeaderAndFooterAdapter = new BGAHeaderAndFooterAdapter(this);
        }
        return mHeaderAndFooterAdapter;
    }

    int getHeadersCountFor(RecyclerView.ViewHolder holder) {
        if (mHeaderAndFooterAdapter != null && holder.getBindingAdapter() == mHeaderAndFooterAdapter) {
            return mHeaderAndFooterAdapter.getHeadersCount();
        }
        return 0;
    }
}
