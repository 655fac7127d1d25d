/*
 * Centered confirm dialog with a title, a message and two buttons, defaulting to cancel and
 * confirm labels. initView finds the four text views, writes the default labels and registers both
 * button ids. onViewClick passes the tapped view to the optional OnClick and then dismisses for
 * either button. The title, message and label setters write into those views, so they must be
 * called after initView.
 */
package com.valtavia.meihe.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.valtavia.meihe.R;

public class TipsDialog extends BaseDialog {
    private TextView textTipTitle, tvTips;
    private TextView tvCancel, tvConfirm;
    /**
     * May stay null, e.g. when the one-argument constructor is used; both buttons then just
     * dismiss the dialog.
     */
    private OnClick onClick;

    public TipsDialog(Context context) {
        super(context);
    }

    public TipsDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    /**
     * Overrides the constructor's callback. It is looked up on each click, so setting it after the
     * dialog is shown still works.
     */
    public void setOnClickListener(OnClick onClick) {
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_tips;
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
        textTipTitle = (TextView) getView(R.id.text_tip_title);
        tvTips = (TextView) getView(R.id.tv_tips);
        tvCancel = (TextView) getView(R.id.tv_cancel);
        // Ordered after the tvCancel lookup, because setCancelText writes into that field.
        setCancelText("取消");
        tvConfirm = (TextView) getView(R.id.tv_confirm);
        setConfirmText("确定");
        setOnClickListener(R.id.tv_cancel);
        setOnClickListener(R.id.tv_confirm);
    }

    @Override
    protected void initData() {

    }

    public void setTipsTitle(String text) {
        textTipTitle.setText(text);
    }

    /**
     * Takes a plain String, so the message has no span styling.
     */
    public void setTips(String text) {
        tvTips.setText(text);
    }

    public void setCancelText(String text) {
        tvCancel.setText(text);
    }

    public void setConfirmText(String text) {
        tvConfirm.setText(text);
    }

    /**
     * view点击事件
     *
     * @param view
     */
    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        // The same callback serves both buttons; it has to compare view.getId() to know which one
        // was pressed. Dismiss follows in either case.
        if (id == R.id.tv_cancel || id == R.id.tv_confirm) {
            if (onClick != null) onClick.click(view);
            dismiss();
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    public interface OnClick {
        void click(View view);
    }
}
