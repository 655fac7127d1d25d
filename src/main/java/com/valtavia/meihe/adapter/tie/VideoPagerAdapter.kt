/*
 * Supplies one VerticalVideoFragment per post to a ViewPager2 for vertical paging. It keys pages
 * by post id, so appends and prepends shift positions without recreating or mismatching existing
 * fragments. videoList is shared with the caller, and changes should go through addData or
 * prependData so that the insert notifications match the list.
 */
package com.valtavia.meihe.adapter.tie

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.fragment.tie.VerticalVideoFragment

/**
 * 适配器
 * */
class VideoPagerAdapter(
    fragmentActivity: FragmentActivity,
    val videoList: MutableList<TieResp>
): FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount() = videoList.size

    override fun createFragment(position: Int): Fragment {
        return VerticalVideoFragment().apply {
            // The bounds check leaves the fragment without data rather than throwing when the
            // position is stale.
            if (position < videoList.size) {
                setData(videoList[position])
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // Stable ids come from the post id, and containsItem must agree with this mapping.
        return if (position < videoList.size) videoList[position].id.toLong() else super.getItemId(position)
    }

    override fun containsItem(itemId: Long): Boolean {
        // FragmentStateAdapter uses this to decide which saved fragments are still valid after a
        // data change.
        return videoList.any { it.id.toLong() == itemId }
    }

    fun addData(newData: List<TieResp>) {
        // The new rows start at the old size. For 3 existing posts and 2 new ones, the notified
        // range starts at 3 with a count of 2.
        val startPosition = videoList.size
        videoList.addAll(newData)
        notifyItemRangeInserted(startPosition, newData.size)
    }

    fun prependData(newData: List<TieResp>) {
        videoList.addAll(0, newData)
        // Inserting at 0 moves the current page's position forward, and the stable ids keep its
        // fragment.
        notifyItemRangeInserted(0, newData.size)
    }
}
