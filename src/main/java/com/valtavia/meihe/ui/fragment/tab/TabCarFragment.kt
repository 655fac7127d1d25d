/*
 * Runs the shopping cart tab: it loads the user's cart rows from the server, lets the user select
 * rows, change quantities, delete rows and move to order submission with the selected car ids.
 * Data flows from onLoadCarDataAction, which parses data.product_list into CarResp rows and hands
 * them to the adapter, and then to isSelectAll, which recomputes the select-all icon and the total
 * price after every selection or list change. Quantity buttons change a child's num locally before
 * posting the row's full spec list to the add endpoint, and a failed post reloads the whole cart
 * from the server. mAdapter is created in initView, and every handler dereferences it with !!, so
 * initView must run first.
 */
package com.valtavia.meihe.ui.fragment.tab

import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.log.HHLog
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.shop.ShopCarAdapter
import com.valtavia.meihe.base.ProFragment
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.CarResp
import com.valtavia.meihe.http.resp.CarResp.CarChildResp
import com.valtavia.meihe.ui.act.shop.ShopDetailsNewAct
import com.valtavia.meihe.ui.act.shop.order.OrderSubmitAct
import com.valtavia.meihe.ui.act.tab.HomeTabAct
import com.valtavia.meihe.utils.PriceUtils
import com.valtavia.meihe.utils.ShopDetailsGoodsInfoBuilder

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_home_tab_car.*

import org.json.JSONArray
import org.json.JSONObject

class TabCarFragment : ProFragment() {

    /**
     * Holds the CarResp rows and is created in initCarRecyclerView; every later use assumes it is
     * already set.
     */
    var mAdapter: ShopCarAdapter? = null
    /**
     * Row index of the last quantity change, written by the plus and minus callbacks.
     */
    var mSelectPosition: Int = -1

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_home_tab_car
    }

    override fun initView() {
        setToolBarVisible(true)
        setTitle("购物车")
        setBackBtnVisible(false)
        // The refresh layout and the list are wired here, and the list setup creates mAdapter for
        // all later handlers.
        initRefreshLayout()
        initCarRecyclerView()
    }

    override fun initListener() {
        // Reads the current state through isSelectAll and flips every row; with 3 rows of which 2
        // are selected it returns false, so all three become selected.
        all_layout.setOnClickListener {
            if (!isSelectAll()){//全部选中
                for (carItem in mAdapter!!.data) {
                    carItem.isSelect = true
                }
            }else{//全部取消选中
                for (carItem in mAdapter!!.data) {
                    carItem.isSelect = false
                }
            }
            mAdapter!!.notifyDataSetChanged()
            // Called again only to repaint the select-all icon and the total after the flip; its
            // return value is ignored.
            isSelectAll()
        }

        // An empty id string means nothing is selected; otherwise orderType 2 and ids such as
        // "12,15" go to OrderSubmitAct.
        btn_settlement.setOnClickListener {//结算
            if (getSelectCarIds().isEmpty()){
                showToast("请勾选购买商品")
                return@setOnClickListener
            }

            val mBundle = Bundle()
            mBundle.putInt("orderType", 2)
            mBundle.putString("orderCarIds", getSelectCarIds())
            onIntent(OrderSubmitAct::class.java, mBundle)
        }

        text_shop.setOnClickListener {
            (context as HomeTabAct).setCurrentItemIndex(1)
        }
    }

    override fun initData() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        HHLog.w("显示了")
        if (mAdapter != null){
            if (mAdapter!!.data.size == 0)
                onLoadCarDataAction()
        }
        // The cart is reloaded each time the fragment becomes visible to the user.
        onLoadCarDataAction()
    }

    fun onRefreshData() {
        onLoadCarDataAction()
    }

    private fun initRefreshLayout() {
        smartRefreshLayout.setEnableLoadMore(true)
        //触发刷新时调用
        smartRefreshLayout.setOnRefreshListener { refreshlayout ->
            onLoadCarDataAction()
        }
        //触发加载时调用
        smartRefreshLayout.setOnLoadMoreListener { refreshlayout ->
            val handler = Handler()
            // The cart has no paging, so a load-more gesture simply ends after 500 ms and is
            // marked as having no more data.
            handler.postDelayed({
                smartRefreshLayout.finishLoadMore()
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }, 500)
        }
    }

    private fun initCarRecyclerView() {
        //设置recyclerView的LayoutManager
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = ShopCarAdapter(recyclerView)
        //添加adapter
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // i is the adapter position of the clicked row, and the view id picks the action.
        mAdapter!!.setOnItemChildClickListener { _: ViewGroup, view: View, i: Int ->
            val carItem = mAdapter!!.data[i] as CarResp
            when (view.id) {
                R.id.itemLayout -> {
                    val goodsInfo = ShopDetailsGoodsInfoBuilder.fromCarItem(carItem)
                    val mBundle = Bundle()
                    mBundle.putInt("pId", carItem.product_id)
                    mBundle.putString("goodsInfo", goodsInfo)
                    onIntent(ShopDetailsNewAct::class.java, mBundle)
                }
                R.id.img_select -> {
                    carItem.isSelect = !carItem.isSelect
                    // The "upload-status" payload asks the adapter for a partial rebind of that
                    // single row.
                    mAdapter!!.notifyItemChanged(i, "upload-status")
                    isSelectAll()
                }
                R.id.editchecknum -> {//删除购物车
                    onDeleteCarAction(i, carItem.car_id)
                }
            }
        }

        mAdapter!!.setOnChildItemClickListener(object : ShopCarAdapter.IChildItemListener {
            override fun onJianClick(position: Int, carItem: CarResp, childItem: CarChildResp) {
                mSelectPosition = position
                // With num 1 and a single spec, the whole row is deleted; otherwise num drops by
                // one locally before the request, e.g. 3 becomes 2 and 2 is sent. With num 1 and
                // two specs, 0 is sent, and the success branch then reloads the list.
                var stockNum = childItem!!.num
                if (stockNum == 1 && carItem!!.car_list.size == 1){
                    onDeleteCarAction(position, carItem.car_id)
                }else{
                    stockNum -= 1
                    childItem.num = stockNum
                    onAddCarAction(position, carItem!!, 2, stockNum)
                }
            }

            override fun onAddClick(position: Int, carItem: CarResp, childItem: CarChildResp) {
                mSelectPosition = position
                val stockNum = childItem!!.num
                val pStock = childItem.stock
                // A count at or above stock blocks the increase.
                if (stockNum >= pStock){
                    showToast("该商品数量不可再增加了哦")
                }else{
                    childItem.num = stockNum + 1
                    onAddCarAction(position, carItem!!, 2, stockNum + 1)
                }
            }
        })
    }

    /**
     * Adds computeRowTotalPrice for each selected row, and any unselected row clears isAll; an
     * empty list yields true with a total of 0. It also repaints the icon and the total text,
     * which is why callers invoke it after every change.
     */
    fun isSelectAll() : Boolean{
        var money = 0.00
        var isAll = true
        for (carItem in mAdapter!!.data) {
            if (carItem.isSelect){
                val itemPrice = ShopCarAdapter.computeRowTotalPrice(carItem)
                money += itemPrice
            }else{
                isAll = false
            }
        }

        if (isAll){
            img_all.setImageResource(R.mipmap.pic_check_select)//全选
        }else{
            img_all.setImageResource(R.mipmap.pic_check_normal)//全选
        }

        // The summed Double is passed as a string through stringToFormat and then
        // PriceUtils.formatPrice before it is shown.
        val sumPriceStr = PriceUtils.formatPrice(stringToFormat(money.toString()))
        text_total_price.text = sumPriceStr

        return isAll
    }

    fun isShowEmptyLayout(){
        // An empty list hides both the list and the bottom bar and shows the empty-cart view
        // instead.
        if (mAdapter!!.data.size == 0){
            smartRefreshLayout.visibility = View.GONE
            car_empty_layout.visibility = View.VISIBLE
            bottom_layout.visibility = View.GONE
        }else{
            smartRefreshLayout.visibility = View.VISIBLE
            car_empty_layout.visibility = View.GONE
            bottom_layout.visibility = View.VISIBLE
        }
    }

    fun getSelectCarIds() :String{
        // Each selected car_id is followed by a comma, and the trailing comma is cut off, so ids
        // 12 and 15 give "12,15", and no selection gives an empty string.
        var selectIds = ""
        for (carItem in mAdapter!!.data) {
            if (carItem.isSelect){
                selectIds += carItem.car_id + ","
            }
        }

        if (selectIds.isNotEmpty()){
            selectIds = selectIds.substring(0,selectIds.length - 1)
        }

        return selectIds
    }

    /**********************************服务器请求************************************************/
    private fun onLoadCarDataAction() {
        // The request carries only uid and token; on success the rows come from data.product_list.
        val param = HashMap<String, String>()
        param["uid"] = "${getUId()}"
        param["token"] = getToken()

        onRequestAction(HttpUrls.CAR_LIST_URL, HttpUrls.getRequestBody(param),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonObj  = JSONObject(response)
                    val dataObj = jsonObj.getJSONObject("data")
                    val listStr = dataObj.getString("product_list")
                    val productResps : List<CarResp>? = Gson().fromJson(listStr, object : TypeToken<List<CarResp>>() {}.type)
                    // A null parse result is replaced with an empty list, so the adapter never
                    // receives null.
                    mAdapter!!.setData(productResps ?: ArrayList())

                    isSelectAll()
                    isShowEmptyLayout()
                }

                override fun onRequestError(response: String) {
                }

                // Runs after success or error and ends both the refresh and the load-more states.
                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }
            })
    }

    /**
     * Sends the row's whole spec list with the current nums under the given addtype; num only
     * decides whether success reloads the list (0) or rebinds one row.
     */
    fun onAddCarAction(position : Int, carItem: CarResp, addType: Int, num: Int) {
        if (carItem.car_list.size == 0){
            showToast("商品规格有误")
            return
        }

        val car_list : ArrayList<CarChildResp> = carItem.car_list
        HHLog.w("选择的规格：" + getProductAttribute(car_list))

        // Set only on success, so the finish callback reloads the cart after an error and replaces
        // the locally edited nums with the server's values.
        var isSuccess = false
        val param = HashMap<String, String>()
        param["uid"] = "${getUId()}"
        param["token"] = getToken()
        param["product_id"] = "${carItem.product_id}"
        param["addtype"] = "$addType"
        param["spec_android"] = getProductAttribute(carItem.car_list)

        onRequestAction(HttpUrls.CAR_ADD_URL, HttpUrls.getRequestBody(param),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    isSuccess = true
                    if (num == 0){
                        onRefreshData()
                    }else{
                        mAdapter!!.notifyItemChanged(position, "upload-status")
                    }
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                    if (!isSuccess)
                        onRefreshData()
                }
            })
    }

    private fun getProductAttribute(childList: ArrayList<CarChildResp>): String {
        // Builds JSON such as [{"spec_id":7,"num":2}], with one object per child spec.
        val jsonArray = JSONArray()
        for (carChild in childList) {
            val jsonObject = JSONObject()
            jsonObject.put("spec_id", carChild.spec_id)
            jsonObject.put("num", carChild.num)
            jsonArray.put(jsonObject)
        }
        return jsonArray.toString()
    }

    /**
     * Deletes on the server by car_id, with the same uid and token parameters as the other
     * requests.
     */
    fun onDeleteCarAction(position: Int, carId : String){
        val param = HashMap<String, String>()
        param["uid"] = "${getUId()}"
        param["token"] = getToken()
        param["car_id"] = carId.toString()

        onRequestAction(HttpUrls.CAR_DEL_URL, HttpUrls.getRequestBody(param),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // Removes the row by car_id, looked up when the response arrives.
                    val index = mAdapter!!.data.indexOfFirst { it.car_id == carId }
                    // indexOfFirst returns -1 when no row has that car_id any more, for example
                    // after a reload, and then nothing is removed.
                    if (index >= 0)
                        mAdapter!!.removeItem(index)
                    // The empty-layout check runs before the totals are recomputed for the
                    // remaining rows.
                    isShowEmptyLayout()
                    isSelectAll()
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels outstanding requests started through onRequestAction once the fragment is
        // destroyed.
        onCancelRequest()
    }

}
