package com.valtavia.meihe.ui.act.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.UserAddressAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.AddressResp
import com.valtavia.meihe.utils.dialog.TipsDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.util.HashMap

import org.json.JSONObject

/**
 * 我的地址
 */
class AddressListAct : ProAct() {
    /**
     * Created in init and used by every click handler and request callback, which all unwrap it
     * with !!, so it must be set before any data or clicks arrive.
     */
    var mAdapter: UserAddressAdapter? = null
    /**
     * Holds the row chosen for deletion between the delete tap and the delete success callback,
     * which removes that row.
     */
    var mDelPosition = -1

    override fun init() {
        setTitle("收货地址")
        initRefreshView()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = UserAddressAdapter(findViewById(R.id.recyclerView))
        // An address id in the extras means the list is opened to pick an address
        if (getSelectAddressId() != -1) {
            mAdapter!!.isChooseAddress(true)
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // One listener handles all three child clicks: edit, delete, and picking a whole row.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter!!.data[position]
            if (R.id.img_edit == view.id) {
                // While picking an address, the edit icon does nothing.
                if (getSelectAddressId() != -1) {
                    return@setOnItemChildClickListener
                }
                val bundle = Bundle()
                bundle.putSerializable("address", item)
                // A result from AddressSettingAct comes back to onActivityResult, which reloads
                // the list.
                onIntentForResult(AddressSettingAct::class.java, bundle, 8888)
            } else if (R.id.img_delete == view.id) {
                // The position is saved now because the request callback only receives the id.
                mDelPosition = position
                val dialog = TipsDialog(getContext()) {
                    if (R.id.tv_confirm == it.id) {
                        deleteAddressAction(item.id)
                    }
                }
                dialog.show()
                dialog.setTips("确定删除该地址吗？")
            } else if(R.id.itemLayout == view.id) {
                // Tapping a row only returns an address when the screen was opened to pick one.
                if (getSelectAddressId() == -1) {
                    return@setOnItemChildClickListener
                }
                // Picking mode means the extras are non-null, so the !! holds there; the chosen
                // address is added to them.
                val bundle = intent.extras!!
                bundle.putSerializable("address", item)
                intent.putExtras(bundle)
                // The result code 8888 matches the request code this app uses for address screens.
                setResult(8888, intent)
                finish()
            }
        }
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btn_add).setOnClickListener {
            onIntentForResult(AddressSettingAct::class.java, null, 8888)
        }
    }

    override fun initData() {
        onLoadAddressAction()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_user_address
    }

    private fun initRefreshView() {
        // The list request sends only uid and token with no page, so the whole list arrives at
        // once and load-more stays off.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            onLoadAddressAction()
        }
    }

    private fun getSelectAddressId(): Int {
        // The result is -1 only when the intent has no extras at all. With extras but no "id" it
        // is 0, which still counts as picking mode. An id of 12 gives 12.
        return intent.extras?.getInt("id", 0) ?: -1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from AddressSettingAct reloads the list, whatever the resultCode, including a
        // cancel.
        if (requestCode == 8888) {
            onLoadAddressAction()
        }
    }

    private fun onLoadAddressAction() {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        onRequestAction(HttpUrls.ADDRESS_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The "data" field is read as text and parsed by Gson as an address array. If Gson
                // returns null, as for "null", the list is empty and the empty layout shows.
                val json = JSONObject(response).getString("data")
                val list: MutableList<AddressResp> = Gson().fromJson(json, object : TypeToken<MutableList<AddressResp>>() {}.type)
                    ?: mutableListOf()
                if (list.size == 0) {
                    findViewById<LinearLayout>(R.id.address_empty_layout).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.address_empty_layout).visibility = View.GONE
                }
                // Every item's flag is reset first, so only the address whose id matches the
                // requested one ends up selected.
                if (getSelectAddressId() != -1) {
                    list.forEach {
                        it.isSelect = false
                        if (it.id == getSelectAddressId()) {
                            it.isSelect = true
                        }
                    }

                }
                mAdapter!!.setData(list)
            }

            // Runs after both success and error, so the loading view and the pull-to-refresh state
            // always end here.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
            }

            // Errors do nothing more here; the finish callback still clears the loading state.
            override fun onRequestError(response: String) {
            }
        })
    }

    private fun deleteAddressAction(addressId: Int) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["address_id"] = addressId.toString()
        onRequestAction(HttpUrls.ADDRESS_DEL_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The row is removed at once, then the reload replaces the adapter data with the
                // server's list.
                mAdapter!!.removeItem(mDelPosition)
                onLoadAddressAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled after the activity is torn down.
        onCancelRequest()
    }
}
