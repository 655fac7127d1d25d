/*
 * Centered dialog with one text field. When the control with the literal id 2131296406 is tapped,
 * the trimmed content goes to OnClick and the dialog closes. setShowEditHint and setShowEditText
 * prefill the field; both use mEditText, so they only work after initView.
 */
package com.valtavia.meihe.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.valtavia.meihe.R;

public class OrderCommentContentDialog extends BaseDialog {
    private EditText mEditText = null;
    private OnClick onClick;

    public OrderCommentContentDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_order_comment_content;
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
        mEditText = (EditText) getView(R.id.edit_content);

    }

    @Override
    protected void initData() {
        // The numeric id registered here is the same one onViewClick compares against, so the two
        // must change together.
        setOnClickListener(2131296406);

    }

    /**
     * view点击事件
     *
     * @param view
     */
    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        if (id == 2131296406) {
            // Empty trimmed text is not rejected here; an empty string is still passed to the
            // callback before dismissing.
            String EditText = getEditTextMsg();
            if (onClick != null) onClick.click(EditText);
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

    /**
     * 显示编辑框
     */
    public void setShowEditHint(String hint) {
        // Empty hints are skipped so the layout's own hint stays; a null argument would throw on
        // isEmpty.
        if (hint.isEmpty()) return;
        mEditText.setHint(hint);
    }

    /**
     * 显示编辑框
     */
    public void setShowEditText(String initContent) {
        // Empty content leaves the field unchanged, so this method cannot clear existing text.
        if (initContent.isEmpty()) return;
        mEditText.setText(initContent);
    }

    /**
     * 输入框内容
     */
    private String getEditTextMsg() {
        // Trimmed, so leading and trailing spaces never reach the callback.
        return mEditText.getText().toString().trim();
    }
}
