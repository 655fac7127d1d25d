/*
 * A bottom sheet that lists a product's parameter entries through ShopDetailsParamsAdapter.
 * initView builds the list with spacing, a linear layout and the adapter. setBriefMessage then
 * hands over a list of ParamsResp, so it must be called after the dialog is initialised. The close
 * icon and the acknowledge button both just dismiss the sheet.
 */
package com.valtavia.meihe.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopDetailsParamsAdapter
import com.valtavia.meihe.app.Apps
import com.valtavia.meihe.http.resp.ParamsResp
import com.valtavia.meihe.utils.recyclerview.LinearSpacingItemDecoration

/*
 * 详情页参数dialog
 * */

class ShopDetailsParamsDialog(
    context: Context?
) : BaseDialog(context) {

    //商品参数Adapter
    private var mParamsAdapter: ShopDetailsParamsAdapter? = null

    override fun initLayoutId(): Int {
        return R.layout.dialog_shop_params
    }

    override fun initWindow() {
        windowDeploy(-1f, -2f, Gravity.BOTTOM)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        initRecyclerView()
    }

    //初始化参数列表
    private fun initRecyclerView() {
        // Spacing is given in dp and converted to pixels: 16dp goes in twice and 10dp twice to
        // LinearSpacingItemDecoration.
        val h = Apps.dp2px(16f)
        val v = Apps.dp2px(10f)
        // The decoration is added once here, so calling initRecyclerView again would stack
        // spacing.
        findViewById<RecyclerView>(R.id.paramsRecyclerView).addItemDecoration(LinearSpacingItemDecoration(h, h, v, v))
        findViewById<RecyclerView>(R.id.paramsRecyclerView).layoutManager = LinearLayoutManager(context)
        mParamsAdapter = ShopDetailsParamsAdapter(findViewById(R.id.paramsRecyclerView))
        findViewById<RecyclerView>(R.id.paramsRecyclerView).adapter = mParamsAdapter
        findViewById<RecyclerView>(R.id.paramsRecyclerView).itemAnimator = DefaultItemAnimator()
        mParamsAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val model = mParamsAdapter!!.getItem(position)
            childView.id
        }
    }

    /*赋值商品简介参数*/
    fun setBriefMessage(params: List<ParamsResp>) {
        // Replaces whatever parameters the list showed before.
        mParamsAdapter!!.setData(params)
    }

    override fun initData() {
        setOnClickListener(R.id.img_close)
        setOnClickListener(R.id.btn_know)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            // Both buttons do the same thing, so the dialog keeps no result to return.
            R.id.btn_know, R.id.img_close -> dismiss()
        }
    }
}
