/*
 * Post search screen. It keeps a keyword history, shows it as chips next to server-supplied hot
 * keywords, and opens TieListAct for a result with request code 9999. The search button, the
 * keyboard search action, history chips and hot chips all store the keyword through
 * SearchRecordHelper under TIE_SEARCH_RECORD and launch the list. When the list returns,
 * onActivityResult rebuilds the history chips. Pull-to-refresh reloads only the hot list. init
 * wires the views, initData seeds the hint from the "keyword" extra, then builds the history and
 * requests the hot list.
 */
package com.valtavia.meihe.ui.act.tie

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.utils.helper.SearchRecordHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Collections
import org.json.JSONObject

class TieSearchAct : ProAct() {

    override fun init() {
        // Top padding equal to the status-bar height keeps the content from sitting under the
        // status bar once the toolbar is hidden.
        findViewById<LinearLayout>(R.id.parent_layout)!!.setPadding(0, getStatusBarHeight(), 0, 0)
        hideToolbar()

        // 刷新设置
        initRefreshLayout()

        // 输入搜索
        initSearchListener()
    }

    override fun initListener() {

        findViewById<ImageView>(R.id.img_back)!!.setOnClickListener {
            finish()
        }

        // Typed text takes priority. If the field is empty, the hint is searched instead, unless
        // it still equals the fixed placeholder literal. For example, an empty field with the hint
        // "abc" (set from the "keyword" extra) searches "abc".
        findViewById<MediumTextView>(R.id.text_search)!!.setOnClickListener {
            val keywords = getKeywords()
            if (keywords.isNotEmpty()) {
                val bundle = Bundle()
                bundle.putString("keywords", keywords)
                // Request code 9999 is what onActivityResult checks before rebuilding the history.
                onIntentForResult(TieListAct::class.java, bundle, 9999)
                onHideSoftInput(findViewById(R.id.text_search_words))
                // The history chips are not redrawn here; that waits until the list screen
                // returns.
                SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.TIE_SEARCH_RECORD, keywords)
            } else {
                val keyword = findViewById<MediumEditView>(R.id.text_search_words).hint.toString()
                if (keyword.isNotEmpty() && keyword != "请输入您要查找的内容") {
                    val bundle = Bundle()
                    bundle.putString("keywords", keyword)
                    onIntentForResult(TieListAct::class.java, bundle, 9999)
                    onHideSoftInput(findViewById(R.id.text_search_words))
                    SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.TIE_SEARCH_RECORD, keyword)
                }
            }
        }

        findViewById<MediumTextView>(R.id.text_clear)!!.setOnClickListener {
            // Rebuilding right after clearing empties the history flexbox immediately.
            SearchRecordHelper.getInstance().clearSearchRecords(Configs.BaseKey.TIE_SEARCH_RECORD)
            setRecordList()
        }
    }

    override fun initData() {

        // When the extra is absent, the hint defined by the layout stays in place.
        val defaultKeyword = intent.getStringExtra("keyword")
        if (defaultKeyword != null) {
            findViewById<MediumEditView>(R.id.text_search_words).hint = defaultKeyword
        }

        setRecordList()

        onLoadShopDataAction()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_shop_search
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.setEnableLoadMore(true)

        //刷新数据
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.setOnRefreshListener {
            onLoadShopDataAction()
        }

        //加载更多
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.setOnLoadMoreListener {
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.finishLoadMore()
        }
    }

    /**
     * 初始化搜索
     */
    private fun initSearchListener() {
        findViewById<MediumEditView>(R.id.text_search_words)!!.requestFocus()
        findViewById<MediumEditView>(R.id.text_search_words)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // The search icon is shown only while the trimmed text is empty, so a field holding
            // only spaces still shows it.
            override fun afterTextChanged(editable: Editable) {
                if (getKeywords().isEmpty()) {
                    findViewById<ImageView>(R.id.img_search)!!.visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.img_search)!!.visibility = View.GONE
                }
            }
        })

        // Unlike the button, the keyboard search ignores the hint. It returns true even when the
        // text is empty, which consumes the action. DONE is also consumed and does nothing.
        findViewById<MediumEditView>(R.id.text_search_words)!!.setOnEditorActionListener { view, i, keyEvent ->
            when (i) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    val keywords = getKeywords()
                    if (keywords.isNotEmpty()) {
                        val bundle = Bundle()
                        bundle.putString("keywords", keywords)
                        onIntentForResult(TieListAct::class.java, bundle, 9999)
                        onHideSoftInput(view)
                        SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.TIE_SEARCH_RECORD, keywords)
                    }
                    true
                }
                EditorInfo.IME_ACTION_DONE -> true
                else -> false
            }
        }
    }

    fun getKeywords(): String {
        return findViewById<MediumEditView>(R.id.text_search_words).text.toString().trim()
    }

    /**
     * Rebuilds the history chips from scratch on every call.
     */
    fun setRecordList() {
        val list = SearchRecordHelper.getInstance().getResordList(Configs.BaseKey.TIE_SEARCH_RECORD)
        // The list is reversed in place, so the last stored entry appears first.
        Collections.reverse(list)

        findViewById<FlexboxLayout>(R.id.record_flexbox)!!.removeAllViews()
        // At most 10 chips are shown. With 12 stored entries r1..r12, the reversed list is r12..r1
        // and chips r12 down to r3 appear.
        if (list.size > 10) {
            for (i in 0..9) {
                val msg = list[i]

                val recordView = LayoutInflater.from(context).inflate(R.layout.item_search_record, null)

                val textTitle = recordView.findViewById<TextView>(R.id.text_title)

                textTitle.text = msg

                findViewById<FlexboxLayout>(R.id.record_flexbox)!!.addView(recordView)

                recordView.setOnClickListener {
                    // Clicking a chip stores its keyword again before opening the list. Unlike the
                    // typed-search paths, the keyboard is not hidden here.
                    SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.TIE_SEARCH_RECORD, msg)

                    val bundle = Bundle()
                    bundle.putString("keywords", msg)
                    onIntentForResult(TieListAct::class.java, bundle, 9999)
                }
            }
        } else {
            for (msg in list) {
                val recordView = LayoutInflater.from(context).inflate(R.layout.item_search_record, null)

                val textTitle = recordView.findViewById<TextView>(R.id.text_title)

                textTitle.text = msg

                findViewById<FlexboxLayout>(R.id.record_flexbox)!!.addView(recordView)

                recordView.setOnClickListener {
                    SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.TIE_SEARCH_RECORD, msg)

                    val bundle = Bundle()
                    bundle.putString("keywords", msg)
                    onIntentForResult(TieListAct::class.java, bundle, 9999)
                }
            }
        }
    }

    /**
     * 查询
     */
    private fun onLoadShopDataAction() {
        // The loading indicator is hidden in onRequestFinish, not in the success branch.
        showLoading("")

        val map = HashMap<String, String>()
        map["type"] = "2"

        onRequestAction(HttpUrls.SEARCH_HOT_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {

            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)

                // Only the "data" field is parsed. If Gson returns null, the `?:` substitutes an
                // empty list, which leaves the hot area empty.
                val stringData = jsonObject.getString("data")

                val listType = object : TypeToken<List<BrandResp>>() {}.type

                val list = Gson().fromJson<List<BrandResp>>(stringData, listType) ?: arrayListOf()

                // Clearing first stops repeated refreshes from stacking duplicate chips.
                findViewById<FlexboxLayout>(R.id.hot_flexbox)!!.removeAllViews()

                for (bean in list) {
                    val recordView = LayoutInflater.from(context).inflate(R.layout.item_search_record, null)

                    val textTitle = recordView.findViewById<TextView>(R.id.text_title)

                    textTitle.text = bean.title

                    findViewById<FlexboxLayout>(R.id.hot_flexbox)!!.addView(recordView)

                    recordView.setOnClickListener {
                        SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.TIE_SEARCH_RECORD, bean.title)

                        val bundle = Bundle()
                        bundle.putString("keywords", bean.title)
                        onIntentForResult(TieListAct::class.java, bundle, 9999)
                    }
                }
            }

            // On error nothing is changed, so chips from an earlier successful load stay visible.
            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()

                // Both refresh states are ended here for success and error alike. The no-more-data
                // call marks the load-more footer as exhausted.
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.finishLoadMoreWithNoMoreData()
            }
        })

    }

    /**
     * 请求返回
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked: any return from the list screen rebuilds the history,
        // because its searches may have changed it.
        if (requestCode == 9999) {
            setRecordList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        onCancelRequest()
    }

}
