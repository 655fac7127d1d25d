/*
 * Loads one draft by the tieId passed in the starting intent and shows it in an image or a video
 * fragment, chosen by its type. From this screen the draft can be deleted or published. Loading
 * and deleting send the intent's id, while publishing sends the id held in the TieResp it
 * receives. Each request sends uid and token through onRequestAction and closes the loading dialog
 * in onRequestFinish. The fragments are created on the first load and reused when onRefreshAction
 * reloads. Delete sets result 9999 and publish opens TieReleaseSuccessAct; both then finish this
 * screen after a short delay.
 */
package com.valtavia.meihe.ui.act.tie

import android.os.Bundle
import android.os.Handler
import android.view.View

import com.google.gson.Gson
import com.valtavia.library.base.BaseFragment
import com.valtavia.meihe.R
import com.valtavia.meihe.base.ProAct
import com.valtavia.meihe.callback.IRequestCallback
import com.valtavia.meihe.http.HttpUrls
import com.valtavia.meihe.http.resp.TieResp
import com.valtavia.meihe.ui.fragment.tie.TieDraftsImageReleaseFragment
import com.valtavia.meihe.ui.fragment.tie.TieDraftsVideoReleaseFragment
import com.valtavia.meihe.utils.dialog.TipsDialog

import org.json.JSONObject

class TieDraftsReleaseAct : ProAct() {

    /**
     * Created on the first load of an image draft and kept, so later reloads show and refresh this
     * instance instead of adding another fragment.
     */
    var mImgDetailsFragment: TieDraftsImageReleaseFragment? = null
    /**
     * Kept the same way for video drafts, but a reload only shows it again and does not pass it
     * the new details.
     */
    var mVideoDetailsFragment: TieDraftsVideoReleaseFragment? = null

    override fun getLayoutId(): Int = R.layout.act_tie_details

    override fun init() {

        setTitle("发布")

    }

    override fun initListener() {

        // The right toolbar image gets the delete icon only for the user's own post, as set in the
        // details callback.
        toolbarRightImg.setOnClickListener {

            onDeleteAction()

        }

    }

    override fun initData() {

        onLoadTieDetailsAction()

    }

    /**
     * Returns -1 when the activity was started without extras or without a tieId entry; that value
     * is then sent as the id.
     */
    private fun getTieId(): Int {

        var bundle = intent.extras ?: return -1

        return bundle.getInt("tieId", -1)

    }

    /**
     * Repeats the details request; on success the existing fragment is reused, not recreated.
     */
    fun onRefreshAction() {

        onLoadTieDetailsAction()

    }

    /**
     * 删除帖子
     */
    fun onDeleteAction() {

        TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {

                if (view!!.id == R.id.tv_confirm) {

                    onDeleteTieAction()

                }

            }
        }).apply {
            show()
            setTips("确定要删除该条帖子吗？")
        }

    }

    private fun onLoadTieDetailsAction() {

        showLoading("")

        var map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["id"] = getTieId().toString()

        onRequestAction(
            HttpUrls.TIE_DETAILS_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {

                    // data is read as a string and parsed by Gson; getString throws a
                    // JSONException if the key is missing, which skips the rest of this callback.
                    var data = JSONObject(response).getString("data")

                    var gson = Gson()
                    var details = gson.fromJson(data, TieResp::class.java)

                    // Gson returns null when data holds JSON null, which would otherwise fail in
                    // the checks below.
                    if (details == null) {

                        showToast("帖子详情有误")
                        return

                    }

                    // is_self equal to 1 shows the delete icon; any other value hides it.
                    if (details.getIs_self() == 1) {

                        setRightImagViewDrawable(R.mipmap.pic_delete_gray)

                    } else {

                        hideRightImagView()

                    }

                    // invitation_type 1 selects the image layout; any other value, 0 included, is
                    // treated as video.
                    if (details.getInvitation_type() == 1) {

                        if (mImgDetailsFragment == null) {

                            mImgDetailsFragment = TieDraftsImageReleaseFragment(details)
                            addContainerFragement(
                                R.id.content_container,
                                mImgDetailsFragment as BaseFragment
                            )

                        } else {

                            showContainerFragement(mImgDetailsFragment as BaseFragment)
                            mImgDetailsFragment!!.onRefreshDetails(details)

                        }

                    } else {

                        // The toolbar is hidden for video drafts, and the delete icon with it.
                        hideToolbar()

                        if (mVideoDetailsFragment == null) {

                            mVideoDetailsFragment = TieDraftsVideoReleaseFragment(details)
                            addContainerFragement(
                                R.id.content_container,
                                mVideoDetailsFragment as BaseFragment
                            )
                        } else {

                            showContainerFragement(mVideoDetailsFragment as BaseFragment)

                        }

                    }

                }

                override fun onRequestFinish() {

                    hideLoading()

                }

                override fun onRequestError(response: String) {

                }

            })

    }

    /**
     * 删除帖子
     */
    private fun onDeleteTieAction() {

        showLoading("")

        var map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["id"] = getTieId().toString()

        onRequestAction(
            HttpUrls.TIE_DELETE_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {

                    showToast(msg)
                    // 9999 goes back to the draft list, whose onActivityResult then reloads it;
                    // this screen closes one second later.
                    setResult(9999)
                    Handler().postDelayed(
                        {
                            finish()
                        },
                        1000
                    )

                }

                override fun onRequestFinish() {

                    hideLoading()

                }

                override fun onRequestError(response: String) {

                }

            })

    }

    /**
     * 发布帖子
     */
    fun onReleaseAction(details: TieResp) {

        showLoading("")

        var map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["title"] = details.getTitle()
        map["invitation_type"] = details.getInvitation_type().toString()
        map["category_id"] = details.getCategory_id().toString()
        // status is always 1 for a publish from this screen, while title, type, category and icon
        // come from the draft.
        map["status"] = "1"
        map["icon"] = details.icon
        // A product id of 0 counts as none, and the key is left out of the request.
        if (details.getProduct_id() != 0) {

            map["product_id"] = details.getProduct_id().toString()

        }
        if (details.getInvitation_type() == 1) {

            // Image ids are joined with commas: ids 12 and 15 build "12,15," and the trailing
            // comma is cut to give "12,15". With no images the imgarr key is not sent.
            var imgarr_url = details.getImgarr_url()
            if (imgarr_url.size > 0) {

                var imgarr = ""

                imgarr_url.forEach {

                    imgarr += it.getId().toString() + ","

                }

                if (imgarr.isNotEmpty()) {

                    imgarr = imgarr.substring(0, imgarr.length - 1)

                }

                map["imgarr"] = imgarr

            }

        } else {

            // Video drafts send the value of getVideo as text instead of an image list.
            map["video"] = details.getVideo().toString()

        }
        // Taken from the given TieResp, not from the intent extras that loading and deleting use.
        map["invitation_id"] = details.getId().toString()

        onRequestAction(
            HttpUrls.TIE_RELEASE_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {

                    showToast(msg)
                    // The reply's data supplies the published post id and a mobile value, and both
                    // are passed on to TieReleaseSuccessAct.
                    var jsonObject = JSONObject(response)
                    var data = jsonObject.optJSONObject("data")
                    var id = data.optInt("id")
                    var mobile = data.optString("mobile")

                    var bundle = Bundle()
                    bundle.putInt("tieId", id)
                    bundle.putString("mobile", mobile)
                    onIntent(TieReleaseSuccessAct::class.java, bundle)

                    // This screen closes half a second after the success screen starts, with no
                    // result set, so the draft list receives the default result code.
                    Handler().postDelayed(
                        {
                            finish()
                        },
                        500
                    )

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

        onCancelRequest()

    }

}
