// Stand-in for BGABaseAdapter's BGAOnItemChildLongClickListener: a long click on a row's child view.
package cn.bingoogolapple.baseadapter;

import android.view.View;
import android.view.ViewGroup;

public interface BGAOnItemChildLongClickListener {
    boolean onItemChildLongClick(ViewGroup parent, View childView, int position);
}
