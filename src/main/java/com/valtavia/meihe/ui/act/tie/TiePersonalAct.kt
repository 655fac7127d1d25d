/*
 * Shows a user's profile page: a blurred header with the user's details and follow controls, above
 * a two-column grid of that user's posts or liked posts. Every load goes through
 * onLoadPersonalDetailsAction with the shared mType and mPage, whether it is the first load, a
 * pull-to-refresh, a load-more, a tab switch or a return from a child screen. Each response fills
 * the header the first time only and appends its items to mTieList. A request sequence counter
 * drops list results from loads that a newer load has replaced. Screens opened with request code
 * 8888 reload page 1 when they return, and the follow button toggles its state locally once the
 * server confirms.
 */
package com.valtavia.meihe.ui.act.tie

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.tie.TabMeiHeAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.PersonalResp
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.utils.VideoListDataHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import jp.wasabeef.blurry.Blurry

import org.json.JSONObject

/**
 * 个人主页
 */
class TiePersonalAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_tie_personal
    }

    /**
     * The whole layout stays invisible until setPersonalInfo reveals it after the blur, and the
     * title bar is padded by the status bar height so it sits below the status bar.
     */
    override fun init() {
        val parentLayout = findViewById<FrameLayout>(R.id.parentLayout)
        parentLayout.visibility = View.INVISIBLE

        val titleLayout = findViewById<LinearLayout>(R.id.titleLayout)
        titleLayout.setPadding(0, getStatusBarHeight(), 0, 0)

        initRefreshLayout()
        initTabLayout()
        initRecyclerView()
    }

    override fun initListener() {
        val imgBack = findViewById<ImageView>(R.id.img_back)
        imgBack.setOnClickListener {
            finish()
        }

        val textDrafts = findViewById<MediumTextView>(R.id.text_drafts)
        textDrafts.setOnClickListener {
            // Request code 8888 makes onActivityResult reload page 1 when the drafts screen
            // returns.
            onIntentForResult(TieDraftsAct::class.java, null, 8888)
        }

        val textCollection = findViewById<MediumTextView>(R.id.text_collection)
        textCollection.setOnClickListener {
            // Type 1 sends no reply_uid; the target is this page's user, or -1 if the intent
            // carries none.
            onFollowAction(1, getPageUserId(), -1)
        }

        val collectionLayout = findViewById<LinearLayout>(R.id.collection_layout)
        collectionLayout.setOnClickListener {
            // The following count opens the list screen with type 1, and the fans layout below
            // uses type 2; both pass the page's user.
            val bundle = Bundle()
            bundle.putInt("type", 1)
            bundle.putInt("userId", getPageUserId())
            onIntent(TieFansAct::class.java, bundle)
        }

        val fansLayout = findViewById<LinearLayout>(R.id.fans_layout)
        fansLayout.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 2)
            bundle.putInt("userId", getPageUserId())
            onIntent(TieFansAct::class.java, bundle)
        }
    }

    /**
     * mTieList must exist before the first load, since the response handler appends to it with !!.
     */
    override fun initData() {
        mTieList = ArrayList()

        mPage = 1
        onLoadPersonalDetailsAction()
    }

    /**
     * One-based page number sent as "page"; load-more bumps it before the request, and
     * onRequestError steps it back if that request fails.
     */
    var mPage = 1

    private fun initRefreshLayout() {
        val smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // Clearing before the request makes the refreshed page 1 replace the list rather than
        // extend it.
        smartRefreshLayout.setOnRefreshListener {
            mTieList!!.clear()
            mPage = 1
            onLoadPersonalDetailsAction()
        }
        // Nothing is cleared here, so the next page's items are appended to those already shown.
        smartRefreshLayout.setOnLoadMoreListener {
            mPage++
            onLoadPersonalDetailsAction()
        }
    }

    private fun initTabLayout() {
        val xTabLayout = findViewById<XTabLayout>(R.id.xTabLayout)
        xTabLayout.addTab(xTabLayout.newTab().setText("动态"))
        xTabLayout.addTab(xTabLayout.newTab().setText("赞过"))
        // fixed tab mode
        xTabLayout.tabMode = 1
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab) {
                // Tab index 0 maps to type 1 and index 1 to type 2; the list is reset so the other
                // tab's items are not mixed in. Reselecting a tab does not reload.
                mType = tab.position + 1
                mTieList!!.clear()
                mPage = 1
                onLoadPersonalDetailsAction()
            }

            override fun onTabUnselected(tab: XTabLayout.Tab) {
            }

            override fun onTabReselected(tab: XTabLayout.Tab) {
            }
        })
    }

    /**
     * Holds every page loaded so far for the current tab; the adapter is given the whole list
     * after each load.
     */
    var mTieList: ArrayList<TieResp>? = null
    var mAdapter: TabMeiHeAdapter? = null

    private fun initRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mAdapter = TabMeiHeAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // What opens depends on what was tapped: a video post (invitation_type 2) opens the video
        // pager with only that post, any other post opens its details by id, and the avatar opens
        // this same screen for the post's author.
        mAdapter!!.setOnItemChildClickListener { baseQuickAdapter, view, i ->
            val tieResp = mAdapter!!.data[i] as TieResp
            if (view.id == R.id.itemLayout) {
                if (tieResp.invitation_type == 2) {
                    // The pager gets a one-item list, so the current position is 0; mPage is
                    // passed along as its page.
                    VideoListDataHolder.setData(arrayListOf(tieResp))
                    // 设置当前位置为0（因为只有一个视频）
                    VideoListDataHolder.currentPosition = 0
                    // 设置分类ID和页码
                    VideoListDataHolder.categoryId = "-2"
                    VideoListDataHolder.page = mPage
                    onIntentForResult(VideoScrollActivity::class.java, Bundle(), 8888)
                } else {
                    val bundle = Bundle()
                    bundle.putInt("tieId", tieResp.id)
                    onIntentForResult(TieDetailsAct::class.java, bundle, 8888)
                }
            } else if (view.id == R.id.ivHead) {
                val bundle = Bundle()
                bundle.putInt("userId", tieResp.uid)
                // This also uses request code 8888, so returning from another profile reloads this
                // one.
                onIntentForResult(TiePersonalAct::class.java, bundle, 8888)
            }
        }
    }

    /**
     * Returns -1 when there are no extras or no "userId" key; that -1 is then sent as the profile
     * uid and as the follow target.
     */
    private fun getPageUserId(): Int {
        val extras = intent.extras ?: return -1
        return extras.getInt("userId", -1)
    }

    /**
     * Set only by the first successful load, so later refreshes do not redraw the header;
     * onFollowAction reads and updates its follow_status.
     */
    var mPersonalInfo: PersonalResp? = null

    @SuppressLint("SetTextI18n")
    private fun setPersonalInfo(info: PersonalResp) {
        // The same head_icon_path is loaded both into the background layer and into the avatar.
        ImageUtil.getInstance().loadImage(getContext(), findViewById(R.id.img_header_bg), info.head_icon_path)
        ImageUtil.getInstance().loadImage(getContext(), findViewById(R.id.img_header), info.head_icon_path)

        val textUsername = findViewById<BoldTextView>(R.id.text_username)
        textUsername.text = info.username

        // Any value other than "男", including an empty one, shows the female icon.
        if ("男" == info.sex) {
            val imgSex = findViewById<ImageView>(R.id.img_sex)
            imgSex.setImageResource(R.mipmap.pic_man_icon)
        } else {
            val imgSex = findViewById<ImageView>(R.id.img_sex)
            imgSex.setImageResource(R.mipmap.pic_woman_icon)
        }

        val textAddress = findViewById<MediumTextView>(R.id.text_address)
        // Both parts are needed: city "A" and county "B" give "A - B", and if either is empty the
        // text falls back to "未设置".
        if (info.city.isNotEmpty() && info.county.isNotEmpty()) {
            textAddress.text = info.city + " - " + info.county
        } else {
            textAddress.text = "未设置"
        }

        findViewById<BoldTextView>(R.id.text_collection_num).text = info.follow_number.toString()
        findViewById<BoldTextView>(R.id.text_fans_num).text = info.fans_number.toString()

        // self_status 1 marks the viewer's own page, where the drafts button replaces the follow
        // button.
        if (info.self_status == 1) {
            val textCollection = findViewById<MediumTextView>(R.id.text_collection)
            textCollection.visibility = View.GONE

            val textDrafts = findViewById<MediumTextView>(R.id.text_drafts)
            textDrafts.visibility = View.VISIBLE
        } else {
            val textCollection = findViewById<MediumTextView>(R.id.text_collection)
            textCollection.visibility = View.VISIBLE

            val textDrafts = findViewById<MediumTextView>(R.id.text_drafts)
            textDrafts.visibility = View.GONE

            // follow_status 1 shows followed, 2 shows the follow button, and any other value shows
            // mutual follow.
            if (info.follow_status == 1) {
                val textCollection = findViewById<MediumTextView>(R.id.text_collection)
                textCollection.setBackgroundResource(R.drawable.base_frame_white)
                textCollection.text = "已关注"
            } else {
                if (info.follow_status == 2) {
                    val textCollection = findViewById<MediumTextView>(R.id.text_collection)
                    textCollection.setBackgroundResource(R.drawable.base_button_theme)
                    textCollection.text = "+ 关注"
                } else {
                    val textCollection = findViewById<MediumTextView>(R.id.text_collection)
                    textCollection.setBackgroundResource(R.drawable.base_frame_white)
                    textCollection.text = "互相关注"
                }
            }

        }

        // After 300 ms, img_parent is blurred asynchronously with radius 30 and sampling 2, and
        // only then is the layout hidden in init made visible.
        Handler().postDelayed({
            Blurry.with(getContext()).radius(30)
                .sampling(2)
                .async()
                .animate(0)
                .onto(findViewById(R.id.img_parent))

            val parentLayout = findViewById<FrameLayout>(R.id.parentLayout)
            parentLayout.visibility = View.VISIBLE
        }, 300)
    }

    // 1-动态，2-赞过
    var mType = 1
    /**
     * Incremented by every load; a response whose captured number no longer matches belongs to a
     * replaced load and skips the list update.
     */
    private var mRequestSeq = 0

    private fun onLoadPersonalDetailsAction() {
        // The empty-state message is set for the current tab before the request, so it matches the
        // tab that is shown if the list ends up empty.
        if (mType == 1) {
            val textEmpty = findViewById<MediumTextView>(R.id.text_empty)
            textEmpty.text = "还没有发布动态哦"
        } else {
            val textEmpty = findViewById<MediumTextView>(R.id.text_empty)
            textEmpty.text = "还没有赞过动态哦"
        }

        showLoading("")
        val params = HashMap<String, String>()
        // m_uid is the signed-in viewer and uid is the profile's owner.
        params["m_uid"] = getUId().toString()
        params["type"] = mType.toString()
        params["page"] = mPage.toString()
        params["uid"] = getPageUserId().toString()
        // Example: a load-more on the posts tab takes number 3, then a tab switch takes 4; when
        // the response for 3 arrives it is dropped, so old-tab items are not appended to the
        // cleared list.
        val requestSeq = ++mRequestSeq
        onRequestAction(HttpUrls.PERSONAL_HOME_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val obj = JSONObject(response)
                val data = obj.getJSONObject("data")
                val mPersonalResp = Gson().fromJson(data.getString("member"), PersonalResp::class.java)
                // Even a stale response can fill the header, but this happens only once.
                if (mPersonalInfo == null) {
                    mPersonalInfo = mPersonalResp
                    setPersonalInfo(mPersonalResp)
                }

                if (requestSeq != mRequestSeq) {
                    return
                }

                // A null result from Gson is treated as an empty page.
                val list = Gson().fromJson<List<TieResp>>(data.getJSONObject("list").getString("list"), TieListTypeToken().type) ?: ArrayList()
                // An empty page, on any page number, stops further load-more.
                if (list.isEmpty()) {
                    val smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }

                mTieList!!.addAll(list)
                mAdapter!!.setData(mTieList)
                // The empty view depends on the accumulated list, so an empty page 3 after earlier
                // items still shows the grid.
                if (mTieList!!.size == 0) {
                    val emptyLayout = findViewById<LinearLayout>(R.id.emptyLayout)
                    emptyLayout.visibility = View.VISIBLE

                    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerView.visibility = View.GONE
                } else {
                    val emptyLayout = findViewById<LinearLayout>(R.id.emptyLayout)
                    emptyLayout.visibility = View.GONE

                    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerView.visibility = View.VISIBLE
                }
            }

            // Both the refresh and the load-more indicators are stopped, whichever one started
            // this load, and this also runs for stale or failed requests.
            override fun onRequestFinish() {
                hideLoading()
                val smartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }

            override fun onRequestError(response: String) {
                // Only the current load rolls back: a failed page 3 returns mPage to 2, so the
                // next load-more asks for page 3 again. Page 1 is never decremented.
                if (requestSeq == mRequestSeq && mPage > 1) {
                    mPage--
                }
            }
        })
    }

    /**
     * 关注 / 取消关注
     */
    fun onFollowAction(type: Int, targetId: Int, replyUid: Int) {
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        // The follow request carries the session token, which the profile load does not send.
        params["token"] = getToken()
        params["type"] = type.toString()
        params["target_id"] = targetId.toString()
        // Only types 2 and 4 send reply_uid; the follow button here uses type 1, so its -1 is not
        // sent.
        if (type == 2 || type == 4) {
            // 回复人ID
            params["reply_uid"] = replyUid.toString()
        }
        onRequestAction(HttpUrls.FOLLOW_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)

                // The state is toggled locally instead of reloaded: following (1) or mutual (3)
                // becomes 2, and 2 becomes 1. This needs mPersonalInfo from an earlier load.
                if (mPersonalInfo!!.follow_status != 2) {
                    mPersonalInfo!!.follow_status = 2
                    val textCollection = findViewById<MediumTextView>(R.id.text_collection)
                    textCollection.text = "+ 关注"
                    textCollection.setBackgroundResource(R.drawable.base_button_theme)
                } else {
                    mPersonalInfo!!.follow_status = 1
                    val textCollection = findViewById<MediumTextView>(R.id.text_collection)
                    textCollection.text = "已关注"
                    textCollection.setBackgroundResource(R.drawable.base_frame_white)
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any screen opened with 8888 reloads page 1 of the current tab, whatever the result code.
        if (requestCode == 8888) {
            if (mTieList == null) {
                // Creates the list if it does not exist yet, so the clear and reload below have a
                // list to work with.
                mTieList = ArrayList()
            }
            mTieList!!.clear()
            mPage = 1
            onLoadPersonalDetailsAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled after the base teardown; their callbacks look up views
        // with findViewById.
        onCancelRequest()
    }

}
