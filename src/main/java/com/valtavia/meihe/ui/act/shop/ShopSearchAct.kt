/*
 * Shop search screen: the search button and the keyboard's search action take a keyword from the
 * text field. The button alone falls back to the hint, which can be set from the "keyword" extra.
 * Each search opens ShopSearchListAct with the term under "keywords" and request code 9999, and
 * saves it through SearchRecordHelper under SHOP_SEARCH_RECORD. History tags are rebuilt from that
 * store when data loads, after clearing, and when the list screen returns with 9999. Hot-search
 * tags come from SEARCH_HOT_URL on start and on pull-to-refresh, and both tag groups inflate
 * item_search_record. Outstanding requests are cancelled in onDestroy.
 */
package com.valtavia.meihe.ui.act.shop

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.config.Configs
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.BrandResp
import com.valtavia.meihe.utils.helper.SearchRecordHelper
import java.util.Collections
import kotlinx.android.synthetic.main.act_shop_search.*
import org.json.JSONObject

/**
 * 搜索页面
 */
class ShopSearchAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_shop_search
    }

    override fun init() {
        // Pushes the content down by the status bar height, since the toolbar is hidden on the
        // next step.
        parent_layout.setPadding(0, getStatusBarHeight(), 0, 0)

        hideToolbar()

        initRefreshLayout()

        initSearchListener()
    }

    override fun initListener() {
        img_back.setOnClickListener {
            finish()
        }

        text_search.setOnClickListener {
                // Typed text wins; when it is blank the hint is searched instead, unless the hint
                // is still the default placeholder, so a hint set from the "keyword" extra can be
                // searched with one tap.
                var keyword = getKeywords()
                if(keyword.isNotEmpty()){
                    val mBundle = Bundle()
                    mBundle.putString("keywords", keyword)
                    // Request code 9999 is what onActivityResult checks to rebuild the history
                    // tags when the list screen comes back.
                    onIntentForResult(ShopSearchListAct::class.java,mBundle,9999)
                    onHideSoftInput(text_search_words)
                    //保存记录
                    SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SHOP_SEARCH_RECORD, keyword)
                }else{
                    keyword = text_search_words.hint.toString()
                    if(keyword.isNotEmpty() && keyword != "请输入您要查找的内容"){
                        val mBundle = Bundle()
                        mBundle.putString("keywords", keyword)
                        onIntentForResult(ShopSearchListAct::class.java,mBundle,9999)
                        onHideSoftInput(text_search_words)
                        //保存记录
                        SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SHOP_SEARCH_RECORD, keyword)
                    }
                }
        }

        text_clear.setOnClickListener {
            //清空所有搜索记录
            SearchRecordHelper.getInstance().clearSearchRecords(Configs.BaseKey.SHOP_SEARCH_RECORD)
            // Rebuilt at once so the emptied store shows as no tags.
            setRecordList()
        }
    }

    override fun initData() {
        // Optional extra; when it is absent the layout's own hint stays.
        val title = intent.getStringExtra("keyword")
        if(title!=null){
            text_search_words.hint = title
        }

        setRecordList()

        onLoadShopDataAction()
    }

    private fun initRefreshLayout (){
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener { refreshlayout ->
            onLoadShopDataAction()
        }
        // Hot terms have no paging, so load-more ends immediately.
        smartRefreshLayout.setOnLoadMoreListener { refreshLayout ->
            smartRefreshLayout.finishLoadMore()
        }
    }

    /**
     * 初始化搜索监听
     */
    private fun initSearchListener(){
        text_search_words.requestFocus()

        text_search_words.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // The search icon shows only while the trimmed text is empty, so spaces alone
                // count as empty.
                if(getKeywords().isEmpty()){
                    img_search.visibility = View.VISIBLE
                }else{
                    img_search .visibility = View.GONE
                }
            }
        })

        text_search_words.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                // Same as the search button but without the hint fallback; an empty keyword does
                // nothing yet the action is still consumed.
                if (p1 == EditorInfo.IME_ACTION_SEARCH){
                    val keyword = getKeywords()
                    if(keyword.isNotEmpty()){
                        val mBundle = Bundle()
                        mBundle.putString("keywords", keyword)
                        onIntentForResult(ShopSearchListAct::class.java,mBundle,9999)
                        onHideSoftInput(p0)

                        //保存记录
                        SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SHOP_SEARCH_RECORD, keyword)
                    }
                    return true
                }
                // Done is consumed as well; any other action returns false and gets default
                // handling.
                return p1 == EditorInfo.IME_ACTION_DONE
            }
        })
    }

    /**
     * 获取搜索关键字
     */
    fun getKeywords() : String{
        // Trimmed, so " abc " is searched and stored as "abc".
        return text_search_words.text.toString().trim()
    }

    /**
     * 设置历史记录
     */
    fun setRecordList(){
        //先读取搜索记录
        val list = SearchRecordHelper.getInstance().getResordList(Configs.BaseKey.SHOP_SEARCH_RECORD)
        //将list 倒序
        Collections.reverse(list)

        //移除所有的标签
        record_flexbox.removeAllViews()
        //生成标签
        if(list.size > 10){//显示10个
            // With 15 stored records only indices 0 to 9 of the reversed list become tags; with 10
            // or fewer the else branch shows them all.
            for (index in  0 until 10){
                val record = list.get(index)

                val itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_search_record, null)

                itemView.findViewById<TextView>(R.id.text_title).text = record

                record_flexbox.addView(itemView)

                // Tapping a history tag saves it again before opening the list screen; this path
                // does not hide the keyboard.
                itemView.setOnClickListener {
                    //保存记录
                    SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SHOP_SEARCH_RECORD, record)

                    val mBundle = Bundle()
                    mBundle.putString("keywords", record)
                    onIntentForResult(ShopSearchListAct::class.java,mBundle,9999)
                }
            }
        }else{//全部显示
            for (record in list){
                val itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_search_record, null)

                itemView.findViewById<TextView>(R.id.text_title).text = record

                record_flexbox.addView(itemView)

                itemView.setOnClickListener {
                    //保存记录
                    SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SHOP_SEARCH_RECORD, record)

                    val mBundle = Bundle()
                    mBundle.putString("keywords", record)
                    onIntentForResult(ShopSearchListAct::class.java,mBundle,9999)
                }
            }
        }
    }


    private fun onLoadShopDataAction(){
        // Asks for hot terms with type "1"; the reply is JSON whose "data" field holds an array
        // parsed into BrandResp items.
        showLoading("")
        val clx_parameter = HashMap<String, String>()
        clx_parameter.put("type", "1")
        onRequestAction(HttpUrls.SEARCH_HOT_URL, HttpUrls.getRequestBody(clx_parameter),object : IRequestCallback{
            override fun onRequestError(msg: String) {
            }

            override fun onRequestSuccess(code: String, msg: String) {
                var msgInfo = JSONObject(msg)
                var res_msg = msgInfo.getString("data")
                var list = Gson().fromJson<MutableList<BrandResp>>(res_msg, object : TypeToken<MutableList<BrandResp>>() {
                }.type)

                // Gson returns null for a JSON null, so falling back to an empty list keeps list!!
                // below from throwing and just clears the tags.
                if(list == null){
                    list = ArrayList<BrandResp>()
                }

                // Cleared before adding so a refresh replaces the tags instead of appending
                // duplicates.
                hot_flexbox.removeAllViews()

                for(Resp in  list!!){
                    val itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_search_record, null)
                    itemView.findViewById<TextView>(R.id.text_title).text = Resp.title
                    hot_flexbox.addView(itemView)

                    // Unlike history tags, the hot term opens the list screen first and is saved
                    // afterwards.
                    itemView.setOnClickListener {
                        val mBundle = Bundle()
                        mBundle.putString("keywords", Resp.title)
                        onIntentForResult(ShopSearchListAct::class.java,mBundle,9999)

                        //保存记录
                        SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SHOP_SEARCH_RECORD, Resp.title)
                    }
                }
            }

            override fun onRequestFinish() {
                // Hides the loading dialog from showLoading and stops the refresh spinner, then
                // marks load-more as having no more data.
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return with code 9999 rebuilds the history, whatever resultCode or data hold.
        if(requestCode == 9999){
            setRecordList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels requests started through onRequestAction once the screen is gone.
        onCancelRequest()
    }
}
