/*
 * Shows a centered, full-width consent prompt with a title, styled tip text and two buttons, and
 * reports which button was pressed. initView looks up the four text views, sets the default button
 * labels and registers both button ids. onViewClick hands the tapped view to the optional OnClick
 * and then dismisses for either button. The text setters write straight into the views found in
 * initView, so they only work once initView has run.
 */
package com.valtavia.meihe.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.valtavia.meihe.R;

public class AgreementDialog extends BaseDialog {
    private TextView textTipTitle, tvTips;
    private TextView tvCancel, tvConfirm;
    /**
     * Optional; when null, both buttons still dismiss the dialog without notifying anyone.
     */
    private OnClick onClick;

    public AgreementDialog(Context context) {
        super(context);
    }

    public AgreementDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    /**
     * Replaces any callback given to the constructor; the field is read at click time, so a later
     * call still applies to the next tap.
     */
    public void setOnClickListener(OnClick onClick) {
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_agreement;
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
        // Must come after tvCancel is assigned because setCancelText writes into that field;
        // callers can replace the default label later through the same setter.
        setCancelText("拒绝");
        tvConfirm = (TextView) getView(R.id.tv_agree);
        setConfirmText("同意并继续");
        setOnClickListener(R.id.tv_cancel);
        setOnClickListener(R.id.tv_agree);
    }

    @Override
    protected void initData() {

    }

    public void setTipsTitle(String text) {
        textTipTitle.setText(text);
    }

    /**
     * Takes a SpannableString so that any spans set on the tip text are kept when it is shown.
     */
    public void setTips(SpannableString text) {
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
        // The callback gets the view itself and tells agree from cancel by its id; the dialog
        // closes after the callback in both cases.
        if (id == R.id.tv_agree || id == R.id.tv_cancel) {
            if (onClick != null) onClick.click(view);
            dismiss();
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    public interface OnClick {
        void click(View v);
    }
}
