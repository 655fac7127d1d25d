/*
 * Centered dialog for entering a nickname, with an optional title, hint and initial text. Tapping
 * the control with the literal id 2131296417 reads the trimmed field. Empty input triggers a toast
 * and keeps the dialog open; otherwise the text goes to OnClick and the dialog closes. The title
 * and field setters rely on the views assigned in initView.
 */
package com.valtavia.meihe.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.valtavia.meihe.R;

public class UserNickNameDialog extends BaseDialog {
    private TextView mTextTitle;
    private EditText mEditText = null;
    private OnClick onClick;

    public UserNickNameDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_user_nickname;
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
        mTextTitle = (TextView) getView(R.id.textTitle);
        mEditText = (EditText) getView(R.id.editView);
    }

    @Override
    protected void initData() {
        // This literal id must match the one compared in onViewClick.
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
        if (id == 2131296417) {
            String nickname = getEditTextMsg();
            // Whitespace-only input is trimmed to empty, so it also triggers the toast and keeps
            // the dialog open.
            if (nickname.isEmpty()) {
                showToast("请输入内容");
                return;
            }
            if (onClick != null) onClick.click(nickname);
            // Reached only with non-empty text, after the callback has run.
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
     * 显示标题
     */
    public void setShowTitle(String title) {
        // Empty titles are ignored so the layout's title stays; null would throw on isEmpty.
        if (title.isEmpty()) return;
        mTextTitle.setText(title);
    }

    /**
     * 显示编辑框
     */
    public void setShowEditHint(String hint) {
        if (hint.isEmpty()) return;
        mEditText.setHint(hint);
    }

    /**
     * 显示编辑框
     */
    public void setShowEditText(String initContent) {
        // Empty content is ignored, so an existing nickname in the field is never cleared by this
        // call.
        if (initContent.isEmpty()) return;
        mEditText.setText(initContent);
    }

    /**
     * 输入框内容
     */
    private String getEditTextMsg() {
        // Trimmed, e.g. " Amy " is returned as "Amy".
        return mEditText.getText().toString().trim();
    }
}
