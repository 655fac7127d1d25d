/*
 * Wraps each subclass layout in a shared frame that holds a toolbar, a pull-to-refresh layout and
 * an empty-state view. It then runs subclass setup through the abstract hooks in a fixed order:
 * setContentView with getLayoutId, then init, initListener and initData. A static list shared by
 * all instances records every live BaseActivity, newest first, from onCreate until onDestroy, and
 * the close and lookup helpers walk that list to finish or find activities. The toolbar, refresh
 * and empty-state helpers act on views found during setContentView, so they need onCreate to have
 * run first. Touch dispatch hides the soft keyboard when a tap lands outside the focused text
 * field, and the back key either finishes, is swallowed, or asks for a second press within two
 * seconds to close every registered activity.
 */
package com.valtavia.library.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valtavia.library.R;
import com.valtavia.library.utils.log.HHLog;
import com.valtavia.library.utils.toast.ToastManager;
import com.valtavia.library.weight.loading.LoadingDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements IBaseView {
    /**
     * Static and shared by every BaseActivity in the process; onCreate creates it lazily and
     * inserts each activity at index 0, so the newest comes first, and onDestroy removes the entry
     * again.
     */
    public static List<Activity> mActivitys;
    protected ImageView iv_back;
    protected TextView tv_back;
    protected Toolbar toolbar;
    protected TextView toolbarRightText;
    protected ImageView toolbarRightImg;
    protected RelativeLayout toolbarRight;
    protected LinearLayout toolbarBack;
    protected TextView toolbarTitle;
    protected Context mContext;
    /**
     * Set true in onPause and false in onResume; read through isPause().
     */
    private boolean isPause = false;
    /**
     * When true, onBackAction does nothing, so neither the toolbar back button nor the back key
     * finishes the activity.
     */
    private boolean isInterceptBack = false;
    /**
     * Switches the back key to double-press exit mode in onKeyDown.
     */
    private boolean isBackExit = false;
    /**
     * Time in milliseconds of the last first press in double-press mode; starts at 0.
     */
    private long exitTime;
    /**
     * The subclass layout inflated from getLayoutId; showNullLayout and hideNullLayout swap it
     * with base_empty_layout.
     */
    protected View content_layout;
    private View base_layout;
    private View base_empty_layout;
    private FrameLayout container;
    protected SmartRefreshLayout mRefreshLayout;
    private TextView empty_text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any view is inflated, which is
        // why this branch runs first. toolbar is still null on first creation, so
        // setToolBarVisible has no effect here, and setContentView hides the toolbar anyway.
        if (istransparentToolbar()) {
            setTheme(R.style.transparentTheme);
            statusLan();
            setToolBarVisible(false);
        }
        super.onCreate(savedInstanceState);
        mContext = this;
        // Goes through the override below, so the subclass layout ends up inside the base frame
        // and every toolbar and refresh field is assigned before the init hooks run.
        setContentView(getLayoutId());

        if (mActivitys == null) {
            mActivitys = new ArrayList<Activity>();
        }
        // The contains check keeps the same instance from being registered twice.
        if (!mActivitys.contains(this)) {
            mActivitys.add(0, this);
        }
        // The hooks run in this order, so initListener and initData can rely on whatever init has
        // set up.
        init();
        initListener();
        initData();
        HHLog.w("状态栏高度："+getStatusBarHeight());
    }
    /**
     * 获取状态栏高度
     * @return
     */
    public int getStatusBarHeight() {
        Resources resources = this.getResources();
        // Looks up the platform status_bar_height dimension by name; when it is not found the
        // identifier is 0 and the method returns 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen","android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;

    }

    /**
     * 沉浸式状态栏
     */
    public void statusLan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, content draws under a transparent status bar; API 19 and 20 get
            // the translucent status flag instead.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // On API 23 and up this call replaces the flags set above rather than adding to them,
            // so the final set is layout-fullscreen plus light status bar, which gives dark status
            // bar icons.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The action bar is hidden because the toolbar in base_act_layout takes its place.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Subclasses return false here to keep their own theme and skip statusLan.
     */
    protected boolean istransparentToolbar() {
        return true;
    }

    /**
     * 设置布局
     *
     * @return
     */
    protected abstract int getLayoutId();

    protected abstract void init();

    /**
     * 监听和适配器
     */
    protected abstract void initListener();

    /**
     * 初始化数据源
     */
    protected abstract void initData();


    /**
     * 用基础布局包裹内容布局
     *
     * @param layoutResID
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflated with a null parent, so its own root layout params are dropped; the content view
        // gets explicit MATCH_PARENT params when it is added to base_container.
        base_layout = LayoutInflater.from(this).inflate(R.layout.base_act_layout, null);
        toolbar = (Toolbar) base_layout.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#ffffff"));
        // The toolbar starts hidden; setTitle or setToolBarVisible(true) shows it again.
        hideToolbar();
        toolbarBack = (LinearLayout) base_layout.findViewById(R.id.toolbar_back);
        iv_back = (ImageView) base_layout.findViewById(R.id.iv_back);
        iv_back.setImageResource(R.mipmap.base_title_back);
        tv_back = base_layout.findViewById(R.id.tv_back);
        tv_back.setVisibility(View.GONE);
        toolbarRight = (RelativeLayout) base_layout.findViewById(R.id.right_layout);
        toolbarRightImg = (ImageView) base_layout.findViewById(R.id.toolbar_right_img);
        toolbarRightImg.setVisibility(View.GONE);
        toolbarRightText = (TextView) base_layout.findViewById(R.id.toolbar_right_text);
        toolbarRightText.setVisibility(View.GONE);
        toolbarTitle = (TextView) base_layout.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(Color.parseColor("#333333"));

        base_empty_layout=  base_layout.findViewById(R.id.empty_layout);
        base_empty_layout.setVisibility(View.GONE);
        empty_text = base_layout.findViewById(R.id.base_empty_text);
        empty_text.setText("无数据~_~");
        // Must run after base_layout is assigned, because the refresh layout is looked up inside
        // it.
        initRefreshLayout();
        container = (FrameLayout) base_layout.findViewById(R.id.base_container);
        content_layout = LayoutInflater.from(this).inflate(layoutResID, null);
        content_layout.setVisibility(View.VISIBLE);
        container.addView(content_layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Both the back container and the arrow inside it route to onBackAction, so overriding
        // that method or calling isInterceptBack changes both.
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        // Resolves to the superclass View overload, not to this override, so there is no
        // recursion.
        setContentView(base_layout);

    }

    private void initRefreshLayout() {
        mRefreshLayout = base_layout.findViewById(R.id.refreshLayout);
        mRefreshLayout.setDisableContentWhenRefresh(true);//设置刷新时禁用内容视图
        mRefreshLayout.setEnableOverScrollBounce(true);
        // Refresh and load-more start disabled; a subclass opts in with setEnableRefresh,
        // setEnableLoadMore and the matching listener setters.
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setEnableLoadMore(false);
        mRefreshLayout.setEnableAutoLoadMore(false);
    }

    public void setToolBarVisible(boolean isvisible) {
        if (toolbar != null) {
            if (isvisible)
                toolbar.setVisibility(View.VISIBLE);
            else
                toolbar.setVisibility(View.GONE);
        }
    }

    protected void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public void setToolBarColor(int id) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(id);
        }
    }

    //通过资源文件设置覆盖颜色值
    public void setToolBarRes(int id) {
        if (toolbar != null) {
            toolbar.setBackgroundResource(id);
        }
    }

    public void setBackBtnVisible(boolean isvisible) {
        if (toolbarBack != null) {
            if (isvisible)
                toolbarBack.setVisibility(View.VISIBLE);
            else
                toolbarBack.setVisibility(View.GONE);
        }
    }
    public LinearLayout getToolbarBack() {
        return toolbarBack;
    }
    /**
     * The label is shown only once text is set, since setContentView hides it.
     */
    public void setBackText(String text) {
        if (tv_back != null) {
            tv_back.setText(text);
            tv_back.setVisibility(View.VISIBLE);

        }
    }
    public void setBackBtnDrawable(int resource) {
        if (iv_back != null) {
            iv_back.setImageResource(resource);
            iv_back.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These right-side helpers have no null check, so they need setContentView to have run.
     */
    public void showRightView() {
        toolbarRight.setVisibility(View.VISIBLE);
    }
    public void hidRightView() {
        toolbarRight.setVisibility(View.GONE);
    }



    public void setRightTextView(String text) {
        toolbarRightText.setVisibility(View.VISIBLE);
        toolbarRightText.setText(text);
    }

    public void setRightTextColor(int selectColor) {
        toolbarRightText.setTextColor(selectColor);
    }

    @Override
    public void setTitle(CharSequence text) {
        // Forces the toolbar visible because setContentView hides it; setting a title is the usual
        // way a subclass shows the toolbar.
        toolbar.setVisibility(View.VISIBLE);
        if (toolbarTitle != null) {
            toolbarTitle.setText(text);
        }
    }

    public void setRightImagViewDrawable(int resource) {
        toolbarRightImg.setImageResource(resource);
        toolbarRightImg.setVisibility(View.VISIBLE);
    }
    public void hideRightImagView() {
        toolbarRightImg.setVisibility(View.GONE);
    }

    public void setContentBackgroundColor(int resource) {
        // The refresh layout wraps the content container, so its background shows behind the
        // subclass layout.
        mRefreshLayout.setBackgroundColor(resource);
    }
    /**
     * 状态栏定色
     * <p>
     * 6.0以上可用
     *
     * @param isLight true,状态栏颜色为浅色；false,状态栏颜色为深色
     */

    public void setStatusBarLightMode(boolean isLight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            // Reads the current flags and changes only the light-status-bar bit, so other system
            // UI flags set by statusLan are kept.
            int vis = decorView.getSystemUiVisibility();
            if (isLight) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }

    public void setEnableRefresh(boolean enableRefresh) {
        mRefreshLayout.setEnableRefresh(enableRefresh);// 启用和禁用下拉刷新功能
    }


    public void setEnableLoadMore(boolean enableLoadMore) {
        mRefreshLayout.setEnableLoadMore(enableLoadMore);// 启用和禁用上拉加载更多功能
    }

    public void setEnableAutoLoadMore(boolean enableAutoLoadMore) {
        mRefreshLayout.setEnableAutoLoadMore(enableAutoLoadMore);// 启用和禁用列表滚动到底部自动加载更多功能
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshLayout.setOnRefreshListener(listener);// 设置下拉刷新监听器
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mRefreshLayout.setOnLoadMoreListener(listener);// 设置上拉加载监听器
    }

    public void finishRefresh() {
        mRefreshLayout.finishRefresh();// 完成下拉刷新
    }

    public void finishLoadMore() {
        mRefreshLayout.finishLoadMore();// 完成上拉加载
    }

    public void finishLoadMoreWithNoMoreData() {
        mRefreshLayout.finishLoadMoreWithNoMoreData();// 完成上拉加载,没更多数据
    }


    public void resetNoMoreData() {
        mRefreshLayout.resetNoMoreData();// 重置没有更多数据状态
    }


    @Override
    protected void onResume() {
        // Portrait is forced on every resume; the check avoids requesting the same orientation
        // again when it is already set.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResume();
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }
    /**
     * Returns true only when the camera permission is already granted; it does not ask the user
     * for it.
     */
    public boolean checkCameraPremission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    public boolean isPause() {
        return isPause;
    }
    /**
     * 跳转
     *
     * @param clz
     */

    public void onIntent(Class clz){
        Intent intent= new Intent(this,clz);
        startActivity(intent);
    }

    public void onIntent(Class clz, Bundle bundle){
        Intent intent= new Intent(this,clz);
        // A null bundle starts the target with no extras.
        if(bundle != null)
            intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 跳转带bundle的intent
     * @param clz
     * @param bundle
     * @param requestCode
     */
    public void onIntentForResult(Class clz, Bundle bundle, int requestCode){
        Intent intent = new Intent(this, clz);
        if (bundle != null)
            intent.putExtras(bundle);
        // The result comes back through onActivityResult carrying the same requestCode.
        startActivityForResult(intent, requestCode);
    }
    /**
     * toas提示
     * @param message
     */
    public void showToast(String message) {
        ToastManager.showShortText(this, message);
    }

    public void showToastDuration(String message,int dutration) {
        ToastManager.showTextDuration(this, message,dutration);
    }
    /**
     * 返回键事件
     */
    public void onBackAction() {
        // Default back behavior; a subclass overrides this or calls isInterceptBack(true) to
        // handle back itself.
        if (!isInterceptBack) {
            finish();
        }
    }

    /**
     * 是否拦截返回键
     *
     */
    public void isInterceptBack(boolean interceptBack) {
        isInterceptBack = interceptBack;
    }
    /**
     * 关闭所有的activity
     */
    public void closeAllactivity() {
        // finish only requests destruction; each activity removes itself from mActivitys later, in
        // its own onDestroy.
        Iterator<Activity> iterator = mActivitys.iterator();

        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            activity.finish();
        }

    }

    /**
     * 关闭除了activity以外的所有activity
     *
     * @param activity
     */
    public void closeAllactivity(Activity activity) {
        Iterator<Activity> iterator = mActivitys.iterator();

        while (iterator.hasNext()) {
            Activity activity1 = iterator.next();

            // Compares instances, so the given activity stays open and every other registered one
            // is finished.
            if (!activity1.equals(activity)) {
                activity1.finish();
            }
        }
    }

    /**
     * 关闭制定的acitity
     *
     * @param activity
     */
    public void closeActivity(Class activity) {
        Iterator<Activity> iterator = mActivitys.iterator();
        while (iterator.hasNext()) {
            Activity activity1 = iterator.next();

            // Matches the exact runtime class, so subclasses of the given class are not matched;
            // every registered instance of that class is finished.
            if (activity1.getClass().equals(activity)) {
                activity1.finish();
            }
        }
    }

    /**
     * 关闭除了clz以外的所有activity
     *
     * @param clz
     */
    public void closeAllactivity(Class clz) {
        Iterator<Activity> iterator = mActivitys.iterator();
        while (iterator.hasNext()) {
            Activity activity1 = iterator.next();

            // Keeps every activity whose exact class is clz and finishes all the others.
            if (!activity1.getClass().equals(clz)) {
                activity1.finish();
            }
        }
    }

    /**
     * 获取制定的acitivity
     *
     * @param cls
     * @return
     */
    public Activity getAppointActivity(Class cls) {
        // New activities are inserted at index 0, so the first match is the most recently created
        // instance of cls; the method returns null when none is registered.
        Activity currentActivity = null;
        Iterator<Activity> iterator = mActivitys.iterator();

        while (iterator.hasNext()) {
            Activity activity = iterator.next();

            if (activity.getClass().equals(cls)) {
                currentActivity = activity;
                break;
            }
        }
        return currentActivity;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the entry here stops the static list from holding destroyed activities.
        mActivitys.remove(this);
    }

    /**
     * 设置双击退出
     * @param isBackExit
     */
    public void setBackExit(boolean isBackExit) {
        this.isBackExit = isBackExit;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isBackExit) {
                // Example: with exitTime at 0, a press at 10000 ms differs by more than 2000, so
                // the toast shows and exitTime becomes 10000. A second press at 11500 differs by
                // 1500 and closes all registered activities, while a press at 12500 would only
                // show the toast again.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    showToast("再按一次退出程序");
                    exitTime = System.currentTimeMillis();
                } else {
                    closeAllactivity();
                }
            }else{
                onBackAction();
            }
            // The back key is consumed in both modes, so the superclass never handles it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 设置某个View可见状态
     *
     * @param view
     * @param visibility
     */
    public void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }


    /**
     * 添加根fragment
     *
     * @param context
     * @param tag Fragement TAG
     */
    protected void addRootFragment(Fragment context, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Adds into the same base_container that holds content_layout, so the fragment is stacked
        // over the subclass layout. commitAllowingStateLoss lets this run even after the state has
        // been saved, but then the change is not kept on restore.
        ft.add(R.id.base_container, context, tag);
        ft.commitAllowingStateLoss();
    }


    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void showLoading(String msg) {
        // The default loading dialog can be cancelled with back and by touching outside it.
        LoadingDialog.show(mContext, msg, true, true);
    }

    public void showLoading(String msg,boolean cancelable, boolean canceledOnTouchOutside) {
        LoadingDialog.show(mContext, msg, cancelable,canceledOnTouchOutside);
    }

    @Override
    public void hideLoading() {
        // Also ends any running refresh or load-more, so one call clears every loading indicator.
        LoadingDialog.dismiss(mContext);
        finishRefresh();
        finishLoadMore();
    }
    @Override
    public void showToast(CharSequence msg) {
        // Passes the interface's CharSequence variant on to the String toast; a null msg throws
        // here.
        showToast(msg.toString());
    }

    @Override
    public void showErrorLayout(View.OnClickListener onReloadClickListener) {

    }

    @Override
    public void hideErrorLayout() {

    }

    @Override
    public void showNullLayout() {
        // Swaps the visible child inside the base frame: the empty view is shown and the subclass
        // layout is hidden until hideNullLayout.
        base_empty_layout.setVisibility(View.VISIBLE);
        content_layout.setVisibility(View.GONE);
    }

    public void setEmpty_text(String text){
        empty_text.setText(text);
    }

    @Override
    public void hideNullLayout() {
        base_empty_layout.setVisibility(View.GONE);
        content_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoginOut() {

    }

    /**
     * 隐藏键盘
     * @param view
     */
    public void onHideSoftInput(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A flag of 0 hides the keyboard whether or not it was opened explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    public void onShowSoftInput(View view){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the input method shows for the focused view.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * 事件分发
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on ACTION_DOWN, so each gesture is judged once at its start; the event is
        // always passed on afterwards, so the touch still reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (shouldHideInputOnTouch(v,ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    /*** 是否应该隐藏输入 */
    protected boolean shouldHideInputOnTouch(View v, MotionEvent ev) {
        // Subclasses override this to change when a touch should hide the keyboard.
        return isShouldHideInput(v, ev);
    }
    /**
     * 判断是否隐藏键盘
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Only a focused EditText counts; any other focused view, or none, returns false.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The bounds are strict, so a touch exactly on an edge counts as outside. Example: a
            // field at window position (100, 200) sized 300 by 50 spans x 100 to 400 and y 200 to
            // 250; a touch at (150, 220) keeps the keyboard, and one at (150, 300) hides it.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }
    /**
     * 隐藏软键盘
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            mInputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * 添加指定Fragement
     */
    public void addContainerFragement(int continers, BaseFragment fragment){
        // Unlike addRootFragment, these helpers use commit, which throws if called after the
        // activity state has been saved.
        getSupportFragmentManager().beginTransaction().add(continers,fragment).commit();
    }
    /*令原来容器中已添加的fragment消失*/
    public void replaceContainerFragement(int continers, BaseFragment fragment){
        // replace removes every fragment currently added to that container before adding this one.
        getSupportFragmentManager().beginTransaction().replace(continers,fragment).commit();
    }
    /**
     * 显示指定的Fragement
     * @param fragment
     */
    public void showContainerFragement(BaseFragment fragment){
        // show only makes an already added, hidden fragment visible; it does not add it.
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
    }
    public void removeContainerFragement(BaseFragment fragment){
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }
}
