// Stand-in for BGABaseAdapter's BGAOnItemChildClickListener: a click on a row's child view.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

public interface BGAOnItemChildClickListener {
    void onItemChildClick(ViewGroup parent, View childView, int position);
}
