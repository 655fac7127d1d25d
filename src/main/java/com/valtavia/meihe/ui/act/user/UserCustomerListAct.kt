/*
 * Lists the user's invited customers and prepares an invitation image for them. initData and every
 * pull-to-refresh start two requests: one fills a styled invite count and the customer list, and
 * the other stores an image URL in imgUrl. Tapping yqImgBtn opens YaoQingDialog only once imgUrl
 * has been filled. The dialog's click saves the shown view as an image when storage-write
 * permission is held, and asks for the permission otherwise. Tapping an item child opens
 * TiePersonalAct with that customer's id, and the toolbar's right text opens UserAchieveListAct.
 */
package com.valtavia.meihe.ui.act.user

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.adapter.user.UserCustomerAdapter
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.PersonalResp
import com.valtavia.meihe.http.resp.UserInfoResp
import com.valtavia.meihe.ui.act.tie.TiePersonalAct
import com.valtavia.meihe.utils.dialog.YaoQingDialog
import com.valtavia.meihe.utils.image.ViewSaveToImage

import kotlinx.android.synthetic.main.act_user_feedback_list.*

import org.json.JSONObject

class UserCustomerListAct : ProAct() {

    private lateinit var mAdapter: UserCustomerAdapter

    override fun getLayoutId(): Int {
        return R.layout.act_user_feedback_list
    }

    override fun init() {
        title = "我的客户"
        setRightTextView("我的业绩")

        initRefreshView()
        initRecyclerView()
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            onIntent(UserAchieveListAct::class.java)
        }
        yqImgBtn.setOnClickListener {
            // imgUrl stays empty until the image request succeeds, so taps before that do nothing.
            if (imgUrl != "") {
                YaoQingDialog(context, object : YaoQingDialog.OnClick {
                    override fun click(imgView: View) {
                        // Without permission this only asks for it and saves nothing, so the user
                        // has to tap again after granting it.
                        if (!isHasPermissions(permissionsGroups)) {
                            hasRequestPermissions(permissionsGroups)
                        } else {
                            ViewSaveToImage.viewSaveToImage(context, imgView)
                            showToast("保存成功")
                        }
                    }
                }, imgUrl).show()
            }
        }
    }

    private fun initRefreshView() {
        // Load-more is enabled, but both request callbacks end it with no-more-data, because
        // neither request sends a paging field.
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            // Both loads restart on refresh, and each finish callback hides loading and calls
            // finishRefresh, so the spinner can stop as soon as either request finishes.
            onLoadCustomerListAction()
            onLoadCustomerImg()
        }
    }

    private fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = UserCustomerAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // position indexes mAdapter.data, and the element is cast to PersonalResp to read its id.
        mAdapter.setOnItemChildClickListener { parent, view, position ->
            val resp = mAdapter.data[position]  as PersonalResp
            // TiePersonalAct receives the row's id under the key userId.
            onIntent(TiePersonalAct::class.java,Bundle().apply {
                putInt("userId",resp.getId())
            })
        }
    }

    override fun initData() {
        onLoadCustomerListAction()
        onLoadCustomerImg()
    }

    /**
     *  获取客户列表
     */
    @SuppressLint("SetTextI18n")
    private fun onLoadCustomerListAction() {
        showLoading("")

        val infoMap: MutableMap<String, String> = hashMapOf()
        infoMap["uid"] = uId.toString()
        infoMap["token"] = token
        onRequestAction(
            HttpUrls.USER_CUSTOMER_LIST_URL,
            HttpUrls.getRequestBody(infoMap),
            object : IRequestCallback {
                override fun onRequestError(response: String) {
                }

                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonRootObject = JSONObject(response)
                    // Requires data.count and data.list in the response; a missing key throws
                    // JSONException.
                    val countStr = jsonRootObject.getJSONObject("data").getString("count")

                    // The prefix is four characters, three plus a space, so the count starts at
                    // index 4. For a count of 12 the text is 8 characters long and each span
                    // covers indexes 4 up to 6.
                    val textStr = "已邀请 " + countStr + " 人"
                    val style = SpannableString(textStr)
                    // The three spans colour the count, set it to 21 dp and make it bold.
                    // SPAN_INCLUSIVE_INCLUSIVE means text later inserted at either edge of the
                    // count is covered too.
                    val blackSpan = ForegroundColorSpan(Color.parseColor("#16CFD0"))
                    val bigSpan = AbsoluteSizeSpan(21, true);
                    val boldSpan = StyleSpan(Typeface.BOLD);
                    style.setSpan(
                        blackSpan,
                        4,
                        4 + countStr.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    style.setSpan(
                        bigSpan,
                        4,
                        4 + countStr.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    style.setSpan(
                        boldSpan,
                        4,
                        4 + countStr.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )

                    personal_count.text = style
                    val listData = jsonRootObject.getJSONObject("data").getString("list")
                    // The Gson result can be null for a literal null list, so it is replaced by an
                    // empty list before reaching the adapter.
                    var beans =
                        Gson().fromJson<ArrayList<PersonalResp>>(
                            listData,
                            object : TypeToken<List<PersonalResp>>() {

                            }.type
                        )
                    if (beans == null) {
                        beans = arrayListOf()
                    }
                    mAdapter.setData(beans)
                    // With zero customers the grey empty view is shown and the list is set to
                    // GONE; otherwise the list is shown and the empty view hidden.
                    if (beans.size == 0) {
                        feedback_empty.visibility = View.VISIBLE
                        feedback_empty.setBackgroundColor(Color.parseColor("#F2F3F5"))
                        recyclerView.visibility = View.GONE
                    } else {
                        feedback_empty.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }

            }
        )
    }

    var mYqmImgView: View? = null
    /**
     * Starts empty and is set only by a successful image request; the yqImgBtn handler treats an
     * empty value as not loaded yet.
     */
    var imgUrl: String = ""

    /**
     *  获取 图片
     */
    private fun onLoadCustomerImg() {
        showLoading("")
        // Requires the launching intent to carry a userInfo extra with a non-null invit_code;
        // otherwise either !! throws NullPointerException when the load starts.
        val userInfo = getUserInfo()!!
        val infoMap: MutableMap<String, String> = hashMapOf()
        infoMap["uid"] = uId.toString()
        infoMap["token"] = token
        infoMap["type"] = "2"
        infoMap["invit_code"] = userInfo.invit_code!!
        onRequestAction(
            HttpUrls.USER_CUSTOMER_IMG,
            HttpUrls.getRequestBody(infoMap),
            object : IRequestCallback {
                override fun onRequestError(response: String) {
                }

                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonRootObject = JSONObject(response)
                    // Only stores the URL; the dialog reads it the next time yqImgBtn is tapped.
                    imgUrl = jsonRootObject.getJSONObject("data").getString("url")
                }

                // Like the list request, this also ends the refresh and load-more states, so
                // whichever request finishes first closes them.
                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }

            }
        )
    }


    /**
     * Returns null when the extras or the key are absent, and onLoadCustomerImg turns that null
     * into a NullPointerException through !!.
     */
    private fun getUserInfo(): UserInfoResp? {
        val extras = intent.extras ?: return null
        val serializable = extras.getSerializable("userInfo") ?: return null
        return serializable as UserInfoResp
    }


    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

    /**
     * The permission group is checked before the dialog view is saved as an image, and requested
     * when it is missing.
     */
    val permissionsGroups = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}
