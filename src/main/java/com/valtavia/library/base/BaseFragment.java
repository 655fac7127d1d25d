/*
 * Wraps each subclass's own layout in a shared frame that holds a toolbar, an empty-state view and
 * a content container. It also gives helpers for the toolbar, loading dialogs, toasts and starting
 * activities. onCreateView builds that frame once per instance and keeps it, so later view
 * creations reattach the same tree. Subclasses fill the frame in processLogic; then initView,
 * initData and initListener run in that order from onActivityCreated. setUserVisibleHint, onResume
 * and onPause together track visibility: onLazyLoadOnce fires the first time the fragment becomes
 * visible, and onVisibleToUser or onInvisibleToUser on each later change.
 */
package com.valtavia.library.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.valtavia.library.R;
import com.valtavia.library.utils.toast.ToastManager;
import com.valtavia.library.weight.loading.LoadingDialog;

public abstract class BaseFragment extends Fragment implements IBaseView {

    /**
     * 是否已经加载过数据
     */
    protected boolean mIsLoadedData = false;
    /**
     * Set in onAttach and used by the loading, toast, keyboard, back and result-launch helpers,
     * which therefore need the fragment to be attached.
     */
    protected Activity mActivity;
    /**
     * Root of the shared frame, kept across view recreations; once it is non-null, onCreateView
     * skips inflation and processLogic.
     */
    private View base_layout;

    protected LinearLayout toolbar;

    protected LinearLayout toolbarBack;
    protected ImageView iv_back;
    protected TextView tv_back;

    protected LinearLayout toolbarRight;
    protected ImageView toolbarRightImg;

    protected TextView toolbarRightText;

    protected TextView toolbarTitle;
    private View base_empty_layout;
    private TextView empty_text;
    private FrameLayout content_container;
    protected View content_layout;
    /**
     * When true, the toolbar back controls do nothing instead of finishing the host activity.
     */
    private boolean isInterceptBack = false;


    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @CallSuper
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and binds the frame; later calls reuse the cached tree
        // built here.
        if (base_layout == null) {
            base_layout = inflater.inflate(R.layout.base_fragment_layout, container, false);

            toolbar = (LinearLayout) base_layout.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(Color.parseColor("#ffffff"));
            // Top padding equal to the status bar height keeps the toolbar content below the
            // status bar, so a 72 px status bar gives 72 px of padding; the toolbar then starts
            // hidden until a subclass shows it.
            toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
            hideToolbar();

            toolbarBack = (LinearLayout) base_layout.findViewById(R.id.toolbar_back);
            iv_back = (ImageView) base_layout.findViewById(R.id.iv_back);
            iv_back.setImageResource(R.mipmap.base_title_back);
            tv_back = (TextView) base_layout.findViewById(R.id.tv_back);
            tv_back.setVisibility(View.GONE);

            toolbarRight = (LinearLayout) base_layout.findViewById(R.id.right_layout);
            toolbarRightImg = (ImageView) base_layout.findViewById(R.id.toolbar_right_img);
            toolbarRightImg.setVisibility(View.GONE);
            toolbarRightText = base_layout.findViewById(R.id.toolbar_right_text);
            toolbarRightText.setVisibility(View.GONE);

            toolbarTitle = (TextView) base_layout.findViewById(R.id.toolbar_title);
            base_empty_layout = base_layout.findViewById(R.id.empty_layout);
            base_empty_layout.setVisibility(View.GONE);
            empty_text = base_layout.findViewById(R.id.base_empty_text);
            empty_text.setText("暂无内容呢~");
            content_container = (FrameLayout) base_layout.findViewById(R.id.content_container);
            // The subclass layout is inflated without a parent and added with match-parent params,
            // so it fills the content container.
            content_layout = inflater.inflate(getRootLayoutResID(), null);
            content_layout.setVisibility(View.VISIBLE);
            content_container.addView(content_layout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Both the back container and its icon send clicks to onBackAction, so overriding that
            // one method changes what either control does.
            toolbarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseFragment.this.onBackAction();
                }
            });

            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseFragment.this.onBackAction();
                }
            });
            // Runs only on the first inflation, after all toolbar and empty-state views are bound,
            // so subclasses can use them here.
            processLogic(savedInstanceState);
        } else {
            // On a later call the cached tree may still hang under the previous container; it is
            // detached first because a view can have only one parent.
            ViewGroup parent = (ViewGroup) base_layout.getParent();
            if (parent != null) {
                parent.removeView(base_layout);
            }
        }
        return base_layout;
    }

    /**
     * 处理逻辑
     *
     * @param savedInstanceState
     */
    protected abstract void processLogic(Bundle savedInstanceState);

    /**
     * 获取布局的layoutID
     *
     * @return layoutID
     */
    protected abstract int getRootLayoutResID();

    @CallSuper
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Unlike processLogic, these three run on every onActivityCreated, and always after
        // onCreateView, so the views already exist.
        initView();

        initData();

        initListener();
    }

    /**
     * 初始化VIEW
     */
    protected abstract void initView();

    /**
     * 初始化监听器
     */
    protected abstract void initListener();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar height dimension by name; if that resource is absent
        // the identifier is 0 and the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setToolBarVisible(boolean visible) {
        if (toolbar != null) {
            if (visible)
                toolbar.setVisibility(View.VISIBLE);
            else
                toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Has no null check, so it works only after onCreateView has bound the toolbar; showRightView,
     * hidRightView, setRightTextView and setRightImagViewDrawable have the same precondition.
     */
    protected void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }


    public void setToolBarColor(int color) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public void setToolBarRes(int color) {
        if (toolbar != null) {
            toolbar.setBackgroundResource(color);
        }
    }

    public void setBackBtnVisible(boolean visible) {
        if (toolbarBack != null) {
            if (visible) {
                toolbarBack.setVisibility(View.VISIBLE);
            } else
                toolbarBack.setVisibility(View.GONE);
        }
    }

    public LinearLayout getToolbarBack() {
        return toolbarBack;
    }

    public void setBackText(String text) {
        if (tv_back != null) {
            tv_back.setText(text);
            tv_back.setVisibility(View.VISIBLE);
        }
    }


    public void setBackBtnDrawable(int resdrawableId) {
        if (iv_back != null) {
            iv_back.setImageResource(resdrawableId);
            iv_back.setVisibility(View.VISIBLE);
        }
    }

    public void showRightView() {
        toolbarRight.setVisibility(View.VISIBLE);
    }

    public void hidRightView() {
        toolbarRight.setVisibility(View.GONE);
    }

    public void setRightTextView(String text) {
        // The right container is shown as well, because the text would stay hidden inside a gone
        // parent.
        showRightView();
        toolbarRightText.setVisibility(View.VISIBLE);
        toolbarRightText.setText(text);
    }

    public void setTitle(CharSequence title) {
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    public void setRightImagViewDrawable(int resdrawableId) {
        toolbarRightImg.setImageResource(resdrawableId);
        toolbarRightImg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fragment 数据懒加载
     *
     * @param isVisibleToUser 如果用户可以看到此fragment，则为true，否则为false。
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the fragment is resumed the change is only recorded; onResume later reads the
        // hint and delivers the first visible callback.
        if (isResumed()) { //fragment已创建，只有那时才能启动
            handleOnVisibilityChangedToUser(isVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that resumes while its hint is false gets no callback until
        // setUserVisibleHint(true) arrives while it is resumed.
        if (getUserVisibleHint()) { // 只有用户可以看到fragment才能启动
            handleOnVisibilityChangedToUser(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) { // 只有用户可以看到fragment才能启动
            handleOnVisibilityChangedToUser(false);
        }
    }

    /**
     * Example: the first resume with the hint true sets the flag, then calls onLazyLoadOnce and
     * onVisibleToUser; a pause calls onInvisibleToUser; the next resume calls only
     * onVisibleToUser, because the flag stays true.
     */
    private void handleOnVisibilityChangedToUser(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (!mIsLoadedData) {
                mIsLoadedData = true;
                onLazyLoadOnce(); // 第一次启动 fragment 可以看见
            }
            onVisibleToUser();
        } else {
            onInvisibleToUser();
        }
    }

    /**
     * 只会调用一次，并且是在第一次（懒加载）可见时候调用
     */
    protected void onLazyLoadOnce() {
    }

    /**
     * 以后每次可见时调用
     */
    protected void onVisibleToUser() {

    }

    /**
     * 隐藏调用
     */
    protected void onInvisibleToUser() {

    }

    @Override
    public void onLoginOut() {

    }


    @SuppressWarnings("unchecked")
    protected <VT extends View> VT getViewById(int resId) {
        // Searches the whole frame, toolbar included; the cast is unchecked, so a wrong target
        // type fails with ClassCastException where the result is assigned.
        return (VT) base_layout.findViewById(resId);
    }

    @Override
    public void showErrorLayout(@NonNull View.OnClickListener onClickListener) {

    }

    @Override
    public void hideErrorLayout() {

    }

    @Override
    public Context getContext() {
        // Returns the host activity, which is null when the fragment is not attached; the launch
        // and permission helpers all go through this.
        return getActivity();
    }


    /**
     * startActivity
     *
     * @param targetClass 目标acticity
     */
    public void onIntent(Class targetClass) {
        // With no host, the launch is skipped and nothing is reported.
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), targetClass);
            getContext().startActivity(intent);
        }
    }

    /**
     * startActivity
     *
     * @param targetClass 目标acticity
     * @param bundle      参数
     */
    public void onIntent(Class targetClass, Bundle bundle) {
        // Needs an attached fragment, because getContext is used here without a null check.
        Intent intent = new Intent(getContext(), targetClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        getContext().startActivity(intent);
    }

    /**
     * startActivityForResult
     *
     * @param targetClass 目标acticity
     * @param bundle      参数
     */
    public void onIntentForResult(Class targetClass,
                                  Bundle bundle, int requstCode) {
        Intent intent = new Intent(mActivity, targetClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Started through the fragment, so the result comes back to this fragment's
        // onActivityResult with the given request code.
        startActivityForResult(intent, requstCode);
    }

    public void scrollToTop(final NestedScrollView view) {
        // Posted so the scroll runs on the UI thread after any pending layout passes.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.fling(0);
                view.smoothScrollTo(0, 0);
            }
        });

    }

    /**
     * 检测是否拥有相机的权限
     *
     * @return true：已经获取权限
     */
    public boolean checkCameraPremission() {
        return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void showLoading(String message) {
        // Passes true for both cancel flags, which the three-argument overload names cancelable
        // and canceledOnTouchOutside.
        LoadingDialog.show(mActivity, message, true, true);
    }

    public void showLoading(String message, boolean cancelable, boolean canceledOnTouchOutside) {
        LoadingDialog.show(mActivity, message, cancelable, canceledOnTouchOutside);
    }

    @Override
    public void hideLoading() {
        LoadingDialog.dismiss(mActivity);
    }

    @Override
    public void showToast(CharSequence message) {
        // The message must not be null, since toString is called on it.
        ToastManager.showShortText(mActivity, message.toString());
    }

    @Override
    public void showNullLayout() {
        // The empty view and the content view are switched in opposite directions so that only one
        // shows; hideNullLayout reverses this.
        base_empty_layout.setVisibility(View.VISIBLE);
        content_layout.setVisibility(View.GONE);
    }

    public void setEmpty_text(String e) {
        empty_text.setText(e);
    }

    @Override
    public void hideNullLayout() {
        base_empty_layout.setVisibility(View.GONE);
        content_layout.setVisibility(View.VISIBLE);
    }


    public void onBackAction() {
        // With interception on, back clicks are ignored here; subclasses can override onBackAction
        // to handle them.
        if (!isInterceptBack) {
            mActivity.finish();
        }

    }

    public void isInterceptBack(boolean isInterceptBack) {
        this.isInterceptBack = isInterceptBack;
    }

    /**
     * 隐藏输入键盘
     */
    public void onHideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }
}
