/*
 * Centered notice with a title, a message and one button, labelled "我知道了" by default. initView
 * finds the three text views, writes the default label and registers the button id. Tapping the
 * button passes the view to the optional OnClick and dismisses the dialog. The text setters use
 * the views assigned in initView, so they only work after it has run.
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

public class WalletRemarkDialog extends BaseDialog {
    private TextView textTipTitle, tvTips;
    private TextView tvConfirm;
    /**
     * Null when the one-argument constructor is used and no setter call follows; the button then
     * only dismisses.
     */
    private OnClick onClick;

    public WalletRemarkDialog(Context context) {
        super(context);
    }

    public WalletRemarkDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    /**
     * Replaces the constructor's callback; it is read on each tap, so it can be set at any time
     * before the button is pressed.
     */
    public void setOnClickListener(OnClick onClick) {
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_wallet_remark;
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
        tvConfirm = (TextView) getView(R.id.tv_confirm);
        // Comes after tvConfirm is looked up, since setConfirmText writes into that field.
        setConfirmText("我知道了");
        setOnClickListener(R.id.tv_confirm);
    }

    @Override
    protected void initData() {

    }

    public void setTipsTitle(String text) {
        textTipTitle.setText(text);
    }

    public void setTips(String text) {
        tvTips.setText(text);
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
        // The single button is the only registered id; the callback runs first and the dialog
        // closes afterwards.
        if (id == R.id.tv_confirm) {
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
