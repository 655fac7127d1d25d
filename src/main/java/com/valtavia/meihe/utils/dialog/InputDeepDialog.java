/*
 * Bottom-anchored, full-width text-entry sheet that passes trimmed, non-empty text to a send
 * callback. initView finds the edit field and the send image, gives the field focus, and attaches
 * a watcher. After every edit the watcher shows the normal or the selected send icon, depending on
 * whether the trimmed text is empty, and forwards the text to an optional edit listener. Tapping
 * send checks the trimmed text again and shows a toast when it is empty; otherwise it calls
 * OnClick. The sheet is not dismissed after sending.
 */
package com.valtavia.meihe.utils.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.valtavia.library.utils.dialog.BaseDialog;
import com.valtavia.library.utils.toast.ToastManager;
import com.valtavia.meihe.R;

public class InputDeepDialog extends BaseDialog {
    private EditText etSendContent = null;
    private ImageView imgSend = null;
    private OnClick onClick;//点击发送
    /**
     * Optional listener; receives the trimmed text after every edit, including text written by
     * setInitContent.
     */
    private onEditChangeListener mListener;

    public InputDeepDialog(Context context, OnClick onClick) {
        super(context, R.style.InputDialogTheme);
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_deep_input;
    }

    @Override
    protected void initWindow() {
        // The width goes through the window's layout params and the gravity is set separately, so
        // the sheet spans the full width at the bottom edge.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
    }


    @Override
    protected void initView() {
        etSendContent = (EditText) getView(R.id.et_send_content);
        imgSend = (ImageView) getView(R.id.tv_send);
        setOnClickListener(R.id.tv_send);
        // Focus is requested as soon as the field is found, before any text is set.
        etSendContent.requestFocus();
        //监听输入框内容变化
        etSendContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the trimmed text, so input made only of spaces keeps the normal send icon.
                if (getEditContent().isEmpty()) {
                    imgSend.setImageResource(R.mipmap.pic_send_normal);
                } else {
                    imgSend.setImageResource(R.mipmap.pic_send_select);
                }
                if (mListener != null) mListener.changeListener(getEditContent());
            }
        });
    }

    @Override
    protected void initData() {

    }

    /**
     * 传入初始化内容
     */
    public void setInitContent(String initContent) {
        // Passes through the TextWatcher, so the icon and the edit listener update for this text
        // too. Call it only after initView, which assigns the field.
        etSendContent.setText(initContent);
    }

    /**
     * 输入框内容
     */
    public String getEditContent() {
        // Trimmed: "  hi " gives "hi" and "   " gives an empty string.
        return etSendContent.getText().toString().trim();
    }

    /**
     * view点击事件
     *
     * @param view
     */
    @Override
    protected void onViewClick(View view) {
        if (view.getId() == R.id.tv_send) {
            String content = getEditContent();
            // Empty trimmed input shows a toast and returns without calling OnClick.
            if (content.isEmpty()) {
                ToastManager.showShortText(getContext(), "请输入内容");
                return;
            }
            // The dialog stays open after sending; closing it is left to the code behind the
            // callback.
            if (onClick != null) onClick.click(content);
        }
    }


    /* 点击回调 */
    public interface OnClick {
        void click(String content);
    }


    /**
     * 监听编辑框变化
     */
    public interface onEditChangeListener {
        void changeListener(String keyMsg);
    }

    public void setOnEditChangeListener(onEditChangeListener listener) {
        mListener = listener;
    }
}
