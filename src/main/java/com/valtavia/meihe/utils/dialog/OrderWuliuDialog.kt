/*
 * A bottom-anchored dialog that lists logistics entries (LogisticsResp) in a RecyclerView and
 * hands the tapped entry back to the caller. initView creates the adapter, and setWuLiuList fills
 * it. Each row's itemLayout is registered as a child click target by ItemAdapter. The dialog-level
 * listener then looks up the row's model, passes it to OnClick and dismisses the dialog. The close
 * image is wired in initData and only dismisses.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.meihe.R
import com.valtavia.meihe.http.resp.LogisticsResp
import kotlinx.android.synthetic.main.dialog_order_wuliu.*

class OrderWuliuDialog(context: Context?, click: OnClick) : BaseDialog(context) {
    // Created in initView; setWuLiuList and the row click listener dereference it with !!, so they
    // must run after initView.
    private var mAdapter: ItemAdapter? = null
    private val onClick: OnClick? = click


    override fun initWindow() {
        windowDeploy(-1f, -2f, Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Only taps on itemLayout act: the model is read from the adapter data at the tapped
        // position, given to the callback, and then the dialog closes. If onClick is null, the
        // dialog stays open.
        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val item = mAdapter!!.data[position]
            if (view.id == R.id.itemLayout) {
                if (onClick != null) {
                    onClick.click(item)
                    dismiss()
                }
            }
        }
    }

    // Replaces the adapter's whole list with the given entries.
    fun setWuLiuList(wuliuList: ArrayList<LogisticsResp>) {
        mAdapter!!.setData(wuliuList)
    }

    interface OnClick {
        fun click(wuliu: LogisticsResp)
    }

    class ItemAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<LogisticsResp>(recyclerView, R.layout.dialog_order_wuliu_item) {
        /**
         * Registering itemLayout here is what makes taps on it reach the child click listener set
         * in initView.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: LogisticsResp) {
            // Each row shows the title, a full-width colon and the number. For example, title
            // "EMS" with number "123" is shown as "EMS：123".
            helper.setText(R.id.text_wuliu_code, (model.logistics_title + "：" + model.wuliu_number))
        }
    }

    override fun initData() {
        setOnClickListener(R.id.img_close)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.img_close -> {
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_order_wuliu
    }
}
