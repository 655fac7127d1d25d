package com.valtavia.library.base;

import android.content.Context;
import android.view.View;

/**
 * What BaseActivity and BaseFragment offer their screens: loading, toast and empty/error states.
 */
public interface IBaseView {
    Context getContext();

    void showLoading(String msg);

    void hideLoading();

    void showToast(CharSequence msg);

    void showErrorLayout(View.OnClickListener onReloadClickListener);

    void hideErrorLayout();

    void showNullLayout();

    void hideNullLayout();

    void onLoginOut();
}
