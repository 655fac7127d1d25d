package com.valtavia.library.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valtavia.library.utils.toast.ToastManager;

/**
 * Template dialog: on creation it lays out initLayoutId(), then runs initWindow(), initView() and
 * initData(). Clicks on the ids given to setOnClickListener(int...) go to onViewClick.
 */
public abstract class BaseDialog extends Dialog {

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }
    };

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The template runs when the dialog is first created (its first show), after the subclass's
     * own fields and constructor arguments are set; callers set texts after show().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(initLayoutId());
        // A plain white window: the dialog layouts fill it edge to edge.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        initWindow();
        initView();
        initData();
    }

    protected abstract int initLayoutId();

    protected abstract void initWindow();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void onViewClick(View view);

    protected View getView(int id) {
        return findViewById(id);
    }

    /**
     * Routes the clicks of these views to onViewClick.
     */
    protected void setOnClickListener(int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Sizes and places the window; width and height are pixels or the LayoutParams constants
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2).
     */
    protected void windowDeploy(float width, float height, int gravity) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) width;
        params.height = (int) height;
        window.setAttributes(params);
        window.setGravity(gravity);
    }

    protected void windowDeploy(float width, int height, int gravity) {
        windowDeploy(width, (float) height, gravity);
    }

    public void showToast(String msg) {
        ToastManager.showShortText(getContext(), msg);
    }
}
