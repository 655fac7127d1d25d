// Stand-in for Umeng share's WXCallbackActivity: the screen WeChat opens to hand a sign-in or share result
// back. No WeChat app answers here, so there is nothing to hand on and it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
