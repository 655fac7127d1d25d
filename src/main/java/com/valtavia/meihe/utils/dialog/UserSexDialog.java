/*
 * Centered dialog for picking one of two sexes through two selectable rows, then confirming.
 * Tapping a row stores its code in mSexType and redraws both check images through onCheckSexType.
 * Tapping the control with the literal id 2131296417 refuses with a toast until a row is chosen.
 * Otherwise it passes the matching text to OnClick and dismisses.
 */
package com.valtavia.meihe.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.valtavia.meihe.R;

public class UserSexDialog extends BaseDialog {
    private ImageView imgBoy, imgGirl;
    private OnClick onClick;

    /**
     * 0 means nothing chosen yet, 1 the boy row and 2 the girl row; confirming is refused while it
     * is 0.
     */
    private int mSexType = 0;

    public UserSexDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_user_sex;
    }

    @Override
    protected void initWindow() {
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    protected void initView() {
        imgBoy = (ImageView) getView(R.id.img_boy);
        imgGirl = (ImageView) getView(R.id.img_girl);

    }

    /**
     * 选中性别
     */
    public void onCheckSexType() {
        // Any value other than 1 selects the girl image, including 0, so a call before any choice
        // shows the girl row checked.
        if (mSexType == 1) {
            imgBoy.setImageResource(R.mipmap.pic_check_select);
            imgGirl.setImageResource(R.mipmap.pic_check_normal);
        } else {
            imgBoy.setImageResource(R.mipmap.pic_check_normal);
            imgGirl.setImageResource(R.mipmap.pic_check_select);
        }


    }

    @Override
    protected void initData() {
        setOnClickListener(R.id.boy_layout);
        setOnClickListener(R.id.girl_layout);
        // Same literal confirm id that onViewClick checks in its last branch.
        setOnClickListener(2131296417);
    }

    /**
     * view点击事件
     *
     * @param view
     */
    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.boy_layout) {
            // Row taps only record and redraw; the dialog stays open until confirmed.
            mSexType = 1;
            onCheckSexType();
        } else if (id == R.id.girl_layout) {
            mSexType = 2;
            onCheckSexType();
        } else if (id == 2131296417) {
            // With no row chosen, the toast shows and neither the callback nor dismiss runs.
            if (mSexType == 0) {
                showToast("请选择性别");
                return;
            }
            // Maps 1 to "男" and 2 to "女"; the callback receives this text, not the numeric code.
            if (onClick != null) onClick.click(mSexType == 1 ? "男" : "女");
            dismiss();
        }

    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }


    public interface OnClick {
        void click(String content);
    }


}
