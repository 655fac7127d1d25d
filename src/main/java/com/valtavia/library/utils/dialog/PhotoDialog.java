/*
 * Bottom-sheet chooser with three routed rows. The cancel row is handled here by dismissing the
 * dialog. The other two rows are handed to the OnClick passed at construction.
 */
package com.valtavia.library.utils.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.valtavia.library.R;

/**
 * Bottom chooser: 拍照 (text_camera) / 从相册选择 (text_photo) / 取消. The tapped row goes to
 * OnClick.click, which dismisses the dialog itself; 取消 only dismisses.
 */
public class PhotoDialog extends BaseDialog {
    /**
     * May be null; then taps on the camera and album rows do nothing.
     */
    private OnClick onClick;

    public PhotoDialog(Context context, OnClick onClick) {
        super(context);
        this.onClick = onClick;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.dialog_photo_choose;
    }

    @Override
    protected void initWindow() {
        // Full screen width, height of the content, pinned to the bottom edge.
        windowDeploy(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    }

    @Override
    protected void initView() {
        setOnClickListener(R.id.text_camera, R.id.text_photo, R.id.text_photo_cancel);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onViewClick(View view) {
        // Cancel is matched first by id, so it never reaches the callback.
        if (view.getId() == R.id.text_photo_cancel) {
            dismiss();
        } else if (onClick != null) {
            onClick.click(view);
        }
    }

    public interface OnClick {
        void click(View view);
    }
}
