/*
 * Bottom sheet offering an image entry, a video entry and a cancel control. initData registers the
 * three view ids, which are the same ids onViewClick checks. onViewClick dismisses the sheet for
 * any of them but passes only the image and video taps to the optional OnClick.
 */
package com.valtavia.meihe.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.valtavia.meihe.R;

/**
 * 美盒发布 选择对话框
 */
public class MeiHeReleaseDialog extends BaseDialog {
    private OnClick onClick;

    public MeiHeReleaseDialog(Context context,OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_tie_choose_release;
    }

    @Override
    protected void initWindow() {
        // Full width with wrapped height, placed at the bottom edge.
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        // Click registration happens here, while initView is left empty.
        setOnClickListener(R.id.img_cancel);
        setOnClickListener(R.id.image);
        setOnClickListener(R.id.video_layout);
    }

    /**
     * view点击事件
     *
     * @param view
     */
    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        // The image and video entries go to the callback, which tells them apart by the view id;
        // cancel only dismisses.
        if (id == R.id.img_cancel || id == R.id.image || id == R.id.video_layout) {
            if (onClick != null && id != R.id.img_cancel) onClick.click(view);
            // Dismiss runs for all three ids, after the callback when there is one.
            dismiss();
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }


    public interface OnClick{
        void click(View v);
    }
}
