/*
 * Shows a vertical, full-screen pager of videos taken from the list and start position in
 * VideoListDataHolder. It grows that list in both directions by posting a page number, an anchor
 * id and a direction to the post list endpoint. On each page change the activity sends a
 * play-or-stop signal to every VerticalVideoFragment through syncPlaybackByTieId, and fragments
 * can also ask shouldPlayTieId. While a fragment is full screen, the pager is locked on one tieId:
 * swiping and loading are off, and a stray page is pulled back. Like, follow and delete results
 * update the adapter list, and the list is written back to the holder.
 */
package com.valtavia.meihe.ui.act.tie

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.tie.VideoPagerAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.callback.TieDetailsListener
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.ui.fragment.tie.VerticalVideoFragment
import com.valtavia.meihe.utils.VideoListDataHolder
import com.valtavia.meihe.utils.dialog.TipsDialog

/**
 * Serves as the TieDetailsListener for its page fragments. Back returns result code 7777 with the
 * current post's like state, and a successful delete returns 9999 with the post id.
 */
class VideoScrollActivity: ProAct(), TieDetailsListener {

    internal lateinit var viewPager: ViewPager2
    internal lateinit var adapter: VideoPagerAdapter
    /**
     * Fallback anchor id for paging when the current adapter item cannot be read; it is refreshed
     * on every page selection.
     */
    private var currentVideoId = 0

    // 分开管理上下页数
    internal var nextPage = 1
    /**
     * Both counters start at 1 and only increase after a successful response that contained type-2
     * items, even if all of them were duplicates.
     */
    internal var prevPage = 1
    /**
     * Each flag is set before a request in its direction and cleared in every callback, so there
     * is at most one request per direction at a time.
     */
    internal var isNextLoading = false
    internal var isPrevLoading = false
    /**
     * Cleared for good once a response yields no type-2 items; only init sets these back to true.
     */
    internal var hasNextMore = true
    internal var hasPrevMore = true

    /** 进入全屏锁定：用于禁止 ViewPager 滑动 + 自动自愈回到锁定 tieId */
    private var isFullScreenLocked = false
    /** 记录进入全屏时锁定的 tieId */
    private var fullScreenLockedTieId: Int = 0
    /** 防止在锁定滑动时递归处理 */
    private var isAdjustingPagerForLock = false

    /**
     * 由 Activity 主动向各 Fragment 推送一次播放指令：
     * 只有 tieId 与 selectedTieId 相同的页面处于选中状态。
     */
    private fun syncPlaybackByTieId(selectedTieId: Int) {
        // A non-positive id means no page is known, so no fragment is told anything and each keeps
        // its current play state.
        if (selectedTieId <= 0) return
        supportFragmentManager.fragments
            .filterIsInstance<VerticalVideoFragment>()
            .forEach { fragment ->
                fragment.onHostPageSelected(fragment.mTieDetails?.id == selectedTieId)
            }
    }

    /**
     * 判断某个 tieId 是否属于“当前可展示页”。
     * Fragment 需要跟随 ViewPager 的当前条目做播放/暂停。
     */
    fun isTieIdCurrent(tieId: Int): Boolean {
        if (!::viewPager.isInitialized) return false
        if (!::adapter.isInitialized) return false
        val currentItem = viewPager.currentItem
        // An out-of-range index gives id 0, which never counts as current.
        val currentTieId = adapter.videoList.getOrNull(currentItem)?.id ?: 0
        return currentTieId != 0 && currentTieId == tieId
    }

    /**
     * Fragment 播放控制的“统一入口”：
     *
     * - 普通状态：只有当前页允许播放（跟随 ViewPager）
     * - 进入全屏锁定：允许“被锁定的那一条”继续播放，其他页必须停
     * - 退出全屏：锁定结束后回到 ViewPager 的当前页逻辑
     */
    fun shouldPlayTieId(tieId: Int): Boolean {
        // While locked, the pager position is ignored. For example, with a lock on 42, only the
        // fragment for post 42 gets true, even if the pager shows another index.
        if (tieId <= 0) return false
        return if (isFullScreenLocked) {
            fullScreenLockedTieId != 0 && tieId == fullScreenLockedTieId
        } else {
            isTieIdCurrent(tieId)
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // 窗口一创建就设为黑底
        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0xFF000000.toInt()))
        // The window background is set before calling super, ahead of the layout setup in init.
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_video_scroll
    }

    override fun init() {
        isInterceptBack(true) // 默认拦截退出

        window.decorView.setBackgroundColor(0xFF000000.toInt())

        viewPager = findViewById<ViewPager2>(R.id.viewPager)

        // 获取共享数据
        val videoList = VideoListDataHolder.getData()
        val startPosition = VideoListDataHolder.currentPosition

        // With no shared data, the activity closes before adapter is assigned, which is why the
        // public methods check isInitialized.
        if (videoList.isNullOrEmpty()) {
            finish(); return
        }

        // Clamps a stale index. For example, a position of 7 with 5 items becomes 4, and -1
        // becomes 0.
        val safePosition = startPosition.coerceIn(0, videoList.size - 1)
        currentVideoId = videoList[safePosition].id

        // 初始化适配器
        nextPage = 1
        prevPage = 1
        hasNextMore = true
        hasPrevMore = true

        // The adapter works on a copy. Later changes reach the holder only through the explicit
        // setData calls.
        val adapterList = ArrayList(videoList) // 复制一份列表交给适配器
        adapter = VideoPagerAdapter(this@VideoScrollActivity, adapterList)
        viewPager.adapter = adapter

        // 跳转到点击的位置
        viewPager.setCurrentItem(safePosition, false)

        // Keeps the neighbouring pages' fragments alive, so several fragments exist at once and
        // the sync must tell the unselected ones to stop.
        viewPager.offscreenPageLimit = 1

        // 滑动监听 (用来触发加载)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // ✅ 进入全屏锁定后：禁止滑动页，但这里做“自愈”兜底
                // 把当前条强制拉回到锁定的 tieId
                if (isFullScreenLocked && !isAdjustingPagerForLock) {
                    val lockedTieId = fullScreenLockedTieId
                    val currentTieId = adapter.videoList.getOrNull(position)?.id ?: 0
                    if (lockedTieId != 0 && currentTieId != 0 && currentTieId != lockedTieId) {
                        val targetPosition = adapter.videoList.indexOfFirst { it.id == lockedTieId }
                        if (targetPosition >= 0) {
                            // The setCurrentItem below fires onPageSelected again. This flag makes
                            // that nested call skip the lock branch and take the normal path with
                            // the locked item. The flag is reset only after the posted sync.
                            isAdjustingPagerForLock = true
                            viewPager.setCurrentItem(targetPosition, false)
                            viewPager.post {
                                // 拉回后按锁定的 tieId 同步一次播放状态
                                syncPlaybackByTieId(lockedTieId)
                                isAdjustingPagerForLock = false
                            }
                            // Skips the normal sync and the load check for the stray page.
                            return
                        }
                    }
                }

                // currentVideoId is updated right away. The playback sync is deferred to a later
                // main-thread message, after the pager has handled the change.
                val item = adapter.videoList.getOrNull(position)
                if (item != null) {
                    currentVideoId = item.id
                    viewPager.post {
                        // 播放使能交给 Activity 统一驱动
                        syncPlaybackByTieId(item.id)
                    }
                }

                // 加载更多逻辑（全屏锁定时不加载）
                checkLoadMore(position)
            }
        })

        // 初始化后同步播放：等待布局就绪后首次加载下一页和上一页，并对齐当前页播放状态。
        viewPager.post {
            // Each direction has its own flags, so both requests can be in flight together. Both
            // use the current item as their anchor.
            loadMore("prev")
            loadMore("next")
            val initialTieId = adapter.videoList.getOrNull(viewPager.currentItem)?.id ?: 0
            syncPlaybackByTieId(initialTieId)
        }
    }

    /**
     * 检查是否需要加载更多
     */
    private fun checkLoadMore(position: Int) {
        if (isFullScreenLocked) return
        // Uses the adapter's count, which grows as pages are added or prepended.
        val itemCount = adapter.itemCount

        // 向后加载
        if (hasNextMore && (itemCount - position) <= 3) {
            loadMore("next")
        }

        // 向前加载
        if (hasPrevMore && position <= 2) {
            loadMore("prev")
        }
    }

    /**
     * 核心加载方法
     */
    private fun loadMore(action: String) {
        // Returns before any loading flag is set, so a locked period leaves no flag stuck on.
        if (isFullScreenLocked) return
        if (action != "next" && action != "prev") return
        // 防重复
        if (action == "next" && (isNextLoading || !hasNextMore)) return
        if (action == "prev" && (isPrevLoading || !hasPrevMore)) return

        // The page is read here but advanced only in onRequestSuccess, so an error or failed parse
        // retries the same page next time.
        val targetPage = if (action == "next") nextPage else prevPage
        if (action == "next") isNextLoading = true
        if (action == "prev") isPrevLoading = true

        // 锚点ID：优先使用当前页的 tieId，否则使用 currentVideoId
        val anchorTie = try {
            // Anchors the server's paging on the post on screen. If the list is empty or the index
            // is out of range, currentVideoId is used instead.
            adapter.videoList.takeIf { it.isNotEmpty() && viewPager.currentItem < it.size }
                ?.get(viewPager.currentItem)
        } catch (e: Exception) {
            null
        }
        val anchorTieId = anchorTie?.id ?: currentVideoId

        val map = HashMap<String, String>()
        map["category_id"] = VideoListDataHolder.categoryId
        map["page"] = targetPage.toString()
        map["unique_video"] = "1"
        // A guest sends an empty uid and token.
        map["uid"] = if (isLogin()) getUId().toString() else ""
        map["token"] = if (isLogin()) getToken() ?: "" else ""

        // ✅ 必须传 now_id 和 action
        map["now_id"] = anchorTieId.toString()
        map["action"] = action

        onRequestAction(HttpUrls.TIE_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestFinish() {
                // Flags are cleared in all three callbacks, so a new request can start whichever
                // callback arrives.
                if (action == "next") isNextLoading = false
                if (action == "prev") isPrevLoading = false
            }
            override fun onRequestError(response: String) {
                if (action == "next") isNextLoading = false
                if (action == "prev") isPrevLoading = false
            }
            override fun onRequestSuccess(msg: String, response: String) {
                if (action == "next") isNextLoading = false
                if (action == "prev") isPrevLoading = false
                try {
                    val json = org.json.JSONObject(response)
                    val dataObj = json.getJSONObject("data")
                    
                    val listStr = dataObj.getString("list")
                    val type = object : com.google.gson.reflect.TypeToken<List<com.valtavia.meihe.http.resp.TieResp>>() {}.type
                    val newItems: List<com.valtavia.meihe.http.resp.TieResp> = com.google.gson.Gson().fromJson(listStr, type) ?: ArrayList()

                    // Only posts with invitation_type 2 are kept. A page with items but none of
                    // type 2 still ends that direction.
                    val filteredItems = newItems.filter { it.invitation_type == 2 }

                    if (filteredItems.isEmpty()) {
                        if (action == "next") hasNextMore = false
                        if (action == "prev") hasPrevMore = false
                        return
                    }

                    // 去重
                    val uniqueItems = filteredItems.filter { newItem -> adapter.videoList.none { it.id == newItem.id } }
                    
                    // If every item is already loaded, the page counter moves on without touching
                    // the adapter, and the next scroll trigger asks for the following page.
                    if (uniqueItems.isEmpty()) {
                        if (action == "next") nextPage++
                        if (action == "prev") prevPage++
                        return
                    }

                    if (action == "next") {
                        adapter.addData(uniqueItems)
                        nextPage++
                    } else {
                        // Prepending shifts every index by the number inserted. For example, with
                        // the pager on 0 and 5 new items, the post that was on screen is now at 5.
                        adapter.prependData(uniqueItems)

                        // 前插后按插入条数后移当前页，保持停留在原条目
                        val localInserted = uniqueItems.size
                        // The pager is moved by the same count, without animation, so the same
                        // post stays on screen. The new position, 5 in that example, is above 2,
                        // so no prev load is triggered again at once.
                        viewPager.post {
                            viewPager.setCurrentItem(viewPager.currentItem + localInserted, false)
                        }
                        prevPage++
                    }
                    // Writes the enlarged list back, so the holder matches what the pager shows.
                    VideoListDataHolder.setData(adapter.videoList)
                } catch (e: Exception) {
                    // A parse failure is only logged. The flags are already clear and hasMore is
                    // unchanged.
                    e.printStackTrace()
                }
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                when (event!!.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Only the back key's down event is consumed here. Its up event and other
                        // keys go to the base class.
                        onTieBackAction(); return true
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * 返回结果
     */
    override fun onTieBackAction() {
        val position = viewPager.currentItem
        // A result is set only for a valid position. Otherwise the activity closes without one.
        if (position in 0..(adapter.videoList.size - 1)) {
            val tieResp = adapter.videoList[position]

            val intent = Intent()
            val bundle = Bundle()
            bundle.putInt("tieId", tieResp.id)
            bundle.putInt("fabulous_status", tieResp.invitation_fabulous_status)
            bundle.putInt("fabulous_num", tieResp.invitation_fabulous_num)
            intent.putExtras(bundle)
            // Sends the id and like state so the caller can update that post.
            setResult(7777, intent)
        }
        finish()
        // Passing 0 and 0 turns off the exit animation.
        overridePendingTransition(0, 0)
    }

    override fun initListener() {
    }

    override fun initData() {
    }

    override fun onDeleteAction() {
        TipsDialog(this, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button deletes. Any other click just returns.
                if (view!!.id == R.id.tv_confirm) {
                    onDeleteTieAction()
                }
            }
        }).run {
            show(); setTips("确定要删除该条帖子吗？")
        }
    }

    private fun onDeleteTieAction() {
        val position = viewPager.currentItem
        if (position in 0..(adapter.videoList.size - 1)) {
            val tieResp = adapter.videoList[position]

            showLoading("")
            val map = HashMap<String, String>()
            map["uid"] = getUId().toString()
            map["token"] = getToken()
            map["id"] = tieResp.id.toString()
            onRequestAction(HttpUrls.TIE_DELETE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)

                    val intent = Intent()
                    val bundle = Bundle()
                    bundle.putInt("tieId", tieResp.id)
                    intent.putExtras(bundle)
                    // A successful delete returns only the id of the deleted post.
                    setResult(9999, intent)
                    finish() // 直接关闭 activity
                }
            })
        }
    }

    override fun onFollowAction(type: Int, targetId: Int, replyUid: Int) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = type.toString()
        map["target_id"] = targetId.toString()
        // reply_uid is sent only for type 2 or 4.
        if (type == 2 || type == 4) {
            map["reply_uid"] = replyUid.toString()
        }
        onRequestAction(HttpUrls.FOLLOW_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // A like targets the post id, a follow the author's uid: every loaded video of that
                // author takes the new follow state.
                val items = adapter.videoList.filter { if (type == 2) it.id == targetId else it.uid == targetId }
                items.forEach { item ->
                    if (type == 2) {
                        val value = item.invitation_fabulous_num
                        // The new state is read from the server message. Text containing "取消点赞"
                        // counts as an unlike, and anything else as a like. For example, a count
                        // of 10 becomes 9 on unlike and 11 on like.
                        if (msg!!.contains("取消点赞")) {
                            item.invitation_fabulous_status = 0
                            item.invitation_fabulous_num = value - 1
                        } else {
                            item.invitation_fabulous_status = 1
                            item.invitation_fabulous_num = value + 1
                        }
                    } else {
                        // The follow state follows the same rule, using "取消关注".
                        if (msg!!.contains("取消关注")) {
                            item.member_follow_status = 0
                        } else {
                            item.member_follow_status = 1
                        }
                    }
                }
                // Saves the changed items so the holder's list matches.
                VideoListDataHolder.setData(adapter.videoList)
                supportFragmentManager.fragments.filterIsInstance<VerticalVideoFragment>().forEach {
                    // Only resumed fragments showing one of these posts are refreshed, with their own.
                    val item = items.firstOrNull { item -> item.id == it.mTieDetails?.id }
                    if (it.isResumed && item != null) {
                        if (type == 2) {
                            it.onRefreshFabulousStatus(item)
                        } else {
                            it.onRefreshCollectionStatus(item)
                        }
                    }
                }
            }
        })
    }

    /**
     * 退出全屏：
     * 1) 解锁 ViewPager
     * 2) 停止当前 RecyclerView 的滚动/惯性，避免 setCurrentItem/post 期间继续偏移
     * 3) 用当前 position 进行一次“强制对齐”（无动画），并在延迟后再对齐一次做最终兜底
     */
    fun onExitFullScreen() {
        // Lock state is cleared before the isInitialized check, so unlocking works even without a
        // pager.
        isFullScreenLocked = false
        fullScreenLockedTieId = 0
        setPagerUserInputEnabled(true)
        if (!::viewPager.isInitialized) return

        val position = viewPager.currentItem

        // 拿到内部 RecyclerView：停止 fling/惯性滚动
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView
        recyclerView?.stopScroll()

        // 先触发一次布局与对齐（无动画）
        viewPager.requestLayout()
        viewPager.setCurrentItem(position, false)

        // 下一帧再停一次并对齐
        recyclerView?.post {
            // 再停一次，立刻按 position 对齐（不带动画）
            recyclerView.stopScroll()
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
            recyclerView.invalidateItemDecorations()
        }

        // 延迟兜底：确保“退出全屏后当前条仍然不偏移”
        recyclerView?.postDelayed({
            // A second pass after 350 ms keeps the same page aligned; position is the value
            // captured before unlocking.
            recyclerView.stopScroll()
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
        }, 350)

        // 对齐完成后再同步一次播放状态（使用当前页对应的 tieId）
        viewPager.post {
            // Reads currentItem again after the alignment messages and syncs playback to that
            // post, now without the lock.
            val currentTieId = adapter.videoList.getOrNull(viewPager.currentItem)?.id ?: 0
            syncPlaybackByTieId(currentTieId)
        }
    }

    fun onBeforeToggleFullScreen(lockTieId: Int) {
        if (!::viewPager.isInitialized) return
        if (!::adapter.isInitialized) return

        // Lock state is set before any repositioning, so onPageSelected treats pages as locked and
        // loadMore is off from now on.
        isFullScreenLocked = true
        fullScreenLockedTieId = lockTieId

        // 锁定生效后，Activity 立即推送一次：只有锁定条保持可播放。
        setPagerUserInputEnabled(false)
        // Deferred, so it runs after the lock and input changes have taken effect.
        viewPager.post { syncPlaybackByTieId(lockTieId) }

        // 进入全屏前：先停止当前滚动态
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView
        recyclerView?.stopScroll()

        // 直接按锁定 tieId 强制对齐到正确条目（无动画），不依赖 onPageSelected 的“自愈”链路
        val targetIndex = adapter.videoList.indexOfFirst { it.id == lockTieId }
        // If the locked id is not in the list, nothing is realigned, but the lock holds and only
        // that id may play.
        if (targetIndex >= 0) {
            // Keeps onPageSelected from running its own pull-back while this method moves the
            // pager.
            isAdjustingPagerForLock = true
            // 先确保当前 item 正确（无动画）
            viewPager.setCurrentItem(targetIndex, false)
            // 再在下一帧做一次对齐 + 强制同步播放
            recyclerView?.post {
                (recyclerView.layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(targetIndex, 0)
                syncPlaybackByTieId(lockTieId)
                isAdjustingPagerForLock = false
            } ?: run {
                viewPager.post {
                    syncPlaybackByTieId(lockTieId)
                    isAdjustingPagerForLock = false
                }
            }
        }
    }

    /** 统一控制 ViewPager2 是否允许滑动（全屏时禁用，退出全屏恢复） */
    fun setPagerUserInputEnabled(enabled: Boolean) {
        // Guarded because onExitFullScreen calls this before checking that viewPager is
        // initialized.
        if (::viewPager.isInitialized) {
            viewPager.isUserInputEnabled = enabled
        }
    }
}
