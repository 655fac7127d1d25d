/*
 * Shows a four-column grid of the device's videos and lets the user pick one, returning its path
 * to the caller. Loading runs on a background HandlerThread that queries VideoManagerHelper, then
 * posts the list to a main-thread Handler that fills the adapter and ends the refresh. Single
 * selection is tracked by lastPosition, which the item click listener uses to clear the previous
 * pick. The confirm button finds the selected item, checks that its file exists, and finishes with
 * result code 7777 and a "videoPath" extra. loadVideoList needs mHandler, which initData creates.
 */
package com.valtavia.meihe.ui.act.tie

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.bumptech.glide.Glide
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.http.resp.VideoFileInfo
import com.valtavia.meihe.utils.helper.VideoManagerHelper
import kotlinx.android.synthetic.main.act_tie_video_list.*
import java.io.File
import java.util.Formatter
import java.util.Locale

/**************************************************
 ** @Desc : 视频列表
 **************************************************/
class TieVideoListAct : ProAct() {

    /**
     * Created in initVideoRecyclerView; the listeners and the main handler dereference it with !!,
     * so it must exist before they run.
     */
    var mAdapter: VideoPhotoAdapter? = null

    //线程
    private var mHandlerThread: HandlerThread? = null
    /**
     * Posts work to mHandlerThread's looper, off the UI thread; it is nulled in onDestroy.
     */
    private var mHandler: Handler? = null


    private val MSG_VIDEO_LIST: Int = 1001
    /**
     * Index of the currently selected item, or -1 for none.
     */
    private var lastPosition = -1


    override fun getLayoutId(): Int {
        return R.layout.act_tie_video_list
    }

    override fun init() {
        setTitle("选择视频")
        setRightTextView("确定")
        setRightTextColor(Color.parseColor("#01C3C5"))

        initRefreshLayout()
        initVideoRecyclerView()
    }


    override fun initListener() {
        toolbarRightText.setOnClickListener {
            // If several items were selected, the last one wins, but the click listener keeps at
            // most one selected.
            var selectPath: String = ""
            for (model in mAdapter!!.data) {
                if (model.isSelected) {
                    selectPath = model.filePath
                }
            }

            if (selectPath.isEmpty()) {
                showToast("请选择视频")
                return@setOnClickListener
            }
            HHLog.w("选择的地址：" + selectPath)

            val file: File = File(selectPath)
            if (!file.exists()) {
                showToast("文件不存在或已损坏")
                return@setOnClickListener
            }

            val bundle: Bundle = Bundle()
            bundle.putString("videoPath", selectPath)
            // The extras go onto the intent that started this screen, and that intent is returned
            // as the result.
            setResult(7777, intent.putExtras(bundle))
            finish()
        }
    }

    override fun initData() {
        mHandlerThread = HandlerThread("LoadList")
        mHandlerThread!!.start()
        mHandler = Handler(mHandlerThread!!.looper)

        loadVideoList()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage runs on the UI thread and may touch views.
     */
    private val mMainHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_VIDEO_LIST) {
                val dataList: ArrayList<VideoFileInfo> = msg.obj as ArrayList<VideoFileInfo>
                mAdapter!!.setData(dataList)
                // The old index pointed into the replaced list, so the selection is reset along
                // with it.
                lastPosition = -1
                smartRefreshLayout.finishRefresh()
                // All videos arrive in one query, so paging is marked as exhausted.
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }
        }
    }

    private fun initRefreshLayout() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener { refreshLayout ->
            loadVideoList()
        }

        // There is nothing more to page in, so load-more ends at once.
        smartRefreshLayout.setOnLoadMoreListener { refreshLayout ->
            smartRefreshLayout.finishLoadMore()
        }
    }

    private fun initVideoRecyclerView() {
        // 初始化列表的GridLayoutManager和Adapter
        val gridLayoutManager: GridLayoutManager = GridLayoutManager(context, 4)
        recyclerView.setLayoutManager(gridLayoutManager)
        mAdapter = VideoPhotoAdapter(recyclerView)
        recyclerView.setAdapter(mAdapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())


        // 设置点击事件监听器
        mAdapter!!.setOnItemChildClickListener { group, view, position ->
            val myViewHolder: VideoFileInfo = mAdapter!!.data.get(position)

            // Clears the earlier pick before marking the new one. For example, tapping 2 and then
            // 5 unselects and redraws item 2, selects item 5 and sets lastPosition to 5. Tapping
            // the same item again clears it and then reselects it.
            if (lastPosition != -1) {
                mAdapter!!.data.get(lastPosition).isSelected = false
                mAdapter!!.notifyItemChanged(lastPosition)
            }

            myViewHolder.isSelected = true
            mAdapter!!.notifyItemChanged(position)
            lastPosition = position
        }
    }

    private fun loadVideoList() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The media query runs on the background thread, and the result comes back through
            // mMainHandler as a Message.
            mHandler!!.post {
                val dataList: ArrayList<VideoFileInfo> = VideoManagerHelper.getInstance(context).allVideo

                val message: Message = Message()
                message.what = MSG_VIDEO_LIST
                message.obj = dataList
                mMainHandler.sendMessage(message)
            }
        } else {
            // Stops the refresh spinner, then asks for storage access with request code 1. The
            // request is only made on API 23+, where runtime permissions exist.
            smartRefreshLayout.finishRefresh()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(
                    this as Activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    1
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reloads only when the first permission in the result was granted.
        if (requestCode == 1 && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            loadVideoList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()

        // Drops pending posts before quitting the thread, so queued loads do not run after the
        // screen is gone.
        if (this.mHandler != null) {
            this.mHandler!!.removeCallbacksAndMessages(null)
            this.mHandler = null

            mHandlerThread!!.quit()
            mHandlerThread = null
        }
    }


    class VideoPhotoAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<VideoFileInfo>(recyclerView, R.layout.act_tie_video_list_item) {

        /**
         * Routes taps on itemLayout to the activity's child click listener, which handles
         * selection.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: VideoFileInfo
        ) {
            val iv_cover: ImageView = helper.getView(R.id.iv_cover) as ImageView
            iv_cover.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(mContext)
                .load(model.fileUri)
                .dontAnimate()
                .into(iv_cover)

            val tv_duration: TextView = helper.getTextView(R.id.tv_duration)
            // Items with fileType 1 show no duration text.
            if (model.fileType == 1) {
                tv_duration.setText("")
            } else {
                tv_duration.setText(formatMsToString(model.duration))
            }

            val iv_status: ImageView = helper.getView(R.id.iv_status) as ImageView
            if (model.isSelected) {
                iv_status.setImageResource(R.mipmap.pic_pay_select)
            } else {
                iv_status.setImageResource(R.mipmap.pic_pay_normal)
            }

            val itemLayout: RelativeLayout = helper.getView(R.id.itemLayout) as RelativeLayout
            val lp = itemLayout.layoutParams
            // Each cell is a square a quarter of the screen width wide, matching the grid's four
            // spans.
            lp.width = Apps.getPhoneWidth() / 4
            lp.height = Apps.getPhoneWidth() / 4
            itemLayout.setLayoutParams(lp)
        }

        fun formatMsToString(ms: Long): String {
            // Values of zero or less, or a full day (86,400,000 ms) or more, fall back to "00:00".
            // This bound also keeps toInt below from overflowing.
            if (ms <= 0 || ms >= 24 * 60 * 60 * 1000) {
                return "00:00"
            }

            // For example, 3,725,000 ms is 3725 s, giving h=1, m=2, s=5 and "1:02:05". 65,000 ms
            // has no hours and gives "01:05".
            val second: Int = ms.toInt() / 1000
            val s = second % 60
            val m = second / 60 % 60
            val h = second / 3600

            val stringBuilder = StringBuilder()
            val mFormatter = Formatter(stringBuilder, Locale.getDefault())
            if (h > 0) {
                return mFormatter.format("%d:%02d:%02d", h, m, s).toString()
            } else {
                return mFormatter.format("%02d:%02d", m, s).toString()
            }
        }
    }
}
