/*
 * Application base that stores the running instance in a static field for getApp(). On start it
 * registers the default header and footer creators of SmartRefreshLayout; both build a
 * TextRefreshView and differ only in its footer flag.
 */
package com.valtavia.library;

import android.app.Application;
import android.content.Context;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.valtavia.library.weight.refresh.TextRefreshView;

/**
 * Application base of the library: keeps the running Application for code that has no Context at
 * hand (SPUtils, ProAct).
 */
public class BaseApp extends Application {
    private static BaseApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the refresh setup, so getApp() returns null only until this onCreate has
        // run.
        app = this;
        // The creators are static, so they must be registered before any SmartRefreshLayout asks
        // for a default. false builds the header variant and true the footer.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                return new TextRefreshView(context, false);
            }
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                return new TextRefreshView(context, true);
            }
        });
    }

    public static BaseApp getApp() {
        return app;
    }
}
